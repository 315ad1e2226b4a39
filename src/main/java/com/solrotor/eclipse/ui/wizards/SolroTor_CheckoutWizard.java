package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.transport.CRHdr_d;

/**
 * Check-out wizard: picks the CR to check files out under (one of the user's CRs on the server,
 * or a CR fixed by the CR view), whether to check out common, and, for a single file, whether to
 * open it afterwards. The choices are kept in fields for the caller to read after the dialog.
 */
public class SolroTor_CheckoutWizard extends Wizard {

	private String server;
	private Vector serverVector;
	private boolean checkoutCommon;
	private SolroTor_CR fixedCR;
	private String fileName;
	private ISelection crViewSelection;
	private boolean openFileEnabled = false;

	private CheckoutPage page;
	private boolean finished = false;
	private SolroTor_CR cr;
	private boolean openFlag;
	private int prefFlag = 1;

	/** CR fixed by the caller (files picked in the CR view). */
	public SolroTor_CheckoutWizard(String server, boolean checkoutCommon, SolroTor_CR cr, String fileName) {
		this(server, checkoutCommon);
		this.fixedCR = cr;
		this.fileName = fileName;
	}

	/** CR chosen from the user's CRs; the CR selected in the CR view, if any, comes preselected. */
	public SolroTor_CheckoutWizard(String server, boolean checkoutCommon, ISelection crViewSelection) {
		this(server, checkoutCommon);
		this.crViewSelection = crViewSelection;
	}

	private SolroTor_CheckoutWizard(String server, boolean checkoutCommon) {
		super();
		this.server = server;
		// server must be a name the server manager knows. Its vector is read once, here.
		this.serverVector = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
		this.checkoutCommon = checkoutCommon;
		setWindowTitle("SolroTor Check Out");
	}

	/** Offers "Open file after check out"; call before the dialog opens. */
	public void enableOpenFile() {
		openFileEnabled = true;
	}

	public void addPages() {
		page = new CheckoutPage();
		addPage(page);
	}

	public boolean canFinish() {
		// Finish stays disabled until a CR is chosen. With a fixed CR, createControl sets it up
		// front. page is null until addPages runs.
		return page != null && page.selected != null;
	}

	public boolean performFinish() {
		cr = page.selected;
		openFlag = page.openFile;
		// 2 means check out common, 1 means not. It stays 1 when the wizard is cancelled.
		prefFlag = page.common ? 2 : 1;
		finished = true;
		return true;
	}

	/** The CR chosen, or null when none was chosen or the wizard was cancelled. */
	public SolroTor_CR getCR() {
		// getOpenFlag and getPrefFlag are not guarded this way; after a cancel they keep false and
		// 1.
		return finished ? cr : null;
	}

	public boolean getOpenFlag() {
		return openFlag;
	}

	/** 2 to check out common, else 1. */
	public int getPrefFlag() {
		return prefFlag;
	}

	/** True unless Finish completed. */
	public boolean cancel() {
		return !finished;
	}

	/** The CR of the CR view's selection (a CR or a CR file's parent) when it is on this server. */
	private SolroTor_CR selectedViewCR() {
		if (!(crViewSelection instanceof IStructuredSelection))
			return null;
		Object element = ((IStructuredSelection) crViewSelection).getFirstElement();
		SolroTor_CR selCR = null;
		if (element instanceof SolroTor_CR)
			selCR = (SolroTor_CR) element;
		else if (element instanceof SolroTor_CRFile)
			selCR = ((SolroTor_CRFile) element).getParent();
		// A CR from another server in the CR view is ignored, so nothing is preselected.
		if (selCR != null && SolroTor_ServerManager.buildName(selCR.getServer()).equals(server))
			return selCR;
		return null;
	}

	/** The only page: CR choice (or the fixed CR), check out common, open file. */
	private class CheckoutPage extends WizardPage {

		SolroTor_CR selected;
		/**
		 * Starts from the caller's choice and then follows the check box.
		 */
		boolean common = checkoutCommon;
		boolean openFile = false;

		CheckoutPage() {
			super("CheckoutPage", "Check Out", null);
			setDescription("Check out under a CR on " + server);
		}

		public void createControl(Composite parent) {
			Composite com = new Composite(parent, SWT.NONE);
			com.setLayout(new GridLayout(1, false));

			if (fixedCR != null) {
				selected = fixedCR;
				Label label = new Label(com, SWT.WRAP);
				label.setText("Check out " + fileName + " under CR " + fixedCR.getName());
				label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			} else
				createCRList(com);

			final Button commonButton = new Button(com, SWT.CHECK);
			commonButton.setText("Check out common");
			commonButton.setSelection(common);
			commonButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					common = commonButton.getSelection();
				}
			});

			if (openFileEnabled) {
				final Button openButton = new Button(com, SWT.CHECK);
				openButton.setText("Open file after check out");
				openButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						openFile = openButton.getSelection();
					}
				});
			}
			// With the CR list, the page starts complete only when the view's CR was found among
			// the user's CRs.
			setPageComplete(selected != null);
			setControl(com);
		}

		private void createCRList(Composite com) {
			new Label(com, SWT.NONE).setText("CR:");
			final Combo combo = new Combo(com, SWT.READ_ONLY | SWT.DROP_DOWN);
			combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			final Vector crs = new Vector();
			try {
				Vector hdrs = SpectrumSCM_CRWrapper.getUserCRs(serverVector);
				for (int i = 0; i < hdrs.size(); i++)
					crs.add(new SolroTor_CR(serverVector, (CRHdr_d) hdrs.get(i)));
			} catch (Exception e) {
				setErrorMessage("Unable to get your CRs: " + e.getMessage());
				// On failure the combo stays empty and gets no listener, so the page never
				// completes and Finish stays disabled.
				return;
			}
			if (crs.isEmpty())
				setMessage("No CRs are assigned to you on this server.", WARNING);
			SolroTor_CR viewCR = selectedViewCR();
			for (int i = 0; i < crs.size(); i++) {
				SolroTor_CR c = (SolroTor_CR) crs.get(i);
				// Entries are added in crs order, so a combo index is also an index into crs; the
				// listener below relies on this.
				combo.add(c.getLabel(c));
				// CRs are matched by name, because the view's object is a different instance.
				if (viewCR != null && viewCR.getName().equals(c.getName())) {
					combo.select(i);
					selected = c;
				}
			}
			combo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					int index = combo.getSelectionIndex();
					// The index is -1 when nothing is selected.
					selected = index < 0 ? null : (SolroTor_CR) crs.get(index);
					setPageComplete(selected != null);
				}
			});
		}
	}
}

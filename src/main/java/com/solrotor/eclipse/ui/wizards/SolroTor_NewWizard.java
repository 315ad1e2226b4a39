/*
 * Collects five reference fields on one page. On Finish it adds the server to the manager when
 * checkName returns false for the built name. When a project came through the configuration init,
 * it also stores the server name and the normalized local root as persistent project properties
 * and maps the project to the provider. It then calls addNotify on the server and CR views when
 * they are registered as listeners. Any failure is shown in an error dialog and keeps the wizard
 * open.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import scm.utilities.SCMFileMgmt;

/**
 * New repository reference (host, port, user, project, generation). Opened from the repository
 * view it only adds the reference; as the Team &gt; Share Project wizard it also maps the project
 * to the SolroTor provider with that server and the repository folder of its root (local root).
 */
public class SolroTor_NewWizard extends Wizard implements INewWizard, IConfigurationWizard {

	/**
	 * This order is the order of the page's values array and of the vector built in performFinish.
	 */
	private static final String[] FIELDS = { "Host", "Port", "User", "Project", "Generation" };

	/** The project to share, or null for a plain new reference. */
	private IProject project;
	private ReferencePage page;

	public SolroTor_NewWizard() {
		super();
		setWindowTitle("SolroTor New Repository Reference");
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// as a new wizard nothing is shared, whatever is selected
		project = null;
	}

	/**
	 * Setting project here is what puts the page and performFinish into share mode.
	 */
	public void init(IWorkbench workbench, IProject project) {
		this.project = project;
		setWindowTitle("Share Project " + project.getName());
	}

	public void addPages() {
		page = new ReferencePage();
		addPage(page);
	}

	public boolean performFinish() {
		Vector v = new Vector();
		for (int i = 0; i < FIELDS.length; i++)
			v.add(page.values[i].trim());
		// Values are trimmed before the name is built, so " host" and "host" give the same name.
		String longName = SolroTor_ServerManager.buildName(v);
		try {
			SolroTor_ServerManager manager = SolroTor_CorePlugin.getServerManager();
			if (!manager.checkName(longName))
				manager.addServer(v);
			if (project != null) {
				// The root is normalized first; an empty result is stored as null, which removes
				// the property instead of saving "".
				String localRoot = normalizeRoot(page.localRoot);
				project.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, longName);
				project.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, localRoot.length() == 0 ? null : localRoot);
				// Both properties are set before mapping, so they are in place when the provider
				// is attached.
				RepositoryProvider.map(project, SolroTor_RepositoryProvider.ID);
			}
			// Either listener lookup may return null; the checks skip that view.
			SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
			if (sv != null)
				sv.addNotify();
			SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
			if (cv != null)
				cv.addNotify();
		} catch (CoreException ce) {
			// A CoreException keeps its own status, while any other exception is wrapped in an
			// ERROR status with the team UNABLE code; returning false keeps the wizard open for
			// correction.
			ErrorDialog.openError(getContainer().getShell(), "Repository Reference Error", null, ce.getStatus());
			return false;
		} catch (Exception e) {
			ErrorDialog.openError(getContainer().getShell(), "Repository Reference Error", null,
					new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
			return false;
		}
		return true;
	}

	/** Repository path form: "/" separated, no leading or trailing "/". */
	public static String normalizeRoot(String root) {
		// After separator conversion, slashes are stripped from both ends one at a time; a
		// converted "/src/main//" yields "src/main", and "/" yields "".
		String path = SCMFileMgmt.convertFileSeparator(root.trim());
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/** Text fields of the reference, plus the local root when sharing a project. */
	private class ReferencePage extends WizardPage {

		/**
		 * These start as "" rather than null, so isFilled can trim them before any field is typed
		 * in.
		 */
		String[] values = { "", "", "", "", "" };
		String localRoot = "";

		ReferencePage() {
			super("ReferencePage", "SolroTor Repository", null);
			setDescription(project == null ? "Create a new repository reference."
					: "Share " + project.getName() + " through a SolroTor repository.");
			// The page stays incomplete, keeping Finish disabled, until every reference field
			// holds non-blank text; the local root is optional and never checked.
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite com = new Composite(parent, SWT.NONE);
			com.setLayout(new GridLayout(2, false));
			for (int i = 0; i < FIELDS.length; i++) {
				// Final copy of i, so each listener writes into its own slot of values.
				final int index = i;
				final Text text = field(com, FIELDS[i] + ":");
				text.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						values[index] = text.getText();
						setPageComplete(isFilled());
					}
				});
			}
			// This field only appears when sharing; otherwise localRoot stays "" and performFinish
			// never reads it.
			if (project != null) {
				final Text root = field(com, "Local root:");
				root.setToolTipText("Repository folder the project root maps to; empty for the repository root");
				root.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						localRoot = root.getText();
					}
				});
			}
			setControl(com);
		}

		private Text field(Composite com, String label) {
			new Label(com, SWT.NONE).setText(label);
			Text text = new Text(com, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			return text;
		}

		/**
		 * Whitespace-only text counts as empty, matching the trim done in performFinish.
		 */
		private boolean isFilled() {
			for (int i = 0; i < values.length; i++)
				if (values[i].trim().length() == 0)
					return false;
			return true;
		}
	}
}

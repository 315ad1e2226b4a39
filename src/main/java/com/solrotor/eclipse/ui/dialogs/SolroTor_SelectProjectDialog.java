/*
 * Fills a single-selection list with the given names in their order and preselects the first one.
 * It records the chosen name when OK is pressed or an entry is double-clicked, and the caller
 * reads that name once open returns.
 */
package com.solrotor.eclipse.ui.dialogs;

import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks which of several projects to use. open() returns Window.OK (0) on OK, and
 * getSelectedProject() then names the chosen project.
 */
public class SolroTor_SelectProjectDialog extends Dialog {

	/**
	 * Each element is cast to String when the list is filled.
	 */
	private final Vector names;

	private final String message;

	private List list;

	private String selectedProject;

	public SolroTor_SelectProjectDialog(Shell parent, Vector names, String message) {
		super(parent);
		this.names = names;
		this.message = message;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Select Project");
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = new Label(area, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		list = new List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		for (int i = 0; i < names.size(); i++) {
			list.add((String) names.get(i));
		}
		// Because the first entry is preselected, OK without a click returns the first name.
		list.select(0);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		list.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// A double-click, or Enter on an entry (the default selection), counts as OK.
				okPressed();
			}
		});
		return area;
	}

	protected void okPressed() {
		int index = list.getSelectionIndex();
		// getSelectionIndex returns -1 when nothing is selected, for example with an empty names
		// vector, which gives null.
		selectedProject = index < 0 ? null : list.getItem(index);
		super.okPressed();
	}

	/** The project chosen with OK, or null. */
	public String getSelectedProject() {
		// Stays null after Cancel, since only okPressed sets it.
		return selectedProject;
	}
}

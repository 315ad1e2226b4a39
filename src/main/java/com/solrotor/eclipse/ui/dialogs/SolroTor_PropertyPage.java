/*
 * Builds the page by reading the project's server and local-root persistent properties into a
 * read-only label and an editable text field. On OK it normalizes the local root and writes it
 * back. The server reference is shown here but never changed.
 */
package com.solrotor.eclipse.ui.dialogs;

import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.wizards.SolroTor_NewWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Project &gt; Properties &gt; SolroTor of a shared project: its repository reference, and its local
 * root (the repository folder the project root maps to), which OK stores.
 */
public class SolroTor_PropertyPage extends PropertyPage {

	private Text localRoot;

	private IProject getProject() {
		// The page's element may be the project itself or an object that adapts to it.
		return Adapters.adapt(getElement(), IProject.class);
	}

	protected Control createContents(Composite parent) {
		Composite com = new Composite(parent, SWT.NONE);
		com.setLayout(new GridLayout(2, false));
		new Label(com, SWT.NONE).setText("Repository reference:");
		Label server = new Label(com, SWT.NONE);
		new Label(com, SWT.NONE).setText("Local root:");
		localRoot = new Text(com, SWT.BORDER);
		localRoot.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		localRoot.setToolTipText("Repository folder the project root maps to; empty for the repository root");
		// If reading either property fails, the failure shows as the page's error message and the
		// fields stay empty.
		try {
			String name = getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			String root = getProject().getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
			server.setText(name == null ? "" : name);
			localRoot.setText(root == null ? "" : root);
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
		return com;
	}

	public boolean performOk() {
		String root = SolroTor_NewWizard.normalizeRoot(localRoot.getText());
		try {
			// An empty normalized root is stored as null, which removes the property, so "no local
			// root" is recorded as an absent property rather than an empty string.
			getProject().setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, root.length() == 0 ? null : root);
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
			// Returning false keeps the dialog open with the error shown.
			return false;
		}
		return true;
	}
}

/*
 * Shows a server label spanning both grid columns and a masked password field. Every change to the
 * field is copied into password, so getPassword reads that string instead of the widget.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Login page: names the server and asks for the password.
 */
public class SolroTor_AuthPage extends WizardPage {

	private String server;
	/**
	 * This starts as "", so getPassword returns "" rather than null when the page is never shown
	 * or nothing is typed.
	 */
	private String password = "";

	public SolroTor_AuthPage(String server) {
		super("AuthPage", "Login", null);
		this.server = server;
		setDescription("Enter your password for the SolroTor server.");
	}

	public void createControl(Composite parent) {
		Composite com = new Composite(parent, SWT.NONE);
		com.setLayout(new GridLayout(2, false));

		Label serverLabel = new Label(com, SWT.WRAP);
		serverLabel.setText("Server: " + server);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		serverLabel.setLayoutData(data);

		new Label(com, SWT.NONE).setText("Password:");
		final Text text = new Text(com, SWT.PASSWORD | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				password = text.getText();
			}
		});
		// Focus goes to the password field so typing starts there.
		text.setFocus();
		setControl(com);
	}

	/** The password typed, kept after the dialog has closed. */
	public String getPassword() {
		return password;
	}
}

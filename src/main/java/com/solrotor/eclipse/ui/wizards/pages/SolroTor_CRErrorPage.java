/*
 * Wizard page that reports a change request failure: the title given to the constructor goes into
 * the wizard's error message banner, and the error text appears in a wrapping label below it.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SolroTor_CRErrorPage extends WizardPage {
	
	private String error;
	private String title;
	private SolroTor_UIPlugin plugin;
	private Label error_label;
	public SolroTor_CRErrorPage(String error, String title) {
		super("CRErrorPage", "Change Request Error", null);
		this.error = error;
		this.title = title;
		this.plugin = SolroTor_UIPlugin.getUIPlugin();
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite com = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1; 
		com.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		com.setLayoutData(data);
		// The title is shown as the page's error message, not as its heading.
		this.setErrorMessage(title);
		
		// Wrapping plus horizontal fill lets a long error text break at the page width.
		error_label = new Label(com, SWT.WRAP);
		error_label.setText(error + "\nSee error log for details.");
		error_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Registers the composite as the page's control so the wizard can display it.
		setControl(com);
	}
}

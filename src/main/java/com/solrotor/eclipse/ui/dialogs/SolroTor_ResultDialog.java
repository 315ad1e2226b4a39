/*
 * Keeps the title, header and text given to the constructor and builds them into the dialog when
 * it opens. The title goes on the shell, the header into a wrapping label and the text into a
 * read-only, multi-line field that grows with the window.
 */
package com.solrotor.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Resizable dialog showing the outcome of an action: a header line above a read-only, scrollable
 * text; one OK button.
 */
public class SolroTor_ResultDialog extends Dialog {

	private final String title;

	private final String header;

	private final String text;

	public SolroTor_ResultDialog(Shell parent, String title, String header, String text) {
		super(parent);
		this.title = title;
		this.header = header;
		this.text = text;
		// RESIZE is added to the default dialog style so that long output can be widened.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = new Label(area, SWT.WRAP);
		label.setText(header);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// READ_ONLY still lets the user select and copy the text.
		Text result = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		result.setText(text);
		GridData data = new GridData(GridData.FILL_BOTH);
		// The hints set the initial size to about 80 columns by 15 lines in the dialog font;
		// FILL_BOTH lets the field grow beyond that when the shell is resized.
		data.widthHint = convertWidthInCharsToPixels(80);
		data.heightHint = convertHeightInCharsToPixels(15);
		result.setLayoutData(data);
		return area;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}

package com.solrotor.eclipse.ui.views;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * A one-line text prompt.
 */
public class InputPopup {

	/** The entered text on OK, null on cancel. */
	public static String getValue(String title, String message, String initial, Shell shell) {
		// With no validator, any text is accepted on OK, including an empty string.
		InputDialog dialog = new InputDialog(shell, title, message, initial, null);
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}
}

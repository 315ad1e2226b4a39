package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Test helper that drives the workbench from the test thread: it runs code on the UI thread and
 * answers the dialogs that the plug-in opens, the way a user would.
 */
public class Bot {

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Runs the callable on the UI thread and returns its result. */
	public static <T> T ui(Callable<T> c) {
		// One-element arrays carry the result and the error out of the lambda.
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		display().syncExec(() -> {
			try {
				result[0] = c.call();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] != null)
			throw new AssertionError(error[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public static void run(Runnable r) {
		ui(() -> {
			r.run();
			return null;
		});
	}

	/** Starts the runnable on the UI thread without waiting, for code that opens modal dialogs. */
	public static void async(Runnable r) {
		display().asyncExec(r);
	}

	/** Waits up to 30 s for the condition; what (read only on failure) says what was awaited. */
	public static void waitUntil(Object what, BooleanSupplier condition) {
		// Polls every 50 ms for up to 30000 ms. A condition that is already true returns at once.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for a visible shell with that title and returns it. */
	public static Shell shell(String title) {
		Shell[] found = new Shell[1];
		StringBuilder seen = new StringBuilder();
		// toString is evaluated only on timeout, so the message lists the shells seen in the last
		// poll.
		Object what = new Object() {
			public String toString() {
				return "shell '" + title + "'; open: " + seen;
			}
		};
		waitUntil(what, () -> (found[0] = ui(() -> {
			seen.setLength(0);
			for (Shell s : display().getShells())
				if (s.isVisible() && title.equals(s.getText()))
					return s;
				else if (s.isVisible())
					seen.append("'").append(s.getText()).append("' ").append(text(s).replace('\n', ' '));
			return null;
		})) != null);
		return found[0];
	}

	public static void waitClosed(Shell s) {
		waitUntil("shell to close", () -> ui(() -> s.isDisposed() || !s.isVisible()));
	}

	/** Presses the push button, check box or radio button whose label (without '&') is given. */
	public static void click(Shell s, String label) {
		run(() -> {
			for (Button b : controls(s, Button.class))
				if (b.getText().replace("&", "").equals(label) && b.isEnabled()) {
					// A check box toggles; a radio button is always set to selected. Setting it in
					// code sends no event, so the Selection event is sent by hand.
					if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
						b.setSelection(!b.getSelection() || (b.getStyle() & SWT.RADIO) != 0);
					b.notifyListeners(SWT.Selection, null);
					return;
				}
			throw new AssertionError("no enabled button '" + label + "' in " + s.getText());
		});
	}

	/** Answers a dialog: waits for it, presses the button and waits until it closes. */
	public static String answer(String title, String button) {
		Shell s = shell(title);
		// Read before the click because the shell is gone afterwards.
		String text = text(s);
		click(s, button);
		waitClosed(s);
		return text;
	}

	/** Types into the index-th Text field of the shell. */
	public static void type(Shell s, int index, String value) {
		run(() -> {
			Text t = controls(s, Text.class).get(index);
			t.setText(value);
			t.notifyListeners(SWT.Modify, null);
		});
	}

	/** Selects the first item starting with the given text in the index-th Combo field. */
	public static void choose(Shell s, int index, String item) {
		run(() -> {
			Combo c = controls(s, Combo.class).get(index);
			// Walks from the last item to the first, so the first match wins. With "bob" and
			// "bobby", "bob" searches select index 0. When nothing matches, the events are still
			// sent.
			for (int i = c.getItemCount() - 1; i >= 0; i--)
				if (c.getItem(i).startsWith(item))
					c.select(i);
			c.notifyListeners(SWT.Selection, null);
			c.notifyListeners(SWT.Modify, null);
		});
	}

	/** Every label and text of the shell, one per line. */
	public static String text(Shell s) {
		return ui(() -> {
			StringBuilder b = new StringBuilder();
			// Depth-first order. A table contributes the first-column text of each row.
			for (Control c : controls(s, Control.class))
				if (c instanceof Text)
					b.append(((Text) c).getText()).append('\n');
				else if (c instanceof Label)
					b.append(((Label) c).getText()).append('\n');
				else if (c instanceof org.eclipse.swt.widgets.Table)
					for (org.eclipse.swt.widgets.TableItem i : ((org.eclipse.swt.widgets.Table) c).getItems())
						b.append(i.getText()).append('\n');
			return b.toString();
		});
	}

	/** Closes the dialogs a failed test may have left open, so that later tests start clean. */
	public static void closeDialogs() {
		run(() -> {
			for (Shell s : display().getShells())
				if (s.isVisible() && s.getParent() != null)
					s.close();
		});
	}

	/** Creates the action delegate that plugin.xml contributes under that action id. */
	public static Object delegate(String actionId) throws CoreException {
		// Only org.eclipse.ui.popupMenus contributions are searched, and each call creates a new
		// instance.
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			for (IConfigurationElement action : contribution.getChildren("action"))
				if (actionId.equals(action.getAttribute("id")))
					return action.createExecutableExtension("class");
		throw new AssertionError("no action " + actionId + " in plugin.xml");
	}

	/**
	 * Pre-order, depth-first. The indices used by type and choose count in this order.
	 */
	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Composite)
				list.addAll(controls((Composite) c, type));
		}
		return list;
	}
}

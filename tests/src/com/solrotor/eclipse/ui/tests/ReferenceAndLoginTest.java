/*
 * Drives the New Repository Reference wizard from the server view, then checks that the reference
 * appears in the tree, is written to the "servers" instance preference and is known to a freshly
 * made server manager. It then drives the login wizard with an empty, a wrong and the right
 * password. The fields capture the "servers" preference and ErrorDialog.AUTOMATED_MODE when the
 * test instance is built, and forgetReference restores both after the test. forgetReference also
 * removes dave's entry from the core plug-in's server manager by reflection. The fill and finish
 * helpers are static so other tests can reuse them.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_NewWizard;

/** Job 2: New Repository Reference from the repository view, kept across a restart, and the login wizard. */
public class ReferenceAndLoginTest extends AbstractJob {

	/**
	 * The tree label expected for the fields filled below, in order: dave, localhost, 7777, demo
	 * and main give "dave@localhost:7777 (demo->main)".
	 */
	private static final String NAME = "dave@localhost:7777 (demo->main)";
	private final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.solrotor.eclipse.ui");
	/**
	 * Read when the instance is constructed, before the wizard writes the preference, so
	 * forgetReference can put the old value back.
	 */
	private final String saved = prefs.get("servers", "");
	private final boolean automated = ErrorDialog.AUTOMATED_MODE;

	@Test
	public void newReferenceIsShownAndKeptAndLoginRefusesBadPasswords() throws Exception {
		// Appends a password for dave to the fixture server's users file, so that the last login
		// attempt with pw3 can succeed.
		Files.write(new File(fx.root, "localhost_7777/users.properties").toPath(), "dave.password=pw3\n".getBytes(),
				StandardOpenOption.APPEND);
		SolroTor_ServerView view = (SolroTor_ServerView) show(SolroTor_ServerView.SERVER_VIEW_ID);
		// A wizard dialog's open() blocks until the dialog closes, so it runs through Bot.async
		// and the test then waits for the shell by its title.
		Bot.async(() -> new WizardDialog(view.getSite().getShell(), new SolroTor_NewWizard()).open());
		Shell w = Bot.shell("SolroTor New Repository Reference");
		fill(w, "localhost", "7777", "dave", "demo", "main");
		Bot.click(w, "Finish");
		Bot.waitClosed(w);
		TreeViewer tree = (TreeViewer) view.getSite().getSelectionProvider();
		// Passes only once some top-level item's text equals NAME exactly; widgets are read inside
		// Bot.ui.
		Bot.waitUntil("reference in the view", () -> Bot.ui(() -> Arrays.stream(tree.getTree().getItems())
				.anyMatch(i -> i.getText().equals(NAME))));
		assertTrue(prefs.get("servers", "").contains("localhost|7777|dave|demo|main"));
		// A newly constructed manager, not the plug-in's own, must know NAME, which is how the
		// test checks that the reference outlives a restart.
		assertTrue("read back after a restart", new SolroTor_ServerManager().checkName(NAME));

		ErrorDialog.AUTOMATED_MODE = false; // the test harness would only log error dialogs
		Bot.async(() -> new WizardDialog(view.getSite().getShell(), new SolroTor_AuthWizard(NAME)).open());
		Shell login = Bot.shell("SolroTor Login");
		// The first attempt leaves the password field empty and must be refused with the "Please
		// specify a password" error.
		finish(login);
		assertTrue(Bot.answer("Login Error", "OK").contains("Please specify a password"));
		fill(login, "wrong");
		finish(login);
		assertTrue(Bot.answer("Login Error", "OK").contains("Login failed"));
		// After the wrong password the fixture must still record no login for dave.
		assertFalse(Fixture.loggedIn("dave"));
		// fill writes into the first editable text field again, replacing "wrong" with the
		// password added at the start.
		fill(login, "pw3");
		finish(login);
		Bot.waitClosed(login);
		assertTrue(Fixture.loggedIn("dave"));
	}

	/** Forgets dave's reference, so that later tests see only the fixture's. */
	@After
	public void forgetReference() throws Exception {
		// The flag is restored first, so a failure in the reflective cleanup below cannot leave it
		// changed for later tests.
		ErrorDialog.AUTOMATED_MODE = automated;
		// The manager holds its references in a private Vector of Vectors named "servers". Entries
		// whose element 2 is "dave" are dropped; index 2 is the user, matching the stored order
		// "localhost|7777|dave|demo|main".
		Field f = SolroTor_ServerManager.class.getDeclaredField("servers");
		f.setAccessible(true);
		((Vector) f.get(SolroTor_CorePlugin.getServerManager())).removeIf(v -> "dave".equals(((Vector) v).get(2)));
		// Writes back the value read when the instance was made, which drops the reference the
		// wizard saved.
		prefs.put("servers", saved);
	}

	/** Types the values into the editable text fields of the shell, in order. */
	static void fill(Shell s, String... values) {
		// Read-only fields are skipped and not counted, and fields beyond the supplied values keep
		// their text. For example, values ("a", "b") over the fields [read-only, editable,
		// editable, editable] set the second field to a, the third to b and leave the fourth
		// unchanged.
		Bot.run(() -> {
			int i = 0;
			for (Text t : Bot.controls(s, Text.class))
				if ((t.getStyle() & SWT.READ_ONLY) == 0 && i < values.length)
					t.setText(values[i++]);
		});
	}

	/** Presses Finish without waiting, as it may open a modal dialog. */
	static void finish(Shell s) {
		// Labels are compared after removing '&' mnemonic markers, so "&Finish" matches. Every
		// matching button receives a Selection event directly instead of a real click.
		Bot.async(() -> {
			for (Button b : Bot.controls(s, Button.class))
				if (b.getText().replace("&", "").equals("Finish"))
					b.notifyListeners(SWT.Selection, null);
		});
	}
}

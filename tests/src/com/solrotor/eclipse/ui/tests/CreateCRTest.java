/*
 * Drives the CR view's Create CR and Create General CR actions and reads back the CR property
 * files the server writes under the project's crs folder. The main test types attribute values
 * into the wizards, waits for the new CR node under the server node and checks the stored phase
 * and assignee. A second test acts as bob, who holds no permissions, and a third breaks
 * project.properties to reach the wizards' error paths. The helpers find the server tree item,
 * build a CR file path from its number, load it as Properties and press Finish asynchronously.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import com.solrotor.eclipse.core.containers.SolroTor_Server;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/** Job 12: Create CR and Create General CR from the CR view: permission check, CR on the server, error pages. */
public class CreateCRTest extends AbstractJob {

	static final String CRVIEW = "com.solrotor.eclipse.ui.crview", CREATE = "com.solrotor.crview.create",
			GEN = "com.solrotor.crview.creategen";

	@Test
	public void createsCRsWithTheEnteredValuesShownAfterRefresh() throws Exception {
		fx.login();
		TreeViewer v = (TreeViewer) show(CRVIEW).getSite().getSelectionProvider();
		Object server = Bot.ui(() -> {
			// Expanding two levels creates the server node's TreeItem before its data is read.
			v.expandToLevel(2);
			return serverItem(v).getData();
		});
		start(CREATE, CRVIEW, server);
		Shell w = Bot.shell("SolroTor Create CR");
		Bot.type(w, 0, "Crash on save");
		Bot.type(w, 1, "Low");
		finish(w);
		// CR 1 already exists in the fixture, so the first new CR is numbered 2 and the next one
		// 3.
		assertTrue(Bot.answer("CR", "OK").contains("CR 2 successfully created."));
		Properties cr = cr(2);
		// Text fields 0 and 1 fill Title and Priority in attribute order; the new CR is expected
		// in Analysis, the first phase, assigned to the creator.
		assertEquals("Crash on save|Low|Analysis|alice", cr.getProperty("attr.Title") + "|" + cr.getProperty("attr.Priority")
				+ "|" + cr.getProperty("phase") + "|" + cr.getProperty("assignee"));
		// A CR node's label is its number, phase and Title joined by " - ".
		Bot.waitUntil("CR 2 in the CR view", () -> Bot.ui(() -> {
			for (TreeItem i : serverItem(v).getItems())
				if (i.getText().equals("2 - Analysis - Crash on save"))
					return true;
			return false;
		}));
		start(GEN, CRVIEW, server);
		w = Bot.shell("SolroTor Create General CR");
		Bot.type(w, 0, "For bob");
		// The general wizard's combo picks the assignee, so CR 3 goes to bob.
		Bot.choose(w, 0, "bob");
		finish(w);
		assertTrue(Bot.answer("CR", "OK").contains("CR 3 successfully created."));
		cr = cr(3);
		assertEquals("For bob|Analysis|bob", cr.getProperty("attr.Title") + "|" + cr.getProperty("phase") + "|" + cr.getProperty("assignee"));
		assertEquals("", errors.toString());
	}

	@Test
	public void refusesAUserWithoutPermission() throws Exception {
		Vector bob = new Vector(fx.server);
		bob.set(2, "bob");
		// bob logs in directly through the auth manager; the server object built from his vector
		// carries his name into the permission check.
		SpectrumSCM_AuthManager.login("bob@localhost:7777", "bobpw");
		start(CREATE, CRVIEW, new SolroTor_Server(bob, true));
		assertTrue(Bot.answer("Create CR", "OK").contains("Sorry bob you do not have permissions to create a CR."));
		start(GEN, CRVIEW, new SolroTor_Server(bob, true));
		assertTrue(Bot.answer("Create CR", "OK").contains("Sorry bob you do not have permissions to create a general CR."));
		// Neither refusal may have written a CR file.
		assertFalse(crFile(2).exists());
	}

	/** No phases: the general wizard shows its error page, the plain one shows an error on Finish and stays open; unreadable project: error page. */
	@Test
	public void serverFailuresShowTheErrorPageOrDialog() throws Exception {
		fx.login();
		Object server = new SolroTor_Server(fx.server, true);
		// An empty phases list is the server failure that both wizards have to handle.
		fx.setProject("phases", "");
		start(GEN, CRVIEW, server);
		Shell w = Bot.shell("SolroTor Create General CR");
		String page = Bot.text(w);
		assertTrue(page, page.contains("Change Request Error") && page.contains("Create General CR Error"));
		Bot.click(w, "Finish");
		Bot.waitClosed(w);
		start(CREATE, CRVIEW, server);
		w = Bot.shell("SolroTor Create CR");
		finish(w);
		// The plain wizard reports the failure only on Finish; the test waits for the logged
		// message and then checks the wizard is still open.
		Bot.waitUntil("the error dialog (logged in automated mode)", () -> errors.indexOf("Create CR Error : ") >= 0);
		assertTrue(Bot.ui(w::isVisible));
		Bot.click(w, "Cancel");
		Fixture.write(fx.root, "localhost_7777/demo/project.properties", "phases=\\u00zz\n");
		start(CREATE, CRVIEW, server);
		page = Bot.answer("SolroTor Create CR", "Cancel");
		assertTrue(page, page.contains("Change Request Error") && page.contains("Create CR Error") && page.contains("Malformed"));
		assertFalse(crFile(2).exists());
	}

	private TreeItem serverItem(TreeViewer v) {
		for (TreeItem i : v.getTree().getItems())
			if (i.getText().equals(fx.name))
				return i;
		// Fails the test when no top-level item carries the fixture's server name.
		throw new AssertionError("no " + fx.name + " in the CR view");
	}

	private File crFile(int n) {
		return new File(fx.root, "localhost_7777/demo/crs/" + n + ".properties");
	}

	private Properties cr(int n) throws Exception {
		Properties p = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (FileInputStream in = new FileInputStream(crFile(n))) {
			p.load(in);
		}
		return p;
	}

	/** Presses Finish without waiting, as performFinish opens a modal dialog. */
	static void finish(Shell w) {
		Bot.async(() -> {
			// Matches the button by its text with the mnemonic & removed and fires Selection on it
			// directly.
			for (Button b : Bot.controls(w, Button.class))
				if (b.getText().replace("&", "").equals("Finish"))
					b.notifyListeners(SWT.Selection, null);
		});
	}
}

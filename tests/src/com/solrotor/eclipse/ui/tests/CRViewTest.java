/*
 * Checks the CR view with the Set Report Viewer menu command, using the tree helpers imported from
 * RepositoryViewTest. One test expects CRs listed in numeric order under their server with their
 * checked-out files, then checks that selection and expansion survive a refresh and that a double
 * click opens the CR report in an editor. Another stores an external report viewer through the
 * dialog and sees it used. The last adds a second server for an unlogged user, expects no CRs
 * until login, and restores the server list afterwards.
 */
package com.solrotor.eclipse.ui.tests;

import static com.solrotor.eclipse.ui.tests.RepositoryViewTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Vector;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.views.WorkspaceManager;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** Job 11: the CR view lists the user's CRs and their files, keeps expansion on refresh, shows reports and stores the report viewer. */
public class CRViewTest extends AbstractJob {

	/**
	 * CR labels are built as number - phase - title.
	 */
	private static final String CR1 = "1 - Development - First";

	@Test
	public void listsCRsByNumberWithTheirFilesKeepsExpansionOnRefreshAndShowsTheReport() throws Exception {
		fx.login();
		Fixture.write(fx.root, "localhost_7777/demo/crs/10.properties", "phase=Test\nassignee=alice\nattr.Title=T\n");
		Fixture.write(fx.root, "localhost_7777/demo/crs/2.properties", "phase=Analysis\nassignee=alice\nattr.Title=S\n");
		checkout("A.txt");
		TreeViewer v = tree(CR_VIEW);
		// The order 1, 2, 10 shows a numeric sort; sorting the labels as text would give 1, 10, 2.
		assertEquals(CR1 + ",2 - Analysis - S,10 - Test - T", labels(v, item(v, fx.name)));
		TreeItem cr = item(v, fx.name, CR1);
		// src/A.txt appears under CR 1 once it is checked out.
		assertEquals("src/A.txt [out]", labels(v, cr));
		// Checked out after the tree was built, so only the refresh below can make B.txt appear.
		checkout("B.txt");
		Bot.run(() -> v.getTree().setSelection(cr));
		f5(v);
		// The expansion string expects the server and CR 1 expanded after F5, with nothing open
		// below CR 1.
		assertEquals(fx.name + "[" + CR1 + "[]]", Bot.ui(() -> expanded(v.getTree().getItems())));
		assertEquals("src/A.txt [out],src/B.txt [out]", labels(v, item(v, fx.name, CR1)));
		// The selection must still be the CR named "1" after the refresh.
		assertEquals("1", Bot.ui(() -> ((SolroTor_CR) ((IStructuredSelection) v.getSelection()).getFirstElement()).getName()));
		doubleClick(v, item(v, fx.name, CR1));
		String report = editorText("CR1.txt");
		assertTrue(report, report.startsWith("CR 1\nPhase: Development\nAssignee: alice\nTitle: First\n"));
	}

	@Test
	public void setReportViewerStoresTheViewerOffersItNextTimeAndOpensReportsWithIt() throws Exception {
		fx.login();
		File viewer = new File(fx.root, "viewer.sh");
		// The script copies the file it is given to its own path plus ".out", so the test can read
		// what the viewer received.
		Fixture.write(fx.root, "viewer.sh", "#!/bin/sh\ncp \"$1\" \"$0.out\"\n");
		viewer.setExecutable(true);
		TreeViewer v = tree(CR_VIEW);
		try {
			// Nothing is offered the first time; the script's path is entered and stored.
			setReportViewer(v, "", viewer.getPath(), viewer.getPath());
			doubleClick(v, item(v, fx.name, CR1));
			File out = new File(fx.root, "viewer.sh.out");
			Bot.waitUntil("report in the viewer", out::exists);
			// The copy may still be writing when the file first appears.
			Bot.sleep(500);
			assertTrue(new String(Files.readAllBytes(out.toPath())).startsWith("CR 1\n"));
			// The stored path is offered back, and entering NULL must leave the stored viewer
			// null.
			setReportViewer(v, viewer.getPath(), "NULL", null);
		} finally {
			// Reset even on failure, so later tests open reports in an editor.
			WorkspaceManager.setViewer("NULL");
		}
	}

	@Test
	public void serverOfALoggedOutUserShowsNoCRs() throws Exception {
		Fixture.write(fx.root, "localhost_7777/demo/crs/2.properties", "phase=Analysis\nassignee=dora\nattr.Title=D\n");
		// Gives dora a password in the server's users.properties without replacing the other
		// users.
		Files.write(new File(fx.root, "localhost_7777/users.properties").toPath(), "dora.password=d\n".getBytes(),
				StandardOpenOption.APPEND);
		Vector dora = new Vector(fx.server);
		dora.set(2, "dora");
		// Saved so the finally block can restore the stored server list after addServer changes
		// it.
		String saved = InstanceScope.INSTANCE.getNode("com.solrotor.eclipse.ui").get("servers", "");
		SolroTor_CorePlugin.getServerManager().addServer(dora);
		String name = SolroTor_ServerManager.buildName(dora);
		try {
			TreeViewer v = tree(CR_VIEW);
			// Before login dora's server node has no children.
			assertEquals("", labels(v, item(v, name)));
			SolroTor_CorePlugin.getServerManager().login(name, "d");
			f5(v);
			assertEquals("2 - Analysis - D", labels(v, item(v, name)));
		} finally { // forget dora's reference, so that later tests see only the fixture's
			// The manager's servers vector is private, so dora's entry is removed by reflection.
			Field f = SolroTor_ServerManager.class.getDeclaredField("servers");
			f.setAccessible(true);
			((Vector) f.get(SolroTor_CorePlugin.getServerManager())).remove(dora);
			InstanceScope.INSTANCE.getNode("com.solrotor.eclipse.ui").put("servers", saved);
		}
	}

	private void checkout(String name) throws Exception {
		// Checks the file out from src into the fixture root; the first test then sees it listed
		// under CR 1.
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, "src", new File(fx.root, name).getPath(), "1", 1);
	}

	/** Runs "Set Report Viewer" from the context menu on CR 1, checks the value offered, enters one and waits until it is stored. */
	private void setReportViewer(TreeViewer v, String offered, String value, String stored) {
		TreeItem cr = item(v, fx.name, CR1);
		Bot.run(() -> {
			v.getTree().setSelection(cr);
			// Sending Show lets the menu fill its items as when it pops up; the action is started
			// asynchronously because it opens a modal dialog, and Hide closes the menu again.
			Menu menu = v.getTree().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem i : menu.getItems())
				if (i.getText().equals("Set Report Viewer"))
					Bot.async(() -> i.notifyListeners(SWT.Selection, new Event()));
			menu.notifyListeners(SWT.Hide, new Event());
		});
		Shell s = Bot.shell("Viewer or NULL?");
		// Text 0 of the dialog holds the value currently offered.
		assertEquals(offered, Bot.ui(() -> Bot.controls(s, Text.class).get(0).getText()));
		Bot.type(s, 0, value);
		Bot.click(s, "OK");
		// Objects.equals also covers the null expected after entering NULL.
		Bot.waitUntil("viewer " + stored, () -> Objects.equals(stored, WorkspaceManager.getViewer()));
	}
}

/*
 * Drives the Assign/Modify CR popup action on CRs selected in the CR view, then reads the CR
 * property files under localhost_7777/demo/crs of the fixture root to check what the wizard saved.
 * The first test edits a title, assigns CR 1 to bob with a comment, progresses CR 2 twice and
 * expects the second progression to be refused. The second test shows that bob without permissions
 * gets a refusal, and that with only selfassign the user list offers just himself.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.transport.CRHdr_d;

/** Job 13: Assign/Modify CR on a CR of the CR view: attributes saved, assigned, progressed, refused without permission. */
public class AssignModifyCRTest extends AbstractJob {

	/**
	 * The view id, the action id that Bot.delegate looks up in plugin.xml, and the wizard shell's
	 * title.
	 */
	static final String CRVIEW = "com.solrotor.eclipse.ui.crview", ASSIGN = "com.solrotor.crview.assign",
			WIZARD = "SolroTor Assign/Modify CR";

	@Test
	public void savesAttributesAssignsAndProgressesUpToTheLastPhase() throws Exception {
		// CR 2 starts in phase Test, from which one Progress is expected to reach Closed and a
		// second to be refused.
		Fixture.write(crs(), "2.properties", "phase=Test\nassignee=alice\nattr.Title=Second\n");
		// Project setting naming the users of phase Test; the assignment below picks bob and
		// expects CR 1 to land in Test.
		fx.setProject("phase.Test.users", "alice,bob");
		fx.login();
		TreeViewer v = (TreeViewer) show(CRVIEW).getSite().getSelectionProvider();
		start(ASSIGN, CRVIEW, cr(v, "1 - Development - First"));
		Shell w = Bot.shell(WIZARD);
		Bot.type(w, 0, "Renamed");
		Bot.click(w, "Assign");
		// Combo 0 holds the user and Text 2 the comment, which the assertion on history looks for.
		Bot.choose(w, 0, "bob");
		Bot.type(w, 2, "handover");
		CreateCRTest.finish(w);
		String done = Bot.answer("Change Request 1 Assigned", "OK");
		assertTrue(done, done.contains("attributtes have been saved") && done.contains("assigned to user bob phase: Test"));
		Properties p = props(1);
		// The four values are joined with '|' so one assertion checks them all; Priority stays
		// High because nothing changed it.
		assertEquals("Renamed|High|bob|Test", p.getProperty("attr.Title") + "|" + p.getProperty("attr.Priority") + "|"
				+ p.getProperty("assignee") + "|" + p.getProperty("phase"));
		assertTrue(p.getProperty("history"), p.getProperty("history").contains("handover"));
		start(ASSIGN, CRVIEW, cr(v, "2 - Test - Second"));
		w = Bot.shell(WIZARD);
		Bot.click(w, "Progress");
		CreateCRTest.finish(w);
		Bot.answer("Change Request 2 Progressed", "OK");
		assertEquals("Closed", props(2).getProperty("phase"));
		// The label now carries the new phase, so cr waits until the view has refreshed it.
		start(ASSIGN, CRVIEW, cr(v, "2 - Closed - Second"));
		w = Bot.shell(WIZARD);
		Bot.click(w, "Progress");
		CreateCRTest.finish(w);
		// In automated mode the error is written to the log, where AbstractJob's listener collects
		// ERROR statuses; the wizard stays open and the phase stays Closed.
		Bot.waitUntil("the error dialog (logged in automated mode)", () -> errors.indexOf("ProgressError: CR 2 is in its last phase") >= 0);
		assertTrue(Bot.ui(w::isVisible));
		assertEquals("Closed", props(2).getProperty("phase"));
	}

	@Test
	public void refusesAUserWithoutPermissionAndLetsHimAssignOnlyHimselfWithSelfAssign() throws Exception {
		Fixture.write(crs(), "2.properties", "phase=Analysis\nassignee=bob\n");
		// Copy of the fixture's server vector with the user at index 2 replaced by bob.
		Vector bob = new Vector(fx.server);
		bob.set(2, "bob");
		SpectrumSCM_AuthManager.login("bob@localhost:7777", "bobpw");
		// The CR is built straight from bob's own CR list and used as the selection; later
		// assertions treat it as CR 2.
		Object cr = new SolroTor_CR(bob, (CRHdr_d) SpectrumSCM_CRWrapper.getUserCRs(bob).get(0));
		start(ASSIGN, CRVIEW, cr);
		String refusal = Bot.answer("Assign/Modify CR", "OK");
		assertTrue(refusal, refusal.contains("Sorry bob you do not have permissions to Assign/Modify a CR"));
		// users.properties lies two levels above crs; rewriting it gives bob only selfassign, and
		// the same CR object is selected again.
		Fixture.write(crs().getParentFile().getParentFile(), "users.properties", "bob.password=bobpw\nbob.perms=selfassign\n");
		start(ASSIGN, CRVIEW, cr);
		Shell w = Bot.shell(WIZARD);
		assertArrayEquals(new String[] { "bob" }, Bot.ui(() -> Bot.controls(w, Combo.class).get(0).getItems()));
		Bot.click(w, "Assign");
		// Here combo 1 is the phase list, from which Test is picked.
		Bot.choose(w, 1, "Test");
		CreateCRTest.finish(w);
		Bot.answer("Change Request 2 Assigned", "OK");
		Properties p = props(2);
		assertEquals("bob|Test", p.getProperty("assignee") + "|" + p.getProperty("phase"));
	}

	/** The CR with that label under the server in the CR view, waiting for the view's refresh. */
	private Object cr(TreeViewer v, String label) {
		// One-element array so the lambda can hand the matching item's data out.
		Object[] found = new Object[1];
		Bot.waitUntil("CR view item " + label, () -> Bot.ui(() -> {
			// Expanded on every poll, since a refresh of the view can rebuild the tree items.
			v.expandToLevel(2);
			for (TreeItem s : v.getTree().getItems())
				if (s.getText().equals(fx.name))
					for (TreeItem i : s.getItems())
						if (i.getText().equals(label))
							return (found[0] = i.getData()) != null;
			return false;
		}));
		return found[0];
	}

	private File crs() {
		return new File(fx.root, "localhost_7777/demo/crs");
	}

	private Properties props(int n) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(crs(), n + ".properties"))) {
			p.load(in);
		}
		return p;
	}
}

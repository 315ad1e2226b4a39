/*
 * Drives the CR view's check-out, check-in and unlock actions end to end against the fixture
 * repository. It checks what each action leaves on disk, in resource properties and in the
 * server's lock metadata. Each test shares a project, rewrites CR 1 with a files entry and opens
 * the CR view. It then gathers the view's CR file nodes by name through a recursive walk of the
 * expanded tree and hands them to the action. The second test also builds a second shared project
 * Q with the same path, so the actions have to ask which project is meant.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IViewPart;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** Job 5: Check Out of files picked in the CR view, under the CR they belong to. */
public class CheckoutFromCRViewTest extends AbstractJob {

	@Test
	public void checksOutUnderTheFixedCrAndReportsFilesAlreadyOutOrOutForSerialEdit() throws Exception {
		fx.share();
		IFile a = file("src/A.txt"), b = file("src/B.txt");
		// Overwrites CR 1 from the fixture with a files entry for src/A.txt and without the
		// Priority attribute.
		Fixture.write(new File(fx.root, "localhost_7777/demo/crs"), "1.properties",
				"phase=Development\nassignee=alice\nattr.Title=First\nfiles=src/A.txt\n");
		// B.txt is checked out under CR 1 beforehand, so the action must report it as already out
		// for edit and not count it.
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, "src", b.getLocation().toOSString(), "1", 1);
		// Copies alice's server vector and replaces index 2, the user slot (host, port, user,
		// project, generation), so the next checkout is made as bob.
		Vector bob = new Vector(fx.server);
		bob.set(2, "bob");
		// bob's copy lives outside the workspace, and the project is configured with edit=serial,
		// so alice's later checkout of top.txt is refused.
		SpectrumSCM_FileWrapper.checkoutFile(bob, "", new File(fx.root, "bob/top.txt").getPath(), "1", 1);

		Map<String, Object> crFiles = crViewFiles();
		start("com.solrotor.crfile.checkout", "com.solrotor.eclipse.ui.crview",
				crFiles.get("A.txt"), crFiles.get("B.txt"), crFiles.get("top.txt"));
		Shell wizard = Bot.shell("SolroTor Check Out");
		assertTrue(Bot.text(wizard).contains("Check out A.txt under CR 1"));
		// No Combo in the wizard means the CR is taken from the selected node, not picked by the
		// user.
		assertTrue("the CR is fixed, not chosen", Bot.ui(() -> Bot.controls(wizard, Combo.class).isEmpty()));
		Bot.click(wizard, "Finish");
		String result = Bot.answer("Result", "OK");
		// Of the three selected files only A.txt can be checked out, hence a count of 1.
		assertTrue(result, result.contains("Number of files checked out: 1"));
		assertTrue(result, result.contains("B.txt is already out for edit."));
		assertTrue(result, result.contains("File top.txt is out for serial edit by bob"));
		assertFalse(a.isReadOnly());
		assertEquals("CHECKED_OUT", a.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		// The lock value is the CR number, a pipe, then the local path the file was checked out
		// to.
		assertEquals("1|" + a.getLocation().toOSString(), fx.meta("src/A.txt").getProperty("lock.alice"));
		// The refused file must get no lock for alice.
		assertNull(fx.meta("top.txt").getProperty("lock.alice"));
	}

	@Test
	public void projectChooserOpensAgainOnOkWithNoProjectChosen() throws Exception {
		fx.share();
		IFile a = file("src/A.txt");
		// A second shared project holding its own src/A.txt maps the same repository path to two
		// workspace files, which is what makes the actions show the Select Project chooser.
		IProject q = ResourcesPlugin.getWorkspace().getRoot().getProject("Q");
		q.create(null);
		q.open(null);
		try {
			RepositoryProvider.map(q, SolroTor_RepositoryProvider.ID);
			q.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, fx.name);
			q.getFolder("src").create(true, true, null);
			IFile qa = q.getFile("src/A.txt");
			qa.create(new ByteArrayInputStream("alpha\n".getBytes()), true, null);
			Fixture.write(new File(fx.root, "localhost_7777/demo/crs"), "1.properties",
					"phase=Development\nassignee=alice\nattr.Title=First\nfiles=src/A.txt\n");
			// Run once before any checkout, then for check-in and unlock after both copies of
			// A.txt are marked CHECKED_OUT, so those actions meet files in a state they act on.
			chooseNoProject("com.solrotor.crfile.checkout");
			SpectrumSCM_FileWrapper.checkoutFile(fx.server, "src", a.getLocation().toOSString(), "1", 1);
			for (IFile f : new IFile[] { a, qa })
				f.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
			chooseNoProject("com.solrotor.crfile.checkin");
			chooseNoProject("com.solrotor.crfile.unlock");
		} finally {
			// Deleting Q in finally keeps later tests from finding the repository file in two
			// projects.
			q.delete(true, true, null);
		}
	}

	/** Runs the action on a Navigator file, then A.txt of the CR view (in two projects): OK with no project chosen, then Cancel. */
	private void chooseNoProject(String actionId) throws Exception {
		start(actionId, "com.solrotor.eclipse.ui.crview", file("top.txt"), crViewFiles().get("A.txt"));
		// OK with nothing selected must reopen the chooser, so the second pass finds a new Select
		// Project shell, which Cancel then closes.
		for (String button : new String[] { "OK", "Cancel" }) {
			Shell s = Bot.shell("Select Project");
			Bot.run(() -> Bot.controls(s, List.class).get(0).deselectAll());
			Bot.click(s, button);
			Bot.waitClosed(s);
		}
		// Nothing may have been logged during either pass.
		assertEquals("", errors.toString());
	}

	/** The CR files shown by the CR view after a refresh, by file name. */
	private static Map<String, Object> crViewFiles() {
		IViewPart view = show("com.solrotor.eclipse.ui.crview");
		TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
		// Refresh, expansion and the tree walk all touch SWT widgets, so they run together in one
		// UI call.
		return Bot.ui(() -> {
			((SolroTor_CRView) view).refreshTree();
			viewer.expandAll();
			Map<String, Object> files = new HashMap<>();
			collect(viewer.getTree().getItems(), files);
			return files;
		});
	}

	private static void collect(TreeItem[] items, Map<String, Object> files) {
		for (TreeItem item : items) {
			// Only nodes whose data is a SolroTor_CRFile are kept, keyed by name; a later node
			// with the same name replaces an earlier one in the map.
			if (item.getData() instanceof SolroTor_CRFile)
				files.put(((SolroTor_CRFile) item.getData()).getName(), item.getData());
			// Recurses into every item whatever its data, so CR files at any depth are found.
			collect(item.getItems(), files);
		}
	}
}

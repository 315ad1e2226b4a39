/*
 * Tests both directions between Navigator resources and repository nodes. Show in Repository View
 * turns a project path into a repository path by placing the project's local root in front of it;
 * the property page sets that root; Select in Navigator maps items from the repository and CR
 * views back to workspace resources. shown hides the repository view, runs the action and returns
 * the path of the node the reopened view selects. selected clears the Navigator selection, runs
 * the action and returns what becomes selected. Trees and items come from RepositoryViewTest's
 * static helpers.
 */
package com.solrotor.eclipse.ui.tests;

import static com.solrotor.eclipse.ui.tests.RepositoryViewTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.views.navigator.IResourceNavigator;
import org.junit.Test;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** Jobs 9 and 10: Show in Repository View from the Navigator, Select in Navigator from the repository and CR views. */
public class ShowAndSelectTest extends AbstractJob {

	/**
	 * The property page id, passed when opening the dialog and looked up again after the project
	 * is unmapped.
	 */
	static final String PAGE = "com.solrotor.eclipse.ui.propertypage";

	@Test
	public void showInRepositoryViewSelectsTheNodeUnderTheLocalRootOrReportsNodeNotFound() throws Exception {
		fx.share();
		Fixture.write(fx.generation, "lib/sub/C.txt", "c\n");
		// The local root is still empty here, so a project path is used as the repository path as
		// it is: src/A.txt stays src/A.txt.
		assertEquals("src/A.txt", shown("com.solrotor.file.show", file("src/A.txt")));
		assertEquals("src", shown("com.solrotor.folder.show", fx.project.getFolder("src")));
		// A file that exists only in the workspace must produce the Node not found error naming
		// the reference and the path.
		IFile created = create("src/New.txt");
		errorDialog("Node not found : The selected node -\n" + fx.name + ": src/New.txt was not found",
				() -> start("com.solrotor.file.show", NAVIGATOR, created));
		// A root written with a backslash still resolves: C.txt at the project top becomes
		// lib/sub/C.txt.
		fx.project.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, "lib\\sub");
		assertEquals("lib/sub/C.txt", shown("com.solrotor.file.show", create("C.txt")));
	}

	@Test
	public void propertyPageShowsTheReferenceAndSetsTheLocalRootThatShowInRepositoryViewUses() throws Exception {
		fx.share();
		Fixture.write(fx.generation, "lib/sub/C.txt", "c\n");
		IFile c = create("C.txt");
		// Before the page sets a root, C.txt is looked up at the repository top and is not found.
		errorDialog("Node not found : The selected node -\n" + fx.name + ": C.txt was not found",
				() -> start("com.solrotor.file.show", NAVIGATOR, c));
		Shell w = Bot.ui(() -> page().getWorkbenchWindow().getShell());
		Bot.async(() -> PreferencesUtil.createPropertyDialogOn(w, fx.project, PAGE, null, null).open());
		Shell s = Bot.shell("Properties for " + fx.project.getName());
		// The dialog text doubles as the failure message. It must show the reference and an empty
		// line after "Local root:".
		assertTrue(Bot.text(s), Bot.text(s).contains("Repository reference:\n" + fx.name + "\nLocal root:\n\n"));
		// The index size minus one selects the last Text control on the page.
		Bot.type(s, Bot.ui(() -> Bot.controls(s, Text.class).size()) - 1, "lib/sub"); // the last field: the local root
		Bot.click(s, "Apply and Close");
		Bot.waitClosed(s);
		// The root applied through the page is the one the show action now uses.
		assertEquals("lib/sub/C.txt", shown("com.solrotor.file.show", c));
		RepositoryProvider.unmap(fx.project);
		// Once the project is unmapped, the page is no longer offered in the project's property
		// dialog, so find returns null.
		assertNull(Bot.ui(() -> PreferencesUtil.createPropertyDialogOn(w, fx.project, null, null, null).getPreferenceManager().find(PAGE)));
	}

	@Test
	public void selectInNavigatorFindsTheResourceOfRepositoryAndCRItemsOrReportsNone() throws Exception {
		fx.share();
		Fixture.write(fx.generation, "only/R.txt", "r\n");
		// Checks B.txt out, so the CR view lists src/B.txt with the [out] marker.
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, "src", new File(fx.root, "B.txt").getPath(), "1", 1);
		show(NAVIGATOR);
		TreeViewer rv = tree(REPO_VIEW);
		// a lies under src, which exists in the project; r lies under only, which does not.
		Object a = data(rv, fx.name, "src", "A.txt 1"), r = data(rv, fx.name, "only", "R.txt 1");
		assertEquals(file("src/A.txt"), selected("com.solrotor.remotefile.select", REPO_VIEW, a));
		assertEquals(fx.project.getFolder("src"), selected("com.solrotor.remotedir.select", REPO_VIEW, data(rv, fx.name, "src")));
		TreeViewer cv = tree(CR_VIEW);
		Object b = data(cv, fx.name, "1 - Development - First", "src/B.txt [out]");
		assertEquals(file("src/B.txt"), selected("com.solrotor.crfile.select", CR_VIEW, b));

		// With only the unmatched R.txt selected, nothing can be selected and the error is logged.
		errorDialog("Select resource in Navigator : Unable to find resource(s)", () -> start("com.solrotor.remotefile.select", REPO_VIEW, r));
		Object top = data(rv, fx.name, "top.txt 1");
		// With a match alongside it, top.txt is selected in the Navigator and an information
		// dialog names the missing R.txt.
		start("com.solrotor.remotefile.select", REPO_VIEW, r, top);
		String info = Bot.answer("Select in Navigator", "OK");
		assertTrue(info, info.contains("R.txt was not found in project " + fx.project.getName()));
		assertEquals(file("top.txt"), navigatorSelection());
		// When the selection starts with a workspace file rather than a repository item, the
		// message for R.txt refers to the current projects instead of one project.
		start("com.solrotor.remotefile.select", REPO_VIEW, file("top.txt"), r);
		info = Bot.answer("Select in Navigator", "OK");
		assertTrue(info, info.contains("R.txt was not found in your current project(s)."));
		// A.txt at the project top plus the local root src makes the repository's src/A.txt
		// resolve to this new file instead of the project's src/A.txt.
		IFile mapped = create("A.txt");
		fx.project.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, "src");
		assertEquals(mapped, selected("com.solrotor.remotefile.select", REPO_VIEW, a));
	}

	/**
	 * Creates the file with the content "new\n"; path is relative to the project.
	 */
	private IFile create(String path) throws Exception {
		IFile f = file(path);
		f.create(new ByteArrayInputStream("new\n".getBytes()), true, null);
		return f;
	}

	/** Runs the action from a closed repository view and returns the path of the node the reopened view selects. */
	private static String shown(String actionId, Object resource) throws Exception {
		// Hiding the view first means the action must reopen it, so both the reopening and the
		// selection are checked.
		Bot.run(() -> page().hideView(page().findView(REPO_VIEW)));
		start(actionId, NAVIGATOR, resource);
		Object[] sel = new Object[1];
		// The condition stores the first selected element in sel[0], so the value seen when the
		// wait passes is the one returned. A directory reports fullPath; a file reports getPath()
		// + "/" + getName(), for example src/A.txt.
		Bot.waitUntil("selection", () -> Bot.ui(() -> page().findView(REPO_VIEW) != null && (sel[0] = ((IStructuredSelection) page()
				.findView(REPO_VIEW).getSite().getSelectionProvider().getSelection()).getFirstElement()) != null));
		if (sel[0] instanceof SolroTor_RemoteDir)
			return ((SolroTor_RemoteDir) sel[0]).fullPath;
		SolroTor_RemoteFile f = (SolroTor_RemoteFile) sel[0];
		return f.getPath() + "/" + f.getName();
	}

	private static Object selected(String actionId, String viewId, Object item) throws Exception {
		// Clearing the selection first keeps an earlier selection from satisfying the wait at
		// once.
		Bot.run(() -> ((IResourceNavigator) show(NAVIGATOR)).getViewer().setSelection(StructuredSelection.EMPTY));
		start(actionId, viewId, item);
		Bot.waitUntil("Navigator selection", () -> navigatorSelection() != null);
		return navigatorSelection();
	}

	/**
	 * Returns the Navigator's first selected element, or null when nothing is selected.
	 */
	private static Object navigatorSelection() {
		return Bot.ui(() -> ((IStructuredSelection) ((IResourceNavigator) page().findView(NAVIGATOR)).getViewer().getSelection())
				.getFirstElement());
	}
}

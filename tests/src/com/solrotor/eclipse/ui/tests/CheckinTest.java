/*
 * Checks the Check In action from the Navigator on files that alice has out. The first test checks
 * three files at once: a dirty editor is saved after a prompt and becomes version 2, an unchanged
 * file gets no new version, and a file with no lock on the server is refused and left as it was
 * locally. The second test runs in concurrent edit mode: bob checks in first, alice's check-in
 * opens a compare editor on the new head, and closing it after merging checks the merge in as
 * version 3.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** Job 6: Check In from the Navigator: save prompt, new version, "No differences", a check-in since the checkout needs a merge. */
public class CheckinTest extends AbstractJob {

	@Test
	public void savesDirtyEditorChecksInNewVersionAndUnlocksUnchangedFile() throws Exception {
		fx.share();
		IFile a = file("src/A.txt"), b = file("src/B.txt"), top = file("top.txt");
		out(a);
		out(b);
		// Writable and marked CHECKED_OUT locally but never checked out, so the server holds no
		// lock for alice on it.
		Fixture.setReadOnly(top, false); // checked out here, but its lock is gone on the server
		top.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
		assertNavigatorLabel(a, "A.txt [checked out]");
		// The document is changed but not saved, so the action must ask whether to save A.txt.
		Bot.ui(() -> {
			ITextEditor editor = (ITextEditor) IDE.openEditor(page(), a);
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("alpha 2\n");
			return null;
		});
		// All three files go in one selection, and one Result dialog reports each outcome.
		start("com.solrotor.file.checkin", NAVIGATOR, a, b, top);
		assertTrue(Bot.answer("Save File", "Yes").contains("'A.txt' has been modified"));
		String result = Bot.answer("Result", "OK");
		assertTrue(result, result.contains("successfully checked in: \nsrc/A.txt"));
		assertTrue(result, result.contains("No differences detected in B.txt"));
		assertTrue(result, result.contains("Error checking in top.txt\nCheckinError: File top.txt is not out for edit by alice"));
		// The refused file keeps its status and stays writable.
		assertEquals("CHECKED_OUT", top.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertFalse(top.isReadOnly());
		assertEquals("alpha 2\n", fx.head("src/A.txt"));
		assertEquals("2", fx.meta("src/A.txt").getProperty("head"));
		// B.txt was unchanged, so no new version was stored and its metadata has no head entry.
		assertNull(fx.meta("src/B.txt").getProperty("head"));
		for (IFile f : new IFile[] { a, b }) {
			// For both checked-in files the lock is released, the file turns read-only and the
			// status property is removed.
			assertNull(fx.meta(f.getProjectRelativePath().toString()).getProperty("lock.alice"));
			assertTrue(f.isReadOnly());
			assertNull(f.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		}
		assertNavigatorLabel(a, "A.txt");
	}

	@Test
	public void checkInAfterAConcurrentCheckInOpensCompareOnTheNewHeadAndChecksInTheMerge() throws Exception {
		// Project setting for concurrent editing, so bob can check the file out while alice has
		// it.
		fx.setProject("edit", "concurrent");
		fx.share();
		IFile a = file("src/A.txt");
		out(a);
		Vector bob = new Vector(fx.server);
		bob.set(2, "bob");
		File bobs = new File(fx.root, "bob/A.txt");
		// Bob works on his own copy in bob/A.txt and checks it in concurrently, moving the head
		// past alice's version.
		SpectrumSCM_FileWrapper.checkoutFile(bob, "src", bobs.getPath(), "1", 1);
		Files.write(bobs.toPath(), "alpha\nbob\n".getBytes());
		SpectrumSCM_FileWrapper.checkinConcurrent(bob, "src", bobs.getPath());
		// Alice's copy now differs from both her base version and bob's head.
		a.setContents(new ByteArrayInputStream("alice\nalpha\n".getBytes()), true, false, null);
		start("com.solrotor.file.checkin", NAVIGATOR, a);
		assertTrue(Bot.answer("Checkin File", "OK").contains("A.txt is checked out concurrently and requires merging"));
		String result = Bot.answer("Result", "OK");
		assertTrue(result, result.contains("ToDo: src/A.txt is checked out concurrently"));
		// Until the merge is checked in, alice keeps her lock and the file stays CHECKED_OUT.
		assertNotNull(fx.meta("src/A.txt").getProperty("lock.alice"));
		assertEquals("CHECKED_OUT", a.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		IEditorPart compare = Bot.ui(() -> page().getActiveEditor());
		DiffNode diff = (DiffNode) ((CompareEditorInput) compare.getEditorInput()).getCompareResult();
		// The right side of the compare input holds bob's content, the new head.
		assertEquals("alpha\nbob\n", new String(((IStreamContentAccessor) diff.getRight()).getContents().readAllBytes()));

		// The merged content is written before the compare editor closes; the close brings up the
		// Check In prompt.
		a.setContents(new ByteArrayInputStream("alice\nalpha\nbob\n".getBytes()), true, false, null);
		Bot.run(() -> page().closeEditor(compare, false));
		assertTrue(Bot.answer("Check In", "Yes").contains("Check in the merged file A.txt ?"));
		Properties meta = fx.meta("src/A.txt");
		// Bob's check-in and the merge each add a version, giving head 3.
		assertEquals("3", meta.getProperty("head"));
		assertEquals("alice\nalpha\nbob\n", fx.head("src/A.txt"));
		assertNull(meta.getProperty("lock.alice"));
		assertTrue(a.isReadOnly());
		assertNull(a.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}

	/** alice has the file out under CR 1, as a check-out leaves it. */
	private void out(IFile f) throws Exception {
		// Checks the file out onto its own workspace location under CR 1; refreshLocal lets the
		// workspace see the file's new state, and the status is set as the action would set it.
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, f.getParent().getProjectRelativePath().toString(),
				f.getLocation().toOSString(), "1", 1);
		f.refreshLocal(0, null);
		f.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
	}
}

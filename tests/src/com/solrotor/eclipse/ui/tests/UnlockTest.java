/*
 * Checks the Navigator's Unlock action against the fixture server. Files are checked out on the
 * server, marked CHECKED_OUT in the workspace, then unlocked. Before each unlock, unlock rewrites
 * alice.unlock in the fixture's users file, which decides whether the local copy is left as is,
 * reset to the repository text or removed. The second test unlocks a file that is not checked out
 * together with a file that exists only locally, in a single action.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** Job 7: Unlock from the Navigator: lock released, local copy left, reset or removed per the user's preference. */
public class UnlockTest extends AbstractJob {

	@Test
	public void releasesLockAndLeavesResetsOrRemovesTheLocalCopyPerPreference() throws Exception {
		fx.share();
		IFile a = file("src/A.txt"), b = file("src/B.txt"), top = file("top.txt");
		// Each file is checked out on the server and marked CHECKED_OUT.
		for (IFile f : new IFile[] { a, b, top })
			out(f);
		// Local edits, so that LEAVE and RESET can be told apart by the contents afterwards.
		a.setContents(new ByteArrayInputStream("alpha local\n".getBytes()), true, false, null);
		b.setContents(new ByteArrayInputStream("beta local\n".getBytes()), true, false, null);

		String left = unlock("LEAVE", a);
		assertTrue(left, left.contains("successfully unlocked: \nsrc/A.txt"));
		assertEquals("alpha local\n", Fixture.contents(a));
		unlock("RESET", b);
		// With RESET the local edit is replaced by the repository text, "beta\n".
		assertEquals("beta\n", Fixture.contents(b));
		String removed = unlock("REMOVE", top);
		assertTrue(removed, removed.contains("successfully unlocked: \ntop.txt"));
		assertFalse(removed, removed.contains("Unable to unlock"));
		assertFalse(top.exists());
		// Afterwards the server metadata for each path must no longer hold alice's lock;
		// project-relative paths are used as repository paths here.
		for (IFile f : new IFile[] { a, b, top })
			assertNull(fx.meta(f.getProjectRelativePath().toString()).getProperty("lock.alice"));
		// The removed top.txt is left out; the remaining files must be read-only with no status
		// property.
		for (IFile f : new IFile[] { a, b }) {
			assertTrue(f.isReadOnly());
			assertNull(f.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		}
	}

	@Test
	public void reportsFileNotOutForEditAndUnlocksLocallyAFileNotInTheRepository() throws Exception {
		fx.share();
		IFile a = file("src/A.txt"), extra = file("src/New.txt");
		extra.create(new ByteArrayInputStream("new\n".getBytes()), true, null);
		extra.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
		// A.txt was never checked out, and New.txt is marked checked out but exists only in the
		// workspace.
		start("com.solrotor.file.unlock", NAVIGATOR, a, extra);
		// The question about New.txt is answered Yes, which unlocks it locally; the Result dialog
		// follows.
		assertTrue(Bot.answer("Unlock issue", "Yes").contains("src/New.txt not found on the server."));
		String result = Bot.answer("Result", "OK");
		assertTrue(result, result.contains("File A.txt is not out for edit by alice"));
		assertTrue(result, result.contains("src/New.txt not found on the server.. Unlocked locally."));
		assertTrue(extra.isReadOnly());
		assertNull(extra.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}

	/** Sets alice's unlock preference, unlocks the files from the Navigator and returns the result text. */
	private String unlock(String pref, IFile... files) throws Exception {
		Path users = new File(fx.root, "localhost_7777/users.properties").toPath();
		// The pattern replaces whatever word follows alice.unlock=, so "alice.unlock=LEAVE"
		// becomes "alice.unlock=RESET". If no such line exists, the file is written back
		// unchanged.
		Files.write(users, new String(Files.readAllBytes(users)).replaceAll("alice.unlock=\\w+", "alice.unlock=" + pref).getBytes());
		start("com.solrotor.file.unlock", NAVIGATOR, (Object[]) files);
		return Bot.answer("Result", "OK");
	}

	private void out(IFile f) throws Exception {
		// The file is checked out into its own location, with the parent folder's project path
		// used as the repository directory.
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, f.getParent().getProjectRelativePath().toString(),
				f.getLocation().toOSString(), "1", 1);
		// The checkout writes the file outside the workspace, so a refresh is needed before its
		// contents and status are used.
		f.refreshLocal(0, null);
		f.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
	}
}

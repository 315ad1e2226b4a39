/*
 * Calls the static SolroTor_FileRelated and SolroTor_CrRelated methods directly, without the UI,
 * and checks their effect on workspace files and on the repository metadata. The first test walks
 * through versions, temp files, replace and CRC comparison. The second covers locks, the list of
 * files out for edit, add, move, delete and the local-root mapping of getRepositoryPath. The third
 * covers permission and CR queries and how failures arrive as TeamException statuses, which the
 * error helper collects by requiring each call to throw.
 */
package com.solrotor.eclipse.ui.tests;

import static com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.junit.Test;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

import static com.solrotor.eclipse.core.SolroTor_ServerManager.getRepositoryPath;

/** Job 15: the static calls of SolroTor_FileRelated and SolroTor_CrRelated reach the server; errors become TeamException. */
public class CoreCallsTest extends AbstractJob {

	@Test
	public void versionsTempFilesAndCrcs() throws Exception {
		fx.share();
		String s = fx.name;
		IFile a = file("src/A.txt");
		SolroTor_FileRelated.checkoutFile(s, a, "1", 1, null);
		// New content before the check-in, so that the check-in creates version 2.
		a.setContents(new ByteArrayInputStream("alpha2\n".getBytes()), true, false, null);
		SolroTor_FileRelated.checkinFile(s, a, false, null);
		assertEquals(Arrays.asList("1", "2"), SolroTor_FileRelated.getFileVersions(s, a));
		// The temp copy of version 1 still holds the original fixture content.
		assertEquals("alpha\n", read((String) SolroTor_FileRelated.createTempFile(s, a, "1", null).get(0)));
		SolroTor_FileRelated.replacewithFile(s, a, "1", null);
		assertEquals("alpha\n", Fixture.contents(a));
		// After replacing with version 1, the local file differs from the head, version 2, so the
		// CRCs differ; replacing with a null version brings back the head and they match again.
		assertNotEquals(SolroTor_FileRelated.getServerFileCRC(s, a), SolroTor_FileRelated.getCRC(s, a));
		SolroTor_FileRelated.replacewithFile(s, a, null, null);
		assertEquals(SolroTor_FileRelated.getServerFileCRC(s, a), SolroTor_FileRelated.getCRC(s, a));

		// The temp checkout takes the head content and records the temp path in the lock, so the
		// workspace copy of A.txt does not count as out for edit.
		String tmp = SolroTor_FileRelated.checkoutToTempFile(s, a, "1", 1, false, null);
		assertEquals("alpha2\n", read(tmp));
		assertEquals("1|" + tmp, fx.meta("src/A.txt").getProperty("lock.alice"));
		assertFalse("out for edit at another place", SolroTor_FileRelated.isFileOutForEdit(s, a));
		SolroTor_FileRelated.unlockTempFile(fx.server, "src", "A.txt", null);
		assertNull(fx.meta("src/A.txt").getProperty("lock.alice"));
		SolroTor_FileRelated.deleteTempFile(tmp);
		// Deleting the temp file also removes the folder it was created in.
		assertFalse(new File(tmp).getParentFile().exists());
	}

	@Test
	public void locksAddMoveDeleteAndLocalRoot() throws Exception {
		IProject p = fx.share();
		String s = fx.name;
		IFile a = file("src/A.txt"), n = file("src/N.txt");
		SolroTor_FileRelated.checkoutFile(s, a, "1", 1, null);
		assertTrue(SolroTor_FileRelated.isFileOutForEdit(s, a));
		assertFalse(SolroTor_FileRelated.isFileOutForEdit(s, file("src/B.txt")));
		assertEquals("1", SolroTor_FileRelated.getCheckoutCR(s, a));
		// out for edit in a sibling folder whose name starts with the project's
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, "", p.getLocation().toOSString() + "x/top.txt", "1", 1);
		// Only src/A.txt is listed: the project location plus "x" shares the project folder's
		// prefix but is not inside it.
		assertEquals(Arrays.asList("src/A.txt"), SolroTor_FileRelated.getFilesOutForEdit(s, p));

		n.create(new ByteArrayInputStream("n\n".getBytes()), true, null);
		// A workspace file not yet in the repository counts as outgoing until addSource adds it.
		assertTrue(SolroTor_FileRelated.isOutgoingFile(s, n));
		SolroTor_FileRelated.addSource(s, n, "1", null, null);
		assertFalse(SolroTor_FileRelated.isOutgoingFile(s, n));
		// Moves N.txt to the project root as M.txt; head then reads it from the generation folder.
		SolroTor_FileRelated.moveFile(s, n, file("M.txt"), "1");
		assertEquals("n\n", fx.head("M.txt"));
		SolroTor_FileRelated.deleteFile(s, file("M.txt"), "1", false, null);
		assertFalse(new File(fx.generation, "M.txt").exists());

		// With no local root set, the project folder maps to "."; once LOCAL_ROOT is "src", the
		// project folder maps to src and its folder x to src/x.
		assertEquals(".", getRepositoryPath(p.getLocation().toOSString(), p));
		p.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, "src");
		assertEquals("src", getRepositoryPath(p.getLocation().toOSString(), p));
		assertEquals("src/x", getRepositoryPath(p.getFolder("x").getLocation().toOSString(), p));
		// Paths now come back relative to the local root, so src/A.txt is reported as A.txt.
		assertEquals(Arrays.asList("A.txt"), SolroTor_FileRelated.getFilesOutForEdit(s, p));
	}

	@Test
	public void crCallsAndErrorsAsTeamExceptions() throws Exception {
		fx.share();
		Vector alice = fx.server, bob = new Vector(alice);
		bob.set(2, "bob");
		// alice holds all four permissions in users.properties and bob none, so every check is
		// true for one and false for the other.
		assertTrue(hasCreatePerms(alice) && hasGenCreatePerms(alice) && hasSelfAssignPerms(alice) && hasAssignToUserPerms(alice));
		assertFalse(hasCreatePerms(bob) || hasGenCreatePerms(bob) || hasSelfAssignPerms(bob) || hasAssignToUserPerms(bob));
		Vector cr = getCrVector(alice, false);
		// Element 0 lists the CR attributes and element 1 the phases, both in the order of
		// project.properties.
		assertEquals(Arrays.asList("Title", "Priority"), cr.get(0));
		assertEquals(Arrays.asList("Analysis", "Development", "Test", "Closed"), cr.get(1));
		// From Development the expected valid phases are only the two after it.
		assertEquals(Arrays.asList("Test", "Closed"), getValidPhasesVector(alice, "Development", null, false));

		// A server name that matches no known server makes the call fail with UNABLE, and the
		// message prefixes the server's text with the operation.
		IStatus st = error(() -> SolroTor_FileRelated.getFileVersions("x@nowhere:1 (p->g)", file("src/A.txt")));
		assertEquals(TeamException.UNABLE, st.getCode());
		assertEquals("Error Retrieving File Versions: Server does not exist", st.getMessage());
		assertNull("status kept as thrown", st.getException());
		// B.txt was never checked out, so unlocking it must fail.
		st = error(() -> { SolroTor_FileRelated.unlockFile(fx.name, file("src/B.txt"), null); return null; });
		assertEquals(TeamException.UNABLE, st.getCode());
		assertEquals("UnlockError: File B.txt is not out for edit by alice", st.getMessage());
	}

	private static IStatus error(Callable<?> call) throws Exception {
		try {
			call.call();
		} catch (TeamException e) {
			return e.getStatus();
		}
		// Reached only when the call returned normally, which fails the test.
		throw new AssertionError("no TeamException");
	}

	private static String read(String path) throws Exception {
		// Decodes with the platform default charset.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}
}

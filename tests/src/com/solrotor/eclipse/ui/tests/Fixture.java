/*
 * Builds a throwaway repository on disk and a workspace project that points to it. The constructor
 * writes users, project settings, CR 1 and three head files under root/localhost_7777, and fills
 * the server vector in host, port, user, project, generation order. login registers that vector
 * with the server manager and logs alice in. share calls login, then creates a project mapped to
 * the repository provider with read-only copies of the head files, and dispose deletes it again.
 * meta and head read back what the server side wrote, and setProject rewrites one project setting.
 */
package com.solrotor.eclipse.ui.tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.core.RepositoryProvider;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Test helper: writes a small repository of the stand-in server in a fresh folder, and a
 * workspace project shared with it, as a user would set them up.
 */
public class Fixture {

	public static final String HOST = "localhost";
	public static final String PORT = "7777";
	/**
	 * Counts the fixtures made in this JVM; it makes both the repository folder and the project
	 * name P<count> distinct.
	 */
	private static int count;

	public final File root;
	public final File generation;
	/**
	 * Connection tuple: index 0 host, 1 port, 2 user, 3 project, 4 generation; tests copy it and
	 * replace index 2 to act as another user.
	 */
	public final Vector server = new Vector();
	/**
	 * Built from the vector by the server manager; stored on shared projects and passed as the
	 * server argument of the core calls.
	 */
	public final String name;
	public IProject project;

	/** A repository with users alice (every permission) and bob (none), CR 1 of alice, files src/A.txt, src/B.txt, top.txt. */
	public Fixture() throws IOException {
		count++;
		File base = new File(System.getProperty("solrotor.scm.root", System.getProperty("java.io.tmpdir")));
		// nanoTime keeps the folder distinct even when count repeats across runs, as in
		// repo1-<nanos>.
		root = new File(base, "repo" + count + "-" + System.nanoTime());
		// The server folder is named host_port, here localhost_7777, the same path the tests use
		// to reach crs and project.properties.
		File serverDir = new File(root, HOST + "_" + PORT);
		server.add(HOST);
		server.add(PORT);
		server.add("alice");
		server.add("demo");
		server.add("main");
		name = SolroTor_ServerManager.buildName(server);
		write(serverDir, "users.properties", "alice.password=secret\nalice.perms=create,gencreate,selfassign,assign\n"
				+ "alice.unlock=LEAVE\nbob.password=bobpw\nbob.perms=\n");
		write(serverDir, "demo/project.properties", "phases=Analysis,Development,Test,Closed\n"
				+ "phase.Analysis.users=alice,bob\nphase.Development.users=alice,bob\nphase.Test.users=alice\n"
				+ "phase.Closed.users=alice\nattributes=Title,Priority\nedit=serial\n");
		write(serverDir, "demo/crs/1.properties", "phase=Development\nassignee=alice\nattr.Title=First\nattr.Priority=High\n");
		// The head files of generation main live under demo/main.
		generation = new File(serverDir, "demo/main");
		write(generation, "src/A.txt", "alpha\n");
		write(generation, "src/B.txt", "beta\n");
		write(generation, "top.txt", "top\n");
		System.setProperty("solrotor.scm.root", root.getPath());
	}

	public static void write(File dir, String path, String content) throws IOException {
		File f = new File(dir, path);
		// Creates missing parent folders, so a path like demo/crs/1.properties works in an empty
		// root.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public String head(String path) throws IOException {
		return new String(Files.readAllBytes(new File(generation, path).toPath()), StandardCharsets.UTF_8);
	}

	/** The metadata the stand-in server keeps for a repository file (versions and locks). */
	public Properties meta(String path) throws IOException {
		Properties p = new Properties();
		// The metadata of src/A.txt lives at demo/main/.scm/src/A.txt.properties; a missing file
		// yields empty Properties, so an absent lock reads as null.
		File f = new File(generation, ".scm/" + path + ".properties");
		if (f.exists())
			p.load(Files.newInputStream(f.toPath()));
		return p;
	}

	public void setProject(String key, String value) throws IOException {
		File f = new File(root, HOST + "_" + PORT + "/demo/project.properties");
		Properties p = new Properties();
		p.load(Files.newInputStream(f.toPath()));
		p.setProperty(key, value);
		// Loads and stores the whole file, so other keys survive; Properties.store writes a date
		// comment and does not keep the original key order.
		p.store(Files.newOutputStream(f.toPath()), null);
	}

	/** Adds the repository reference and logs alice in. */
	public Fixture login() throws Exception {
		if (!SolroTor_CorePlugin.getServerManager().checkName(name))
			SolroTor_CorePlugin.getServerManager().addServer(server);
		SolroTor_CorePlugin.getServerManager().login(name, "secret");
		return this;
	}

	/** A project shared with the repository root, holding read-only copies of the repository files. */
	public IProject share() throws Exception {
		login();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("P" + count);
		project.create(null);
		project.open(null);
		RepositoryProvider.map(project, SolroTor_RepositoryProvider.ID);
		project.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, name);
		for (String path : new String[] { "src/A.txt", "src/B.txt", "top.txt" }) {
			IFile f = project.getFile(path);
			// Only src can be missing; the parent of top.txt is the project itself, which exists.
			if (!f.getParent().exists())
				project.getFolder("src").create(true, true, null);
			f.create(new java.io.ByteArrayInputStream(head(path).getBytes(StandardCharsets.UTF_8)), true, null);
			// Read-only like any file not checked out; tests assert isReadOnly false after a
			// check-out.
			setReadOnly(f, true);
		}
		return project;
	}

	/** Deletes the project, so that later tests find each repository file in one project only. */
	public void dispose() throws CoreException {
		// Guards against share never having run or the project already being deleted.
		if (project != null && project.exists())
			project.delete(true, true, null);
	}

	public static void setReadOnly(IFile f, boolean readOnly) throws CoreException {
		// The attributes only change on the file once they are passed back through
		// setResourceAttributes.
		ResourceAttributes a = f.getResourceAttributes();
		a.setReadOnly(readOnly);
		f.setResourceAttributes(a);
	}

	public static String contents(IFile f) throws Exception {
		// Refreshes first so the workspace picks up changes made on disk, then reads the bytes
		// directly.
		f.refreshLocal(IResource.DEPTH_ZERO, null);
		return new String(Files.readAllBytes(f.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
	}

	public static boolean loggedIn(String user) {
		// The key has the form user@host:port, as in bob@localhost:7777.
		return SpectrumSCM_AuthManager.getLoginStatus(user + "@" + HOST + ":" + PORT);
	}
}

package com.solrotor.eclipse.core;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.osgi.service.prefs.BackingStoreException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Keeps the repository references (server vectors: host, port, user, project, generation), stored
 * in the instance preferences as one "host|port|user|project|generation" line each, and maps
 * local directories of shared projects to repository paths.
 */
public class SolroTor_ServerManager {

	private static final String PLUGIN_ID = "com.solrotor.eclipse.ui";

	private static final String SERVERS_KEY = "servers";

	/** Server vectors of the known references, in the order they were added. */
	private final Vector servers = new Vector();

	public SolroTor_ServerManager() {
		// With nothing stored, split gives one empty line; that line has one field, so it is
		// skipped.
		String stored = preferences().get(SERVERS_KEY, "");
		String[] lines = stored.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Limit -1 keeps trailing empty fields, so "h|1|u|p|" still has five fields. Lines
			// with any other field count are dropped.
			String[] fields = lines[i].split("\\|", -1);
			if (fields.length == 5) {
				Vector v = new Vector();
				for (int j = 0; j < fields.length; j++) {
					v.add(fields[j]);
				}
				servers.add(v);
			}
		}
	}

	/** user@host:port, the login key of a server. */
	public static String buildShortName(Vector v) {
		// For the vector [host, 4000, user, proj, main] this gives "user@host:4000".
		return v.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@" + v.get(0) + ":" + v.get(1);
	}

	/** user@host:port (project->generation), the label and key of a reference. */
	public static String buildName(Vector v) {
		// The same vector gives "user@host:4000 (proj->main)".
		return buildShortName(v) + " (" + v.get(3) + "->" + v.get(4) + ")";
	}

	/**
	 * Repository path ("/" separated) of a local directory of the project: the project's local root
	 * followed by the directory's path below the project location; "." when both are empty.
	 */
	public static String getRepositoryPath(String localDirOsPath, IProject project) {
		String localRoot = "";
		try {
			String stored = project.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
			if (stored != null) {
				// A stored "\src\" becomes "src".
				localRoot = trimSlashes(stored.replace('\\', '/'));
			}
		} catch (CoreException e) {
			// an unreadable property (closed project) counts as no local root
		}
		String below = "";
		IPath dir = new Path(localDirOsPath);
		IPath projectLocation = project.getLocation();
		// A directory outside the project location, or a project without a location, adds nothing
		// below the local root.
		if (projectLocation != null && projectLocation.isPrefixOf(dir)) {
			// setDevice(null) drops a drive letter. For location C:/ws/p and directory C:/ws/p/a/b
			// this gives "a/b", not "C:a/b".
			below = dir.removeFirstSegments(projectLocation.segmentCount()).setDevice(null).toString();
		}
		if (localRoot.length() == 0 && below.length() == 0) {
			return ".";
		}
		if (localRoot.length() == 0) {
			return below;
		}
		if (below.length() == 0) {
			return localRoot;
		}
		// Local root "src" with "a/b" below gives "src/a/b".
		return localRoot + "/" + below;
	}

	private static String trimSlashes(String path) {
		int start = 0;
		int end = path.length();
		while (start < end && path.charAt(start) == '/') {
			start++;
		}
		while (end > start && path.charAt(end - 1) == '/') {
			end--;
		}
		return path.substring(start, end);
	}

	/** True when a reference with this long name exists (false for null). */
	public boolean checkName(String longName) {
		return getServer(longName) != null;
	}

	/** The reference with this long name, or null. */
	public synchronized SolroTor_Server getServer(String longName) {
		Vector v = findVector(longName);
		return v == null ? null : new SolroTor_Server(v, false);
	}

	public synchronized SolroTor_Server[] getServers() {
		SolroTor_Server[] result = new SolroTor_Server[servers.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new SolroTor_Server((Vector) servers.get(i), false);
		}
		return result;
	}

	/** Adds a reference unless one with the same long name exists, and stores the list. */
	public synchronized void addServer(Vector serverVector) {
		// A reference is a duplicate when its long name matches, even if its vector is a different
		// object.
		if (findVector(buildName(serverVector)) != null) {
			return;
		}
		// The caller's vector is copied, so later changes to it do not alter the stored list.
		servers.add(new Vector(serverVector));
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < servers.size(); i++) {
			Vector v = (Vector) servers.get(i);
			if (i > 0) {
				lines.append('\n');
			}
			// One line per reference, fields joined by '|'. A field holding '|' or a newline would
			// change the field count and be dropped on reload.
			lines.append(v.get(0)).append('|').append(v.get(1)).append('|').append(v.get(2))
					.append('|').append(v.get(3)).append('|').append(v.get(4));
		}
		IEclipsePreferences prefs = preferences();
		prefs.put(SERVERS_KEY, lines.toString());
		try {
			// Should the flush fail, the reference is still listed for this session, and the
			// failure is logged.
			prefs.flush();
		} catch (BackingStoreException e) {
			SolroTor_UIPlugin.logStatus(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE,
					"Could not store the repository references: " + e.getMessage(), e));
		}
	}

	/** Logs the user of that reference in; a failure becomes a TeamException (code UNABLE). */
	public void login(String longName, String password) throws TeamException {
		SolroTor_Server server = getServer(longName);
		if (server == null) {
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE,
					"Server " + longName + " does not exist", null));
		}
		try {
			// Login is keyed by the short name, so references that differ only in project or
			// generation share one login.
			SpectrumSCM_AuthManager.login(buildShortName(server.getServerVector()), password);
		} catch (Exception e) {
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
		}
	}

	/** Unmaps the project from the provider, whose deconfigure clears its server and local root. */
	public void disconnectProject(IProject project, IProgressMonitor monitor) throws TeamException {
		RepositoryProvider.unmap(project);
	}

	private Vector findVector(String longName) {
		// A null name never matches a reference.
		if (longName == null) {
			return null;
		}
		for (int i = 0; i < servers.size(); i++) {
			Vector v = (Vector) servers.get(i);
			if (buildName(v).equals(longName)) {
				return v;
			}
		}
		return null;
	}

	private static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}
}

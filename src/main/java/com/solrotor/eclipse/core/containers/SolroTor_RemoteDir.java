/*
 * Represents a repository directory as a node, identified by a server vector and a "/"-separated
 * path. Each call to getChildren queries the server for sub-directories and files and returns them
 * in one array, directories first. Sub-directories become new nodes with derived paths, and files
 * become SolroTor_RemoteFile nodes with this directory as parent. A failed query is logged and
 * leaves the node empty.
 */
package com.solrotor.eclipse.core.containers;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.transport.FileHdr_d;

/**
 * A repository directory of the repository view, labelled with its name; its children are its
 * sub-directories, then its files.
 */
public class SolroTor_RemoteDir implements IAdaptable, IWorkbenchAdapter {

	/** Repository path of the directory ("" for the root). */
	public String fullPath;

	private final Vector server;

	public SolroTor_RemoteDir(Vector server, String fullPath) {
		this.server = server;
		this.fullPath = fullPath;
	}

	public Vector getServer() {
		return server;
	}

	/** Last segment of the path. */
	public String getName() {
		// lastIndexOf gives -1 when there is no slash, so the whole path is kept: "src" gives
		// "src", "src/main" gives "main", and the root "" gives "".
		return fullPath.substring(fullPath.lastIndexOf('/') + 1);
	}

	public Object[] getChildren(Object o) {
		try {
			Vector dirs = SpectrumSCM_FileWrapper.getDirectories(server, fullPath);
			Vector files = SpectrumSCM_FileWrapper.getFiles(server, fullPath);
			// A single array holds both lists; the files are placed after the directories.
			Object[] children = new Object[dirs.size() + files.size()];
			for (int i = 0; i < dirs.size(); i++) {
				String name = (String) dirs.get(i);
				// The root's empty path avoids a leading slash: "src" at the root stays "src", and
				// "main" under "src" becomes "src/main".
				children[i] = new SolroTor_RemoteDir(server, fullPath.length() == 0 ? name : fullPath + "/" + name);
			}
			for (int i = 0; i < files.size(); i++) {
				// Files are offset by the directory count; with two sub-directories, the first
				// file lands at index 2.
				children[dirs.size() + i] = new SolroTor_RemoteFile(this, (FileHdr_d) files.get(i));
			}
			return children;
		} catch (Exception e) {
			// On any failure the error is logged, and the directory shows no children instead of
			// failing the view.
			SolroTor_UIPlugin.logStatus(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
					"Could not list the repository directory '" + fullPath + "': " + e.getMessage(), e));
			return new Object[0];
		}
	}

	public ImageDescriptor getImageDescriptor(Object o) {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
	}

	public String getLabel(Object o) {
		return getName();
	}

	public Object getParent(Object o) {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IWorkbenchAdapter.class ? adapter.cast(this) : null;
	}

	/** Same directory of the same reference. */
	public boolean equals(Object o) {
		// Equality requires both the same path and the same reference long name, because two
		// references can hold the same path.
		return o instanceof SolroTor_RemoteDir && fullPath.equals(((SolroTor_RemoteDir) o).fullPath)
				&& SolroTor_ServerManager.buildName(server).equals(SolroTor_ServerManager.buildName(((SolroTor_RemoteDir) o).server));
	}

	/**
	 * Only the path is hashed, which is consistent with equals.
	 */
	public int hashCode() {
		return fullPath.hashCode();
	}
}

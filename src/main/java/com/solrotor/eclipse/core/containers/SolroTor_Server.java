package com.solrotor.eclipse.core.containers;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.model.IWorkbenchAdapter;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.transport.CRHdr_d;

/**
 * A repository reference as a tree node, labelled with its long name. In the CR view its children
 * are the CRs assigned to its user (none while he is not logged in); in the repository view, the
 * directories and files of the repository root.
 */
public class SolroTor_Server implements IAdaptable, IWorkbenchAdapter {

	/** Index of the user name in a server vector. */
	public static final int VEC_USER_NAME_INDEX = 2;

	private final Vector serverVector;

	private final boolean crView;

	public SolroTor_Server(Vector serverVector, boolean crView) {
		this.serverVector = serverVector;
		this.crView = crView;
	}

	public Vector getServerVector() {
		return serverVector;
	}

	public Object[] getChildren(Object o) {
		if (!crView) {
			// The repository view lists the repository root's directories and files directly under
			// the reference, through a root directory with path "".
			SolroTor_RemoteDir root = new SolroTor_RemoteDir(serverVector, "");
			return root.getChildren(root);
		}
		// A reference that is not logged in shows no CRs and makes no server call.
		if (!SpectrumSCM_AuthManager.getLoginStatus(SolroTor_ServerManager.buildShortName(serverVector))) {
			return new Object[0];
		}
		try {
			Vector crs = SpectrumSCM_CRWrapper.getUserCRs(serverVector);
			Object[] children = new Object[crs.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = new SolroTor_CR(serverVector, (CRHdr_d) crs.get(i));
			}
			return children;
		} catch (Exception e) {
			SolroTor_UIPlugin.logStatus(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
					"Could not list the CRs of " + getLabel(this) + ": " + e.getMessage(), e));
			return new Object[0];
		}
	}

	public ImageDescriptor getImageDescriptor(Object o) {
		return SolroTor_UIPlugin.getUIPlugin().getImageDescriptor("REPOSITORY");
	}

	public String getLabel(Object o) {
		return SolroTor_ServerManager.buildName(serverVector);
	}

	public Object getParent(Object o) {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IWorkbenchAdapter.class ? adapter.cast(this) : null;
	}

	/** Same reference, so that tree refreshes keep the node. */
	public boolean equals(Object o) {
		// The view flag is compared too, so the same reference in the CR view and in the
		// repository view gives two distinct nodes.
		return o instanceof SolroTor_Server && crView == ((SolroTor_Server) o).crView
				&& getLabel(this).equals(((SolroTor_Server) o).getLabel(o));
	}

	public int hashCode() {
		// Hashing the label alone agrees with equals, which requires equal labels.
		return getLabel(this).hashCode();
	}
}

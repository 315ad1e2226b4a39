/*
 * Wraps a CR header from the transport layer together with the server vector it was read from, and
 * serves as a CR view node through IWorkbenchAdapter. Its files are fetched from the server each
 * time the tree asks for children, and each is wrapped as a SolroTor_CRFile that points back to
 * this CR. A failed fetch is logged and the node shows no children.
 */
package com.solrotor.eclipse.core.containers;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.transport.CRHdr_d;
import scm.transport.FileHdr_d;

/**
 * A change request of the CR view, labelled "name - phase - title"; its children are the CR's
 * files.
 */
public class SolroTor_CR implements IAdaptable, IWorkbenchAdapter {

	private final Vector server;

	private final CRHdr_d hdr;

	public SolroTor_CR(Vector server, CRHdr_d hdr) {
		this.server = server;
		this.hdr = hdr;
	}

	public Vector getServer() {
		return server;
	}

	public String getName() {
		return hdr.cName;
	}

	public int getNumber() {
		return hdr.cNumber;
	}

	public String getCurrentPhase() {
		return hdr.cPhase;
	}

	/** Attribute name to value. */
	public HashMap getAttributes() {
		return hdr.cAttributes;
	}

	public Object[] getChildren(Object o) {
		try {
			// The list is not cached, so each expansion or refresh queries the server again; every
			// element is cast to FileHdr_d.
			Vector files = SpectrumSCM_CRWrapper.getCRFiles(server, hdr.cName);
			Object[] children = new Object[files.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = new SolroTor_CRFile(this, (FileHdr_d) files.get(i));
			}
			return children;
		} catch (Exception e) {
			// The error is logged instead of thrown, so the view still renders and the node simply
			// appears empty.
			SolroTor_UIPlugin.logStatus(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
					"Could not list the files of CR " + hdr.cName + ": " + e.getMessage(), e));
			return new Object[0];
		}
	}

	public ImageDescriptor getImageDescriptor(Object o) {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT);
	}

	public String getLabel(Object o) {
		String label = hdr.cName + " - " + hdr.cPhase;
		// The Title attribute is optional; a null map, a missing value or "" gives "name - phase".
		// For example, name "A", phase "Dev" and Title "Fix" give "A - Dev - Fix".
		Object title = hdr.cAttributes == null ? null : hdr.cAttributes.get("Title");
		return title == null || "".equals(title) ? label : label + " - " + title;
	}

	public Object getParent(Object o) {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IWorkbenchAdapter.class ? adapter.cast(this) : null;
	}

	/** Same CR of the same reference. */
	public boolean equals(Object o) {
		// Both the CR name and the reference's long name must match, so equally named CRs from two
		// references stay distinct.
		return o instanceof SolroTor_CR && hdr.cName.equals(((SolroTor_CR) o).getName())
				&& SolroTor_ServerManager.buildName(server).equals(SolroTor_ServerManager.buildName(((SolroTor_CR) o).server));
	}

	/**
	 * Hashing the name alone agrees with equals, because equal CRs always share a name.
	 */
	public int hashCode() {
		return hdr.cName.hashCode();
	}
}

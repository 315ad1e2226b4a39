/*
 * Acts as a hidden tree root. It adapts only to IWorkbenchAdapter, has no label, image or parent,
 * and builds its children from the server manager again on each getChildren call.
 */
package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Invisible input of the repository and CR views: its children are the repository references.
 */
public class SolroTor_AllRootsElement implements IAdaptable, IWorkbenchAdapter {

	/**
	 * Copied into every child server this element builds.
	 */
	private final boolean crView;

	public SolroTor_AllRootsElement(boolean crView) {
		this.crView = crView;
	}

	public Object[] getChildren(Object o) {
		SolroTor_Server[] servers = SolroTor_CorePlugin.getServerManager().getServers();
		Object[] children = new Object[servers.length];
		for (int i = 0; i < servers.length; i++) {
			// Each child is a new server object made from the managed server's vector, carrying
			// this element's crView flag rather than being the manager's own instance.
			children[i] = new SolroTor_Server(servers[i].getServerVector(), crView);
		}
		return children;
	}

	public ImageDescriptor getImageDescriptor(Object o) {
		return null;
	}

	public String getLabel(Object o) {
		return "";
	}

	public Object getParent(Object o) {
		return null;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IWorkbenchAdapter.class ? adapter.cast(this) : null;
	}
}

/*
 * Wraps a file header as a leaf node beneath a SolroTor_RemoteDir. Its directory path comes from
 * that parent rather than from the header, and identity is taken from the parent and the file
 * name.
 */
package com.solrotor.eclipse.core.containers;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

import scm.transport.FileHdr_d;

/**
 * A repository file of the repository view, labelled "name version" and " [out: user]" while
 * someone has it out for edit.
 */
public class SolroTor_RemoteFile implements IAdaptable, IWorkbenchAdapter {

	private final SolroTor_RemoteDir parent;

	private final FileHdr_d hdr;

	public SolroTor_RemoteFile(SolroTor_RemoteDir parent, FileHdr_d hdr) {
		this.parent = parent;
		this.hdr = hdr;
	}

	public SolroTor_RemoteDir getParent() {
		return parent;
	}

	/** Repository directory of the file. */
	public String getPath() {
		// The path is read from the parent's fullPath, not from the header.
		return parent.fullPath;
	}

	public String getName() {
		return hdr.cName;
	}

	public String getLabel() {
		// For example, name "a.txt" and version "3" give "a.txt 3", or "a.txt 3 [out: u1]" while
		// user u1 holds it.
		String label = hdr.cName + " " + hdr.cVersion;
		return hdr.cOutForEdit ? label + " [out: " + hdr.cEditor + "]" : label;
	}

	public Object[] getChildren(Object o) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object o) {
		// The icon is the one the editor registry associates with the file name.
		return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(hdr.cName);
	}

	public String getLabel(Object o) {
		return getLabel();
	}

	public Object getParent(Object o) {
		return parent;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return adapter == IWorkbenchAdapter.class ? adapter.cast(this) : null;
	}

	/** Same file in the same directory. */
	public boolean equals(Object o) {
		// Version and lock state are ignored, so a refreshed header for the same file still counts
		// as equal.
		return o instanceof SolroTor_RemoteFile && parent.equals(((SolroTor_RemoteFile) o).parent)
				&& hdr.cName.equals(((SolroTor_RemoteFile) o).getName());
	}

	/**
	 * Hashing by name alone is consistent with equals.
	 */
	public int hashCode() {
		return hdr.cName.hashCode();
	}
}

package com.solrotor.eclipse.core.containers;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

import scm.transport.FileHdr_d;

/**
 * A file of a CR in the CR view, labelled with its repository path and " [out]" while the user
 * has it out for edit.
 */
public class SolroTor_CRFile implements IAdaptable, IWorkbenchAdapter {

	private final SolroTor_CR parent;

	private final FileHdr_d hdr;

	public SolroTor_CRFile(SolroTor_CR parent, FileHdr_d hdr) {
		this.parent = parent;
		this.hdr = hdr;
	}

	public SolroTor_CR getParent() {
		return parent;
	}

	public String getName() {
		return hdr.cName;
	}

	/** Repository directory of the file ("" for the root). */
	public String getPath() {
		return hdr.cFullPath;
	}

	/** True when the user of the CR's server holds a lock on the file. */
	public boolean isOutForEdit() {
		String user = (String) parent.getServer().get(SolroTor_Server.VEC_USER_NAME_INDEX);
		// Only a lock held by this reference's user counts; another user's lock shows no marker.
		return hdr.cOutForEdit && user.equals(hdr.cEditor);
	}

	public String getLabel() {
		// Root files have an empty path, so the label is "a.txt", not "/a.txt"; otherwise
		// "dir/a.txt".
		String label = hdr.cFullPath.length() == 0 ? hdr.cName : hdr.cFullPath + "/" + hdr.cName;
		return isOutForEdit() ? label + " [out]" : label;
	}

	public Object[] getChildren(Object o) {
		return new Object[0];
	}

	public ImageDescriptor getImageDescriptor(Object o) {
		// The icon is looked up by file name in the editor registry.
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

	/** Same file of the same CR. */
	public boolean equals(Object o) {
		return o instanceof SolroTor_CRFile && parent.equals(((SolroTor_CRFile) o).parent)
				&& hdr.cFullPath.equals(((SolroTor_CRFile) o).getPath())
				&& hdr.cName.equals(((SolroTor_CRFile) o).getName());
	}

	public int hashCode() {
		// Equal files have equal names, so hashing the name alone agrees with equals.
		return hdr.cName.hashCode();
	}
}

/*
 * Toggles the read-only flag of a workspace file. It reads the file's resource attributes, changes
 * only that flag and writes them back, so the other attributes keep their values.
 */
package com.solrotor.eclipse.ui.misc;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

/**
 * Local file attributes: checked-in files are kept read-only, checked-out ones writable.
 */
public class SolroTor_FileStorage {

	public static void setReadOnly(IFile file, boolean readOnly) throws CoreException {
		ResourceAttributes attributes = file.getResourceAttributes();
		// Null attributes mean the file is absent; this surfaces as a CoreException with the team
		// UNABLE code.
		if (attributes == null) {
			throw new CoreException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
					"Cannot change the attributes of " + file.getFullPath() + ": it does not exist", null));
		}
		attributes.setReadOnly(readOnly);
		file.setResourceAttributes(attributes);
	}
}

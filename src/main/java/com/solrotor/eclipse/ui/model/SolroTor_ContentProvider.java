package com.solrotor.eclipse.ui.model;

import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * Content provider of the repository and CR views; files are leaves, so they are not asked for
 * children (which would cost a server call per node).
 */
public class SolroTor_ContentProvider extends BaseWorkbenchContentProvider {

	public boolean hasChildren(Object element) {
		if (element instanceof SolroTor_RemoteFile || element instanceof SolroTor_CRFile) {
			return false;
		}
		// Every other element answers through its IWorkbenchAdapter's children.
		return super.hasChildren(element);
	}
}

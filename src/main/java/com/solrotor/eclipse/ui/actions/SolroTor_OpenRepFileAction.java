/*
 * Finds the first repository-file element in the selection and takes its server vector, repository
 * path and name. It asks SolroTor_FileRelated for a local temp copy and opens that copy read-only
 * in an editor. The static helpers openReadOnly and shell are also used by other actions in this
 * package, to show fetched files and to parent their error dialogs.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Opens the head version of the first selected repository file (a SolroTor_RemoteFile of the
 * repository view or a SolroTor_CRFile of the CR view) read-only in an editor.
 */
public class SolroTor_OpenRepFileAction implements IObjectActionDelegate
{
	private IWorkbenchPart part;
	private IStructuredSelection selection;

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		part = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		if(selection instanceof IStructuredSelection)
		{
			this.selection = (IStructuredSelection)selection;
			// Enabled for any non-empty selection; run later returns without doing anything when
			// no element is a repository file.
			if(action != null)
				action.setEnabled(!this.selection.isEmpty());
		}
	}

	public void run(IAction action)
	{
		if(selection == null)
			return;
		Vector server = null;
		String path = null;
		String name = null;
		// The loop stops at the first SolroTor_RemoteFile or SolroTor_CRFile, because server is
		// then non-null; other element types are skipped and later files are ignored.
		for(Iterator it = selection.iterator(); it.hasNext() && server == null;)
		{
			Object element = it.next();
			if(element instanceof SolroTor_RemoteFile)
			{
				SolroTor_RemoteFile file = (SolroTor_RemoteFile)element;
				server = file.getParent().getServer();
				path = file.getPath();
				name = file.getName();
			}
			else
			if(element instanceof SolroTor_CRFile)
			{
				SolroTor_CRFile file = (SolroTor_CRFile)element;
				server = file.getParent().getServer();
				path = file.getPath();
				name = file.getName();
			}
		}
		if(server == null)
			return;
		try
		{
			// The first entry of the returned vector is read as the OS path of the temp copy.
			Vector temp = SolroTor_FileRelated.createTempFile(server, path, name, null, null);
			openReadOnly((String)temp.get(0));
		}
		catch(CoreException e)
		{
			ErrorDialog.openError(shell(part), "Unable to open repository file", null, e.getStatus());
		}
	}

	/**
	 * Makes the local file read-only and opens it in the editor Eclipse associates with its name.
	 */
	static void openReadOnly(String osPath) throws PartInitException
	{
		// The read-only flag is set on the file system before the editor opens the file, so the
		// editor cannot save changes into the fetched copy.
		new File(osPath).setReadOnly();
		// The file lies outside the workspace, so it is opened through its local EFS store rather
		// than as an IFile.
		IDE.openEditorOnFileStore(SolroTor_UIPlugin.getActivePage(), EFS.getLocalFileSystem().getStore(new Path(osPath)));
	}

	/** The part's shell when there is a part, else the active shell. */
	static Shell shell(IWorkbenchPart part)
	{
		// Callers pass null when no workbench part is involved, for example when one action starts
		// another through setActivePart(null, null).
		if(part != null)
			return part.getSite().getShell();
		return SolroTor_UIPlugin.getActiveShell();
	}
}

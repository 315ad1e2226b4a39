package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the head version of a shared workspace file read-only in an editor, next to the local
 * copy. The file is the one given to setFile, else the first selected file.
 */
public class SolroTor_OpenHeadAction implements IObjectActionDelegate
{
	private IWorkbenchPart part;
	private IFile cFile;
	private IFile selectedFile;

	public void setFile(IFile file)
	{
		cFile = file;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		part = targetPart;
	}

	public void selectionChanged(IAction action, ISelection selection)
	{
		selectedFile = firstFile(selection);
		if(action != null)
			action.setEnabled(selectedFile != null);
	}

	public void run(IAction action)
	{
		IFile file = cFile != null ? cFile : selectedFile;
		if(file == null)
			return;
		try
		{
			String server = file.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			Vector temp = SolroTor_FileRelated.createTempFile(server, file, null, null);
			SolroTor_OpenRepFileAction.openReadOnly((String)temp.get(0));
		}
		catch(CoreException e)
		{
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to open repository version", null, e.getStatus());
		}
	}

	/** The first element of a structured selection as a workspace file, or null. */
	static IFile firstFile(ISelection selection)
	{
		if(!(selection instanceof IStructuredSelection))
			return null;
		Object first = ((IStructuredSelection)selection).getFirstElement();
		if(first instanceof IAdaptable)
			return ((IAdaptable)first).getAdapter(IFile.class);
		return null;
	}
}

package com.solrotor.eclipse.ui.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Common part of the actions on one workspace file that SolroTor_CheckinAction starts: the file is
 * the one given to setFile, else the first selected file.
 */
public abstract class SolroTor_FileActionDelegate implements IObjectActionDelegate
{
	protected IWorkbenchPart part;
	/**
	 * Set through setFile, this file wins over the selection until setFile(null).
	 */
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
		// Reset on every selection change, so a selection with no file leaves the action disabled.
		selectedFile = null;
		// Any first element that adapts to IFile counts, not only IFile itself.
		if(selection instanceof IStructuredSelection
				&& ((IStructuredSelection)selection).getFirstElement() instanceof IAdaptable)
			selectedFile = ((IAdaptable)((IStructuredSelection)selection).getFirstElement()).getAdapter(IFile.class);
		// The action may be null.
		if(action != null)
			action.setEnabled(selectedFile != null);
	}

	/** The file to act on, or null. */
	protected IFile file()
	{
		return cFile != null ? cFile : selectedFile;
	}
}

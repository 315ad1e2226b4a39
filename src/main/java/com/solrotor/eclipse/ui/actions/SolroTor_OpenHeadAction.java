package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;

/**
 * Opens the head version of a shared workspace file read-only in an editor, next to the local
 * copy. The file is the one given to setFile, else the first selected file.
 */
public class SolroTor_OpenHeadAction extends SolroTor_FileActionDelegate
{
	public void run(IAction action)
	{
		IFile file = file();
		if(file == null)
			return;
		try
		{
			// The server name is stored on the project when it is shared.
			String server = file.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			// Element 0 of the returned vector is the local path of the head copy. openReadOnly
			// marks it read-only before opening it.
			Vector temp = SolroTor_FileRelated.createTempFile(server, file, null, null);
			SolroTor_OpenRepFileAction.openReadOnly((String)temp.get(0));
		}
		catch(CoreException e)
		{
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to open repository version", null, e.getStatus());
		}
	}
}

package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.team.core.TeamException;

/**
 * Checks in a file that other users also have out for edit (concurrent check-in, after a merge or
 * when the user accepts overwriting), then marks it as no longer checked out.
 */
public class SolroTor_CheckinConcurrentAction extends SolroTor_FileActionDelegate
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
			try
			{
				SolroTor_FileRelated.checkinFile(server, file, true, null);
			}
			catch(TeamException te)
			{
				// Content equal to the head: the server released the lock, so the file is done as well.
				String msg = te.getStatus().getMessage();
				// Only the "No differences detected" message is absorbed. A null message or any
				// other failure goes to the error dialog, and the file keeps its status.
				if(msg == null || !msg.startsWith("No differences detected"))
					throw te;
			}
			// Same end state as an unchanged file in the compare action: status cleared and file
			// read-only. The refresh lets the workspace see the changed file attributes.
			file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
			SolroTor_FileStorage.setReadOnly(file, true);
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			// The decorator and the views are refreshed only when they exist.
			if(SolroTor_Decorator.getDecorator() != null)
				SolroTor_Decorator.getDecorator().refresh(file);
			SolroTor_ServerView serverView = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
			if(serverView != null)
				serverView.refreshTree();
			SolroTor_CRView crView = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
			if(crView != null)
				crView.refreshTree();
		}
		catch(CoreException e)
		{
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to check in " + file.getName(), null, e.getStatus());
		}
	}
}

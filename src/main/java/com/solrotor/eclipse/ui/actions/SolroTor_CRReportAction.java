package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.ui.views.WorkspaceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * Shows the server's report of the selected CR: written to a temp file CR&lt;name&gt;.txt and
 * opened in the report viewer program set in the CR view, or read-only in Eclipse when none is set
 * (empty or "NULL").
 */
public class SolroTor_CRReportAction implements IObjectActionDelegate
{
	/**
	 * Kept for the error dialogs; when no part has been set, they fall back to the active shell.
	 */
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
			// The action may be null. It is enabled only when the first selected element is a CR.
			if(action != null)
				action.setEnabled(this.selection.getFirstElement() instanceof SolroTor_CR);
		}
	}

	public void run(IAction action)
	{
		// run can come before any structured selection. It then does nothing, as it does for a
		// non-CR element.
		if(selection == null || !(selection.getFirstElement() instanceof SolroTor_CR))
			return;
		SolroTor_CR cr = (SolroTor_CR)selection.getFirstElement();
		try
		{
			String report = SpectrumSCM_CRWrapper.getCRReport(cr.getServer(), cr.getName());
			// A fresh folder per report, so the file can carry the plain name CR<name>.txt even
			// when an earlier, read-only copy is still open.
			File dir = Files.createTempDirectory("solrotor").toFile();
			File file = new File(dir, "CR" + cr.getName() + ".txt");
			Files.write(file.toPath(), report.getBytes(StandardCharsets.UTF_8));
			// deleteOnExit removes entries in the reverse order they were registered. So the file
			// goes first and the folder, then empty, after it. Swapping these two lines would
			// leave the folder behind.
			dir.deleteOnExit();
			file.deleteOnExit();
			String viewer = WorkspaceManager.getViewer();
			// Only a trimmed, non-empty name other than "NULL" (in any case) counts as a viewer
			// program.
			if(viewer != null && viewer.trim().length() > 0 && !viewer.trim().equalsIgnoreCase("NULL"))
				Runtime.getRuntime().exec(new String[] { viewer.trim(), file.getAbsolutePath() });
			else
				SolroTor_OpenRepFileAction.openReadOnly(file.getAbsolutePath());
		}
		catch(CoreException ce)
		{
			// A CoreException already carries a status; any other exception is wrapped in one
			// below.
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to show CR report", null, ce.getStatus());
		}
		catch(Exception e)
		{
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to show CR report", null,
					new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
		}
	}
}

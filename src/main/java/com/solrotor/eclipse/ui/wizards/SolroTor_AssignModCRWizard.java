/*
 * Builds a one-page wizard that saves changed attributes of an existing change request and can
 * also assign it to a user and phase or progress it. addPages fetches the CR data and the users
 * who may receive it, then hands both to the page. If that fetch fails, it logs the error, shows
 * an error page instead and leaves page null. performFinish reads the choices back from the page,
 * saves attributes before any assign or progress call, reports the outcome and asks the CR view to
 * refresh.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_AssignModCRPage;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CRErrorPage;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

public class SolroTor_AssignModCRWizard extends Wizard {

	private SolroTor_AssignModCRPage page = null;
	private SolroTor_CR cr = null;
	/**
	 * Server connection data taken from the CR as a Vector and passed unchanged to every server
	 * call made here.
	 */
	private Vector server;
	/**
	 * Decides whether the page offers the users valid for the target phase or only the current
	 * user.
	 */
	private boolean hasAssignModPerms;

	public SolroTor_AssignModCRWizard(SolroTor_CR cr, boolean assignPerms) {
		super();
		this.server = cr.getServer();
		this.cr = cr;
		this.hasAssignModPerms = assignPerms;
		setWindowTitle("SolroTor Assign/Modify CR");
	}

	public void addPages() {
		try {
			// The last argument is the inverse of the permission flag, so users without
			// assign/modify rights get a different fetch.
			Vector crvector = SolroTor_CrRelated.getCrVector(server,cr.getCurrentPhase(),cr.getAttributes(),!hasAssignModPerms);
			String currentUser = (String) server.get(SolroTor_Server.VEC_USER_NAME_INDEX);
			Vector validUsers = new Vector();
			if (hasAssignModPerms) {
				Vector validPhases = (Vector)crvector.get(1);
				String destPhase = cr.getCurrentPhase();
				// The target phase is the first entry of the valid-phase list at index 1 of the CR
				// vector. With phases [Dev, Test] users are looked up for Dev; with a null or
				// empty list the CR's current phase is used.
				if (validPhases!=null && validPhases.size()>0) destPhase = (String) validPhases.get(0);
				validUsers = SpectrumSCM_CRWrapper.getValidUsersVector(server, destPhase);
				if (validUsers==null) {
					// fall back to the current user when no valid users are returned
					validUsers = new Vector();
					validUsers.add(currentUser);
				}
			}
			else validUsers.add(currentUser);
			page = new SolroTor_AssignModCRPage(cr, crvector, validUsers, hasAssignModPerms);
			addPage(page);
		}
		catch(TeamException te) {
			Status stat = new Status(IStatus.ERROR, "AssignModCRWizard", 0, "assign/modify CR caught team exception: " + te.getStatus().getMessage(), te);
			SolroTor_UIPlugin.logStatus(stat);
			addPage(new SolroTor_CRErrorPage(te.getStatus().getMessage(), "Assign/Modify error"));
		}
		catch(Exception e) {
			Status stat = new Status(IStatus.ERROR, "AssignModCRWizard", 0, "assign/modify CR caught exception: " + e.getMessage(), e);
			SolroTor_UIPlugin.logStatus(stat);
			addPage(new SolroTor_CRErrorPage(e.getMessage(), "Assign/Modify error"));
		}
	}

	/**
	 * Returning false keeps the wizard open after an error dialog. Returning true closes it, which
	 * also happens when page is null because addPages showed the error page.
	 */
	public boolean performFinish() 
	{
		if (page!=null) 
		{
			try 
			{
				int crAction = page.getCrActionType();
				String message = "";
				String title = "Change Request " + cr.getName();
				boolean modifiedAtts = false;
				HashMap newAttributes = page.getNewAttributes();
				// Attributes are saved only when the page returns a map that differs from the CR's
				// current map, so a null or unchanged map skips the save.
				if ( newAttributes != null && !newAttributes.equals(cr.getAttributes()) )
				{
					message = "Changes to the CR attributtes have been saved. \n";
					SpectrumSCM_CRWrapper.saveCRAttributes(server,cr.getName(),cr.getNumber(),cr.getAttributes(),newAttributes);
					modifiedAtts = true;
				}

				// Any action other than assign and progress only saves
				// attributes, if any changed.
				if (crAction == SolroTor_AssignModCRPage.ASSIGN) {
					// Uses the user, phase and modification info chosen on the page; the attribute
					// message, if any, is kept and the assign text is appended.
					SpectrumSCM_CRWrapper.assignCR(server,cr.getName(),cr.getNumber(),page.getToUser(),page.getToPhase(),page.getModInfo());
					message += "The CR has been succesfully assigned to user " + page.getToUser() + " phase: " + page.getToPhase() + "."; 
					title += " Assigned";
				}
				else if (crAction == SolroTor_AssignModCRPage.PROGRESS) {
					SpectrumSCM_CRWrapper.progressCR(server,cr.getName(),cr.getNumber(),page.getModInfo());
					message += " CR has been progressed succesfully!"; 
					title += " Progressed";
				}
				else if (!modifiedAtts)
					message = "No Changes to the CR attributtes were detected."; 
				// The dialog is shown only after every server call succeeded; a failure jumps to
				// the catch blocks, so no success message appears.
				MessageDialog.openInformation(getContainer().getShell(), title, message);
				SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
				if (cv!=null) cv.addNotify();
			}
			catch(TeamException te) 
			{
				ErrorDialog.openError(getContainer().getShell(), "Assign/Modify CR Error", null, te.getStatus());
				return false;
			}
			catch(Exception e) 
			{
				ErrorDialog.openError(getContainer().getShell(), "Assign/Modify CR Error", null, 
						new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
				return false;
			}
		}
		return true;
	}

}

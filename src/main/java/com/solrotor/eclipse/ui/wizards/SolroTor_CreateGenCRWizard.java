/*
 * Presents a wizard for creating a general change request. addPages loads CR data with the flag
 * set to false, takes the first valid phase from it and fetches the users allowed in that phase so
 * the page can offer them. performFinish sends the page's values to the server, reports the new
 * CR's identifier and refreshes the CR view. Failures while loading show an error page and leave
 * page null, so finishing then closes without creating anything.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CRErrorPage;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CreateGenCRPage;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

public class SolroTor_CreateGenCRWizard extends Wizard {

	private SolroTor_CreateGenCRPage page = null;
	private SolroTor_Server server;

	public SolroTor_CreateGenCRWizard(SolroTor_Server server) {
		super();
		this.server = server;
		setWindowTitle("SolroTor Create General CR");
	}

	public void addPages() {
		try {
			Vector crvector = SolroTor_CrRelated.getCrVector(server.getServerVector(),false);
			// Index 1 of the CR vector holds the valid phases and only the first is used; an empty
			// list makes get(0) throw, which the generic catch turns into an error page.
			String destPhase = (String) ((Vector)crvector.get(1)).get(0);
			Vector projUsers = SpectrumSCM_CRWrapper.getValidUsersVector(server.getServerVector(), destPhase);
			page = new SolroTor_CreateGenCRPage(crvector,projUsers,server.getServerVector());
			addPage(page);
		}
		catch(TeamException te) {
			addPage(new SolroTor_CRErrorPage(te.getStatus().getMessage(), "Create General CR Error"));
		}
		catch(Exception e) {
			addPage(new SolroTor_CRErrorPage(e.getMessage(), "Create General CR Error"));
		}
	}

	public boolean performFinish() {
		if (page!=null) {
			try {
				Vector values = page.getValues();
				String crId = SpectrumSCM_CRWrapper.createGenCR(server.getServerVector(), values);
				MessageDialog.openInformation(getContainer().getShell(), "CR", "CR " + crId + " successfully created.");
				SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
				if (cv!=null) cv.addNotify();
			}
			catch(TeamException te) {
				// A failed creation shows the server's status in a dialog and returns false, so
				// the wizard stays open with the entered values.
				ErrorDialog.openError(getContainer().getShell(), "Create CR Error", null, te.getStatus());
				return false;
			}
			catch(Exception e) {
				ErrorDialog.openError(getContainer().getShell(), "Create CR Error", null, 
						new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
				return false;
			}
		}
		return true;
	}
}

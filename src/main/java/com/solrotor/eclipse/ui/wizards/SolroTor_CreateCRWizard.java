/*
 * Presents a wizard for creating a change request on one server. addPages loads the CR field data
 * and builds the entry page, and performFinish sends the page's values to the server and reports
 * the new CR's identifier. If loading fails, an error page replaces the entry page and page stays
 * null, so finishing then does nothing and simply closes.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CRErrorPage;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_CreateCRPage;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

public class SolroTor_CreateCRWizard extends Wizard {

	private SolroTor_CreateCRPage page = null;
	private SolroTor_Server server;

	public SolroTor_CreateCRWizard(SolroTor_Server server) {
		super();
		this.server = server;
		setWindowTitle("SolroTor Create CR");
	}

	public void addPages() {
		try {
			// Fetched with the flag set to true, whereas the general CR wizard passes false for
			// the same call.
			Vector crvector = SolroTor_CrRelated.getCrVector(server.getServerVector(),true);
			page = new SolroTor_CreateCRPage(crvector, server.getServerVector());
			addPage(page);
		}
		catch(TeamException te) {
			// Loading errors are shown on an error page rather than a dialog, so the wizard still
			// opens.
			addPage(new SolroTor_CRErrorPage(te.getStatus().getMessage(), "Create CR Error"));
		}
		catch(Exception e) {
			addPage(new SolroTor_CRErrorPage(e.getMessage(), "Create CR Error"));
		}
	}

	public boolean performFinish() {
		if (page!=null) {
			try {
				Vector values = page.getValues();
				// The server returns the identifier of the new CR, which is shown to the user; the
				// CR view is then refreshed if it is registered.
				String crId = SpectrumSCM_CRWrapper.createCR(server.getServerVector(), values);
				MessageDialog.openInformation(getContainer().getShell(), "CR", "CR " + crId + " successfully created.");
				SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
				if (cv!=null) cv.addNotify();
			}
			catch(TeamException te) {
				// Returning false after an error keeps the wizard open so the user can change the
				// values and retry.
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

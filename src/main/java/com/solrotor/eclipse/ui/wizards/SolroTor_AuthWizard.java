/*
 * Shows a login wizard for one server name, centred over its parent window. On finish it logs in
 * with the entered password through the core server manager. After a successful login both the
 * server view and the CR view are told to refresh. Any failure is shown in an error dialog and
 * keeps the wizard open.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.pages.SolroTor_AuthPage;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;

public class SolroTor_AuthWizard extends Wizard {

	private SolroTor_AuthPage page;
	private String server;

	public SolroTor_AuthWizard(String server) {
		super();
		this.server = server;
		setWindowTitle("SolroTor Login");
	}

	public void addPages() 
	{
		// the following trick sets the initial position of the window in the center of the main Application window.
		Shell parent = (Shell) getShell().getParent();
		Rectangle rect = parent.getBounds();
		// Offsets the top-left corner from the parent's centre: a parent at (0,0) sized 1000x800
		// gives x=350 and y=265 for the 320x270 window set below.
		int x = rect.x + rect.width/2 - 150;
	    int y = rect.y + rect.height/2 - 135;
	    getShell().setBounds(x,y,320,270);
		page = new SolroTor_AuthPage(server);
		addPage(page);
	}

	public boolean performFinish() {
		try {
			String password = page.getPassword();
			// A null or empty password is rejected before contacting the server, and returning
			// false leaves the dialog open for another try.
			if (password==null || password.length()==0)
			{
				MessageDialog.openInformation(getContainer().getShell(), "Login Error", "Please specify a password");
				return false;
			}
			SolroTor_CorePlugin.getServerManager().login(server, password);
			SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
			// Each view is refreshed only if it is registered with the UI plugin, so a closed view
			// is skipped.
			if (sv!=null) sv.addNotify();
			SolroTor_CRView cv = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
			if (cv!=null) cv.addNotify();
		}
		catch(TeamException te) {
			ErrorDialog.openError(getContainer().getShell(), "Login Error", null, te.getStatus());
			return false;
		}
		catch(Exception e) {
			ErrorDialog.openError(getContainer().getShell(), "Login Error", null, 
					new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
			return false;
		}
		return true;
	}
}

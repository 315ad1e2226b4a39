/*
 * Reveals the first selected workspace file or folder in the SolroTor repository server view. It
 * reads the server name stored on the item's project, checks that the server manager knows it, and
 * makes sure the user is logged in, offering the login wizard if not. It then opens the server
 * view and builds a tree path from the server's long name, the project's optional local root and
 * the item's project-relative path. That path is passed to the view to select. A miss or any
 * exception is shown in a dialog; run reads the selection and part set by the callbacks.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_ShowInReposView implements IObjectActionDelegate {

    /**
     * Last structured selection; run uses only its first element.
     */
    private IStructuredSelection selection;

    /**
     * Part whose site supplies the window for dialogs and for opening the server view.
     */
    private IWorkbenchPart wbenchpart;

    /**
     * Creates a new instance of SolroTor_ShowInReposView.
     */
    public SolroTor_ShowInReposView() {
    }

    /**
     *
     * @param action
     *            IAction
     * @param part
     *            IWorkbenchPart
     */
    public void setActivePart(IAction action, IWorkbenchPart part) {
        this.wbenchpart = part;
    }

    /**
     *
     * @param action
     *            IAction
     * @param selection
     *            ISelection
     */
    public void selectionChanged(IAction action, ISelection selection) {

        // A selection that is not structured leaves the stored one unchanged; the action is
        // enabled whenever at least one element is selected.
        if (selection instanceof IStructuredSelection) {
            this.selection = (IStructuredSelection) selection;
            if ((this.selection.size() >= 1) && (action != null))
                action.setEnabled(true);
            else if (action != null)
                action.setEnabled(false);
        }
    }

    public void run(IAction action) {
        IFile ifi = null;
        IFolder ifold = null;
        IProject iproj = null;
        String itemPath = null;

        // Only the first element is used; if it is not a file or folder, the action does nothing.
        Iterator selIter = selection.iterator();
        if (selIter.hasNext()) {
            Object o = selIter.next();
            if (o instanceof IFile) {
                ifi = (IFile) o;
                iproj = ifi.getProject();
                // Project-relative path with '/' separators, for example "src/A.java".
                itemPath = ifi.getProjectRelativePath().toString();
            } else if (o instanceof IFolder) {
                ifold = (IFolder) o;
                iproj = ifold.getProject();
                itemPath = ifold.getProjectRelativePath().toString();
            } else
                return;
        }

        IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
        try {
            String serverName = iproj
                    .getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);

            SolroTor_ServerManager serverMgr = SolroTor_CorePlugin
                    .getServerManager();

            // An unknown server name ends the action with an error naming it.
            if (!serverMgr.checkName(serverName)) {
                ErrorDialog.openError(window.getShell(),
                        "Unable to server information",
                        null, new Status(IStatus.ERROR,
                                "com.solrotor.eclipse.ui", TeamException.UNABLE, "Server "
                                        + serverName
                                        + " does not exist",
                                null));
                return;
            }

            // make sure the user is logged-in

            Vector serverVector = serverMgr.getServer(serverName)
                    .getServerVector();

            // The login key is the user name, '@', then the first two server vector entries joined
            // by ':'; user "dev" with entries "a" and "b" gives "dev@a:b".
            String userId = (String) serverVector.get(SolroTor_Server.VEC_USER_NAME_INDEX);
            String serverId = serverVector.get(0) + ":"
                    + serverVector.get(1);
            String loginId = userId + "@" + serverId;

            if (!SpectrumSCM_AuthManager.getLoginStatus(loginId)) {
                boolean choice = MessageDialog.openQuestion(window.getShell(),
                        "Login",
                        "User "
                                + userId
                                + " is not currently logged in to: "
                                + serverId
                                + "\nDo you want to log in ?");
                if (choice) {
                    // lets start the login Wizard.
                    SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
                            serverName);
                    WizardDialog dialog = new WizardDialog(window.getShell(),
                            wizard);
                    // The status is read again after the wizard, and the action ends if the user
                    // is still not logged in.
                    dialog.open();
                    if (!SpectrumSCM_AuthManager.getLoginStatus(loginId))
                        return;
                } else
                    return;
            }

            // open up the repository view and configure it
            // select the item in the tree if found
            window.getActivePage().showView(SolroTor_ServerView.SERVER_VIEW_ID);

            // The view is fetched from the UI plugin under the "SERVER_VIEW" key, after showView
            // has opened it.
            SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin
                    .getUIPlugin().getListener("SERVER_VIEW");

            String localRoot = iproj
                    .getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);

            // A non-empty local root has its backslashes turned into '/' and is put in front of
            // the item path; root "base\sub" with "src/A.java" gives "base/sub/src/A.java".
            if (((localRoot != null) && (localRoot.length() > 0))) {
                localRoot = localRoot.replace('\\', '/');
                itemPath = localRoot + "/" + itemPath;
            }

            String svrLongName = SolroTor_ServerManager
                    .buildName(serverVector);

            // The tree path is the server's long name, '/', then the item path; selectItem returns
            // whether a matching node was found.
            boolean found = sv.selectItem(svrLongName + "/" + itemPath);

            if (!found) {
                String msg = "The selected node -\n"
                        + svrLongName
                        + ": "
                        + itemPath
                        + " was not found in the repository view, "
                        + "has it been checked-in yet ?\n\n"
                        + "Alternatively, check your local root setting to make sure "
                        + "it is correct/appropriate (project -> properties -> SolroTor).";
                // A miss is shown with INFO severity and suggests checking the local root setting.
                ErrorDialog.openError(window.getShell(), "Node not found",
                        null, new Status(IStatus.INFO,
                                "com.solrotor.eclipse.ui", TeamException.UNABLE, msg, null));
            }
        } catch (Exception e) {
            // Any exception, including failures reading project properties, ends in a generic
            // error dialog that carries the exception.
            ErrorDialog.openError(window.getShell(), "Error", null,
                    new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
                            TeamException.UNABLE, "Exception caught in ShowInReposView",
                            e));
        }
    }

}

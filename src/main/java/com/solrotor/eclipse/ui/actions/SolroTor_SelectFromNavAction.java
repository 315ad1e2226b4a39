/*
 * Turns the current selection into workspace files and folders and then selects them in the
 * Resource Navigator and/or the Package Explorer. The selection may hold remote repository items
 * (CR files, remote files, remote directories) or local workspace items. The first remote item is
 * resolved by scanning open SolroTor projects bound to the same server: the project's repository
 * path is stripped from the item's full path and the remainder is looked up. Once a project is
 * fixed, every later remote item is looked up only in that project. Unresolved names are gathered
 * and reported together, and the login check compares the first resolved file's server with the
 * last remote item's server. run relies on selectionChanged and a part having been set first.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_SelectProjectDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.navigator.IResourceNavigator;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Serves both as a popup object action and as a view action; the workbench hands in the part and
 * the selection through the callbacks below, and run reads both.
 */
public class SolroTor_SelectFromNavAction implements
        IObjectActionDelegate, IViewActionDelegate {
    /**
     * Part whose site supplies the window used as parent for every dialog opened by run.
     */
    private IWorkbenchPart wbenchpart;

    private IStructuredSelection selection;

    /**
     * Last action passed to selectionChanged; init passes it on to setActivePart, which keeps only
     * the part.
     */
    private IAction action;

    /**
     * Workspace root read once when the action is constructed; its projects are scanned when the
     * first remote item is resolved.
     */
    private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace()
            .getRoot();

    public void setActivePart(IAction action, IWorkbenchPart part) {
        this.wbenchpart = part;
    }

    /**
     * As a view action, the view itself becomes the part, so run takes its window from the view's
     * site.
     */
    public void init(IViewPart view) {
        this.setActivePart(this.action, view);
    }

    /**
     * A selection that is not structured leaves the previously stored selection in place; the
     * action is enabled only when the structured selection holds at least one element.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        this.action = action;
        if (selection instanceof IStructuredSelection) {
            this.selection = (IStructuredSelection) selection;
            if ((this.selection.size() > 0) && (action != null))
                action.setEnabled(true);
            else if (action != null)
                action.setEnabled(false);
        }
    }

    public void run(IAction action) {

        // Uses the selection stored by selectionChanged; an empty selection does nothing.
        if (this.selection.isEmpty())
            return;

        Object[] objs = this.selection.toArray();
        if (objs == null || objs.length == 0)
            return;

        // Resolved IFile and IFolder objects, kept in selection order without duplicates; these
        // are what end up selected in the views.
        Vector final_list = new Vector();
        Object resource = null;
        IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

        // Short name of the server of the most recent remote item; it stays empty if the selection
        // held only local items, which later turns the login check off.
        String currentName = "";
        // Project fixed by the first remote item that resolves; only remote lookups set it, and it
        // narrows all later remote lookups.
        IProject project = null;
        // Simple names of remote items that could not be matched, reported together after the
        // loop.
        Vector filesNotFound = new Vector();
        for (int i = 0; i < objs.length; i++) {
            if ((objs[i] instanceof SolroTor_CRFile)
                    || (objs[i] instanceof SolroTor_RemoteFile)
                    || (objs[i] instanceof SolroTor_RemoteDir)) {
                // Reset for each remote item so that a failed lookup leaves it null and the item
                // is skipped, rather than reusing the previous item's resource.
                resource = null;
                // validProjects holds the names of projects that contain the item, and
                // projectResource maps each of those names to the member found there.
                Vector validProjects = new Vector();
                HashMap projectResource = new HashMap();
                String fullFileName = "";
                String fileName = "";
                Vector currentServer = new Vector();

                // A remote directory carries its full path directly, while files join their parent
                // path and name with '/'. For example, path "src/util" and name "A.java" give
                // "src/util/A.java". Files also take the server from their parent.
                if (objs[i] instanceof SolroTor_RemoteDir) {
                    fullFileName = ((SolroTor_RemoteDir) objs[i]).fullPath;
                    fileName = ((SolroTor_RemoteDir) objs[i]).getName();
                    currentServer = ((SolroTor_RemoteDir) objs[i])
                            .getServer();
                }

                else if (objs[i] instanceof SolroTor_CRFile) {
                    fullFileName = ((SolroTor_CRFile) objs[i]).getPath()
                            + "/" + ((SolroTor_CRFile) objs[i]).getName();
                    fileName = ((SolroTor_CRFile) objs[i]).getName();
                    currentServer = ((SolroTor_CRFile) objs[i]).getParent()
                            .getServer();
                } else {
                    fullFileName = ((SolroTor_RemoteFile) objs[i]).getPath()
                            + "/" + ((SolroTor_RemoteFile) objs[i]).getName();
                    fileName = ((SolroTor_RemoteFile) objs[i]).getName();
                    currentServer = ((SolroTor_RemoteFile) objs[i])
                            .getParent().getServer();
                }
                // The short name feeds the later login comparison; the full name is matched
                // against each project's stored server property.
                currentName = SolroTor_ServerManager
                        .buildShortName(currentServer);
                String serverName = SolroTor_ServerManager
                        .buildName(currentServer);

                // The workspace-wide scan runs only until a project has been fixed. After that,
                // items present only in other projects are reported as not found.
                if (project == null) {
                    IProject[] projects = workSpace.getProjects();
                    for (int j = 0; j < projects.length; j++) {

                        // Only projects shared with the SolroTor repository provider are
                        // candidates.
                        RepositoryProvider provider = RepositoryProvider
                                .getProvider(projects[j]);
                        if (provider == null)
                            continue;
                        if (!provider.getID().equals(
                                SolroTor_RepositoryProvider.ID))
                            continue;

                        // make sure it is an scm project
                        // on the same server
                        try {
                            // If the property is missing, the null makes equals throw. The catch
                            // then skips the project, the same as for any other failure reading
                            // it.
                            String localServer = projects[j]
                                    .getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
                            if (!localServer.equals(serverName))
                                continue;
                        } catch (Exception e) {
                            continue;
                        }

                        // relPath is the repository path the project is mapped to. A null or "."
                        // value means the whole full path is used. Otherwise the item must start
                        // with relPath, and relPath "app" with full name "app/src/A.java" leaves
                        // member path "/src/A.java".
                        String relPath = SolroTor_ServerManager
                                .getRepositoryPath(projects[j].getLocation()
                                        .toOSString(), projects[j]);

                        if ((relPath == null) || relPath.equals(".")) {
                            relPath = "";
                        } else if (!fullFileName.startsWith(relPath)) {
                            continue;
                        }

                        String tmpFileName = fullFileName.substring(relPath
                                .length());
                        // Closed projects are never searched.
                        if (!projects[j].isOpen())
                            continue;

                        Object tmpResource = projects[j]
                                .findMember(tmpFileName);

                        // A project counts only if the member actually exists in it.
                        if (tmpResource != null) {
                            projectResource.put(projects[j].getName(),
                                    tmpResource);
                            validProjects.add(projects[j].getName());
                        }
                    }

                    // now go through valid projects
                    if (validProjects.size() == 0) {
                        // No match records the name and drops the item, one match is used
                        // directly, and several matches make the user pick a project.
                        filesNotFound.add(fileName);
                        continue;

                    } else if (validProjects.size() == 1) {
                        // The single matching project becomes the fixed project for the rest of
                        // the selection.
                        resource = projectResource
                                .get(validProjects.get(0));
                        project = ((IResource) resource).getProject();
                    } else {

                        // more than one found , confirm which project name

                        String message = "The selected file: "
                                + fileName
                                + " was found in more than one project.\n"
                                + "Select the project you wish to work with.";

                        // The dialog lists only the projects in which the item was found.
                        SolroTor_SelectProjectDialog selProject = new SolroTor_SelectProjectDialog(
                                window.getShell(), validProjects, message);
                        String projectName = null;
                        // The dialog reopens until a non-empty name is chosen. Any result other
                        // than OK from open aborts the whole action.
                        while ((projectName == null)
                                || (projectName.length() == 0)) {
                            int choice = selProject.open();
                            if (choice != Window.OK)
                                return;
                            projectName = selProject.getSelectedProject();
                            // A returned name that is not a key leaves resource null and project
                            // unchanged; the loop still ends on any non-empty name, so the item is
                            // then skipped.
                            resource = projectResource.get(projectName);
                            if (resource != null)
                                project = ((IResource) resource).getProject();
                        }
                    }
                }

                else {
                    // project is set , now just check for file get
                    String relPath = SolroTor_ServerManager
                            .getRepositoryPath(project.getLocation().toOSString(),
                                    project);

                    // Same prefix rule as in the scan, except that a mismatch here is recorded as
                    // not found.
                    if ((relPath == null) || relPath.equals(".")) {
                        relPath = "";
                    } else if (!fullFileName.startsWith(relPath)) {
                        filesNotFound.add(fileName);
                        continue;
                    }

                    String tmpFileName = fullFileName.substring(relPath.length());

                    // If the member is absent, resource stays null from the reset above, so the
                    // item is recorded and then skipped.
                    Object tmpResource = project.findMember(tmpFileName);
                    if (tmpResource != null)
                        resource = tmpResource;
                    else
                        filesNotFound.add(fileName);
                }
            }// check for remote resource

            else
                resource = objs[i];// if not remote then
            // selection was local
            if (resource == null)
                continue;

            // Local items that are not already a file or folder are adapted to IResource. Anything
            // that is still neither, such as a project, is skipped.
            if (!(resource instanceof IFile)
                    && !(resource instanceof IFolder)) {
                resource = ((IAdaptable) resource).getAdapter(IResource.class);
                if ((resource == null)
                        || (!(resource instanceof IFile) && !(resource instanceof IFolder)))
                    continue;
            }
            // Duplicates are removed by equals, so a resource reached twice, for example once
            // remotely and once locally, is selected only once.
            if (!final_list.contains(resource))
                final_list.addElement(resource);
        }

        // When nothing resolved, only this error is shown and the not-found names are not
        // reported.
        if (final_list.isEmpty()) {
            ErrorDialog
                    .openError(
                            window.getShell(),
                            "Select resource in Navigator",
                            "Unable to find resource(s)",
                            new Status(
                                    IStatus.ERROR,
                                    "com.solrotor.eclipse.ui",
                                    TeamException.UNABLE,
                                    "The selected resources(s) were not found in your current project(s).",
                                    null));
            return;
        }

        // project can still be null here if every remote item failed while local items resolved,
        // because only remote lookups set it; the messages then name no project.
        String where = (project == null) ? "your current project(s)" : "project " + project.getName();
        // Missing names are reported even when other items resolved, and selection still goes
        // ahead; two names "a.c" and "b.c" are listed as "a.c, b.c".
        if (filesNotFound.size() == 1) {
            MessageDialog.openInformation(window.getShell(),
                    "Select in Navigator",
                    "The selected resource: "
                            + filesNotFound.get(0)
                            + " was not found in " + where + ".");
        }

        else if (filesNotFound.size() > 1) {
            String fileNames = (String) filesNotFound.get(0);
            for (int i = 1; i < filesNotFound.size(); i++) {
                fileNames += ", " + filesNotFound.get(i);
            }
            MessageDialog.openInformation(window.getShell(),
                    "Select in Navigator",
                    "The selected resources: "
                            + fileNames
                            + " were not found in " + where + ".");
        }
        // Copies the resolved list into an array in the same order.
        IResource[] files = new IResource[final_list.size()];
        for (int i = 0; i < final_list.size(); i++)
            files[i] = (IResource) final_list.elementAt(i);

        // Only the first file's project is checked. If it is not a SolroTor project, the action
        // ends without selecting anything.
        RepositoryProvider provider = RepositoryProvider.getProvider(files[0]
                .getProject());
        if (provider == null)
            return;
        if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
            return;

        try {
            String server = files[0].getProject().getPersistentProperty(
                    SolroTor_Constants.SERVER_QUALIFIED_NAME);
            // A server name the manager does not know stops the action with an error.
            if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
                ErrorDialog.openError(window.getShell(),
                        "Unable to Find file",
                        null, new Status(IStatus.ERROR,
                                "com.solrotor.eclipse.ui", TeamException.UNABLE,
                                "Server does not exist",
                                null));
                return;
            }
            Vector values = SolroTor_CorePlugin.getServerManager().getServer(
                    server).getServerVector();

            // Builds the login key as the user name, '@', then the first two server vector entries
            // joined by ':'; user "dev" with entries "a" and "b" gives "dev@a:b".
            String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
            name += values.get(0) + ":" + values.get(1);

            // Login is checked only when that key equals the last remote item's short name. With
            // only local items, currentName is empty and the check is skipped.
            if (name.equals(currentName)) {
                if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
                    boolean choice = MessageDialog.openQuestion(window
                            .getShell(), "Login",
                            "User "
                                    + values.get(SolroTor_Server.VEC_USER_NAME_INDEX)
                                    + " is not currently logged in to: "
                                    + name + "\n" + "Do you want to log in ?");
                    if (choice) {
                        // lets start the login Wizard.
                        SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
                                server);
                        WizardDialog dialog = new WizardDialog(window
                                .getShell(), wizard);
                        // The status is read again after the wizard closes, and a user who is
                        // still logged out ends the action.
                        dialog.open();
                        if (!SpectrumSCM_AuthManager.getLoginStatus(name))
                            return;
                    } else
                        return;
                }
            }

            // Views are looked up in the active workbench window, while dialogs use the part's
            // window.
            IWorkbenchWindow ewindow = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow();

            IViewReference[] references = ewindow.getActivePage()
                    .getViewReferences();
            String resourceNav = "org.eclipse.ui.views.ResourceNavigator";
            String packageExplorerStr = "org.eclipse.jdt.ui.PackageExplorer";
            TreeViewer viewer = null;
            TreeViewer packageViewer = null;
            IPackagesViewPart packageExplorer = null;
            // Each Navigator reference is shown and its viewer taken. The Package Explorer is
            // brought forward only if no Navigator viewer was found earlier in the list, but its
            // tree viewer is taken either way.
            for (int j = 0; j < references.length; j++) {
                if (references[j].getId().equals(resourceNav)) {
                    ewindow.getActivePage().showView(resourceNav);
                    viewer = ((IResourceNavigator) references[j]
                            .getView(true)).getViewer();
                }

                if (references[j].getId().equals(
                        packageExplorerStr)) {
                    if (viewer == null)
                        ewindow.getActivePage().showView(packageExplorerStr);
                    packageExplorer = (IPackagesViewPart) references[j]
                            .getView(true);
                    packageViewer = packageExplorer.getTreeViewer();
                }
            }

            // With neither view open there is nowhere to select, so an error is shown.
            if ((viewer == null) && (packageViewer == null)) {

                ErrorDialog
                        .openError(
                                window.getShell(),
                                "No Available View",
                                null,
                                new Status(
                                        IStatus.ERROR,
                                        "com.solrotor.eclipse.ui",
                                        TeamException.UNABLE,
                                        "Neither the Navigator or Package Explorer are open. Please open either one of them.",
                                        null));
                return;
            }

            // Each file is first selected alone with reveal on so the viewer reveals every one of
            // them. When there are several files, a final call then selects them all together.
            if (viewer != null) {
                for (int i = 0; i < files.length; i++) {
                    Vector tmpVector = new Vector();
                    tmpVector.add(files[i]);
                    viewer.setSelection(new StructuredSelection(tmpVector),
                            true);
                }
                if (files.length > 1) {
                    viewer.setSelection(new StructuredSelection(files), true);
                }
            }

            // selectAndReveal is called per file and the first element of the explorer's resulting
            // selection is collected. With several files, those collected elements are then
            // selected at once.
            if (packageViewer != null) {

                Vector tmpSelections = new Vector();
                for (int i = 0; i < files.length; i++) {
                    Object tmpFile = files[i].getAdapter(IResource.class);
                    packageExplorer.selectAndReveal(tmpFile);
                    StructuredSelection sel = (StructuredSelection) packageViewer
                            .getSelection();
                    tmpSelections.add(sel.getFirstElement());

                }
                if (tmpSelections.size() > 1) {
                    packageViewer.setSelection(new StructuredSelection(
                            tmpSelections), true);
                }
            }

        } catch (Throwable e) {
            // An InvocationTargetException is unwrapped so the dialog reports the underlying
            // cause. A CoreException shows its own status, and anything else is wrapped in an
            // ERROR status carrying its text and message.
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            if (e instanceof CoreException) {
                ErrorDialog.openError(window.getShell(),
                        "Unable to Find file",
                        null, ((CoreException) e).getStatus());
            } else {
                ErrorDialog.openError(window.getShell(),
                        "Unable to Find file",
                        null,
                        new Status(IStatus.ERROR,
                                "com.solrotor.eclipse.ui", TeamException.UNABLE, e.toString()
                                        + ": " + e.getMessage(), e));
            }
        }
    }
}

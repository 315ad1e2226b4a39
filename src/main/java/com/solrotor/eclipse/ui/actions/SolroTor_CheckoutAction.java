/*
 * Checks out files for edit through the SolroTor team provider, from navigator resources or from
 * file entries in the CR view. Eclipse first calls selectionChanged, which stores the structured
 * selection and enables or renames the action; run then turns that selection into a list of
 * distinct, non-linked IFiles, matching CR view files to a resource in an open project shared with
 * the same server. run passes the list to checkout, which makes sure the user is logged in, runs
 * the checkout wizard to pick a CR, checks out each file in a progress dialog and reports the
 * outcome in a result dialog. The two methods share state through fields: the success and failure
 * counts and texts, the result text, the crInstance flag and the selected CR, so counts set or
 * reset in run are read by checkout.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_SelectProjectDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.FileEditorInput;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Checkout files for edit
 */

public class SolroTor_CheckoutAction implements IObjectActionDelegate,
        IViewActionDelegate {

    /**
     * Part whose site supplies the workbench window and shell for every dialog in run; it is set
     * by setActivePart, or by init for view contributions.
     */
    private IWorkbenchPart workbenchPart;

    /**
     * Last structured selection handed over by selectionChanged; run reads it, so a selection must
     * have been delivered before the action runs.
     */
    private IStructuredSelection selection;

    /**
     * Action remembered from selectionChanged; init forwards it to setActivePart, which stores
     * only the part.
     */
    private IAction action;

    // get the workspace of eclipse
    private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace()
            .getRoot();

    // the result string that would be displayed to the user
    private String result = "";

    /**
     * Newline-separated project-relative paths of files checked out; run clears it before calling
     * checkout and checkout sets it to null once the result dialog closes.
     */
    private String checkoutSuccess = "";

    /**
     * Failure text built up in two stages, first by run's matching loop (already out for edit, not
     * found, linked) and then by checkout's progress loop, so one result dialog lists both kinds
     * of failure.
     */
    private String checkoutFail = "";

    // success and failure count for displaying at the end for user
    private int count_success, count_fail;

    // flag to check if dialog is being called from UCM CR view
    private boolean crInstance = false;

    /**
     * CR of the selected CR view files, taken from the file's parent in run and then replaced by
     * the CR the user chose in the checkout wizard.
     */
    public SolroTor_CR selectedCR;

    /**
     * CR view looked up in the UI plugin's listener registry under "CR_VIEW"; when present, its
     * selection feeds the wizard and its tree is refreshed after the checkout.
     */
    public SolroTor_CRView crView;

    /**
     * Selection of the CR view, captured at the start of checkout and given to the wizard when the
     * files came from the navigator.
     */
    public Object crViewSelection;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *   org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        // Only the part is kept; the action argument is not stored here.
        this.workbenchPart = targetPart;
    }

    /**
     * A view contribution gets no setActivePart call, so the view itself becomes the part; the
     * action passed is whatever selectionChanged stored, possibly null.
     */
    public void init(IViewPart view) {
        setActivePart(action, view);
    }

    /**
     * Enables the action only for a non-empty structured selection, with a singular or plural
     * label. A selection that is not structured leaves both the stored selection and the action
     * state as they were.
     */
    public void selectionChanged(IAction action, ISelection selection) {
        this.action = action;
        // get selection from navigator view
        
        if (selection instanceof IStructuredSelection) {
            this.selection = (IStructuredSelection) selection;
            // Example: three selected files enable the action with the text "Check Out Files ...";
            // one file gives "Check Out File ...".
            if (this.selection.size() > 0 && action != null) {
                action.setEnabled(true);
                if (this.selection.size() > 1) {
                    action.setText("Check Out Files ...");
                } else {
                    action.setText("Check Out File ...");
                }
            } else {
                if (action != null) {
                    action.setEnabled(false);
                }
            }
        }
    }



    /**
     * Builds final_list from the selection, recording failures in checkoutFail and count_fail as
     * it goes, then checks out the list through checkout. Only CR view files need project
     * matching; other objects are used directly or adapted to an IResource.
     */
    public void run(IAction action) {

        // An empty selection ends the action with no dialog at all.
        if (selection.isEmpty()) {
            return;
        }

        // convert array of objects to Spectrum SCM Files
        Object[] objs = selection.toArray();

        // Second guard on the array form of the selection, also ending quietly.
        if (objs == null || objs.length == 0) {
            return;
        }

        // Distinct IFiles to check out, kept in selection order.
        Vector final_list = new Vector();
        Object resource = null;
        SolroTor_CR parentCR = null;
        // Short server name of the CR file's server; it stays empty for navigator-only selections,
        // and checkout then uses the project's own server name in its place.
        String currentName = "";

        // Project fixed by the first CR file that is matched; every later CR file is looked up
        // only inside this project.
        IProject project = null;

        // Failure state is reset per run; count_success is reset later, just before the checkout
        // call.
        checkoutFail = "";
        count_fail = 0;

        // Labelled so the nested branches can jump straight to the next selected object after
        // recording a failure.
        loop: for (int i = 0; i < objs.length; i++) {

            // files selected in the CR view have to be matched to a local project resource
            if (objs[i] instanceof SolroTor_CRFile) {
                // Cleared so a CR file that fails to match cannot reuse the previous object's
                // resource.
                resource = null;
                IWorkbenchWindow window = workbenchPart.getSite()
                        .getWorkbenchWindow();

                // all selected files must belong to the same CR
                if (parentCR == null) {
                    // The first CR file fixes the CR that all later CR files must share.
                    parentCR = ((SolroTor_CRFile) objs[i]).getParent();
                } else if (!parentCR.equals(((SolroTor_CRFile) objs[i])
                                .getParent())) {
                    // Files from different CRs end the whole action here: nothing is checked out
                    // and no result dialog is shown.
                    ErrorDialog
                            .openError(
                                    window.getShell(),
                                    "Unable to checkout file",
                                    null,
                                    new Status(
                                            IStatus.ERROR,
                                            "com.solrotor.eclipse.ui",
                                            TeamException.UNABLE,
                                            "Please Select Files Under the Same CR or Try Checking-Out Multiple Files from the Navigator",
                                            null));
                    // Return rather than continue, so failures recorded for earlier files are
                    // dropped along with the rest.
                    return;
                }

                // Bare file name used in the failure messages below.
                String fileName = ((SolroTor_CRFile) objs[i]).getName();

                // A file already out for edit counts as a failure and is never sent to the server.
                if (((SolroTor_CRFile) objs[i]).isOutForEdit()) {
                    count_fail += 1;
                    checkoutFail += fileName + " is already out for edit." + "\n";
                    continue loop;
                }

                // get the project, should be only one!
                Vector validProjects = new Vector(); // we keep track of the projects we could matched the file for
                // Maps a project name to the resource found in it, so the name chosen in the
                // dialog can be turned back into a resource.
                HashMap projectResource = new HashMap(); // map projects to resources

                // the full file 
                String fullFileName = ((SolroTor_CRFile) objs[i]).getPath() + "/" + ((SolroTor_CRFile) objs[i]).getName();

                // The same CR for every CR file, because of the same-CR check above.
                selectedCR = ((SolroTor_CRFile) objs[i]).getParent();

                // Flag is set to indicate that view elements were used
                // and not from navigator
                crInstance = true;

                // The CR's server vector gives two names: the short one is later compared with the
                // logged-in name in checkout, and the full one is compared with each project's
                // stored server property.
                Vector currentServer = ((SolroTor_CRFile) objs[i]).getParent()
                        .getServer();
                // Overwritten for each CR file; all of them share one CR and so the same server.
                currentName = SolroTor_ServerManager.buildShortName(currentServer);
                String serverName = SolroTor_ServerManager.buildName(currentServer);

                // Only the first matched CR file searches the whole workspace; once a project is
                // chosen, the else branch below is used instead.
                if(project == null) {
                	
                	// find out the project where the file is
                	IProject[] projects = workSpace.getProjects();
                	// Scans every workspace project, keeping only those shared with the SolroTor
                	// provider.
                	for(int j=0;j<projects.length;++j) {
                        RepositoryProvider provider = RepositoryProvider
                                .getProvider(projects[j]);

                        // Projects without a provider or with another team provider are skipped.
                        if (provider != null && provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
                        	
                    		// Any exception in this block, such as a project without the server
                    		// property making equals fail, skips that project through the empty
                    		// catch below.
                    		try {
                    			// The project's stored server name must equal the CR's full server
                    			// name for the project to be a candidate.
                    			String localServer = projects[j].getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
                    			if(localServer.equals(serverName)) {
                    				
                    				// get the project path and see if we have a match for the fullFileName
                    				// that mean we have to have at least one prefix to be find 
                                    String relPath = SolroTor_ServerManager.getRepositoryPath(projects[j]
                                            .getLocation().toOSString(), projects[j]);
                                    // A null or "." repository path means the project maps to the
                                    // repository root, so the whole path is kept; otherwise the
                                    // file path must start with the project's repository path or
                                    // the project is skipped.
                                    if (relPath == null || relPath.equals(".")) {
                                        relPath = "";
                                    } else if (!fullFileName.startsWith(relPath)) {
                                    	// Skipping here means the project is not a candidate for
                                    	// this file.
                                    	continue;
                                    }

                                    // if the project is opened, we keep track of it
                                    String tmpFileName = fullFileName.substring(relPath.length()); // get the relative path
                                    // Only open projects are searched; a closed project is never
                                    // offered as a candidate.
                                    if(projects[j].isOpen()) {
                                    	// get the resource 
                        				Object tmpResource = 
                        					provider.getProject().findMember(tmpFileName);
                        			
                        				// A project counts as a candidate only when findMember
                        				// actually returns a resource for the path.
                        				if (tmpResource != null) {
											// keep track
                        					projectResource.put(projects[j].getName(),tmpResource);
                                            // eventually we have to pick the project from the list
                        					validProjects.add(projects[j].getName());
                        				}
                        			}
                    			}
                    		}
                    		catch(Exception e) {} // just ignore if it was a different server

                        }
                    }
                	
                	// When no project holds the file, it is recorded as a failure and project
                	// stays null, so the next CR file searches the workspace again.
                	if(validProjects.size() == 0) {
                		// we did not find the file in any of the local projects
                        count_fail += 1;
                        checkoutFail += fileName + " was not found in any of your local projects."
                        	+ "\n";
                        continue loop;
                	}
                	else if(validProjects.size() == 1) {
                		// only found the file in one project no need to popup the dialog
                		resource = projectResource.get(validProjects.get(0));
                		project = ((IResource) resource).getProject();
                	} else {
                		// we have a dialog here to deal with it.
                        // user has to choose which project to take the file from
                        String message = "The selected file: " + fileName
                                + " was found in more than one project."
                                + "\n"
                                + "Select the project where you want the file to be checked-out to.";
                        
                        // Several candidates: the user chooses among the project names collected
                        // in validProjects.
                        SolroTor_SelectProjectDialog selProject = new SolroTor_SelectProjectDialog(
                                window.getShell(), validProjects, message);
                        
                        String projectName = null;
                        // The dialog is reopened until a non-empty project name is chosen. Any
                        // return code other than OK aborts the whole action.
                        while (projectName == null || projectName.length() == 0) {
                            int choice = selProject.open();
                            if (choice == Window.OK) {
                                projectName = selProject.getSelectedProject();
                                // A chosen name is mapped back to its resource through
                                // projectResource; a name not in the map leaves resource null, so
                                // the file is not added later.
                                resource = projectResource.get(projectName);
                                if (resource != null)
                                    project = ((IResource) resource).getProject();
                            } else {
                                // Cancelling the choice ends the whole action, dropping everything
                                // collected so far.
                                return;
                            }
                        }
                        
                	}
                	
                }
                else {
                	// this project has already been setup 
                	// we only need to find the file for that project.
                	String relPath = SolroTor_ServerManager.getRepositoryPath(project.getLocation().toOSString(),project);
                	// Same prefix rule as the search above, but a mismatch is now a recorded
                	// failure because the project has already been fixed.
                	if (relPath == null || relPath.equals(".")) {
                        relPath = "";
                    } else if(!fullFileName.startsWith(relPath)) {
                    	count_fail += 1;
                        checkoutFail += fileName + " was not found in project "+project.getName()+". \n";
                        continue loop; // go to next element
                    }
                    // get the resource 
                	String tmpFileName = fullFileName.substring(relPath.length());
    				// Looks the file up only in the already chosen project.
    				Object tmpResource = project.findMember(tmpFileName);
    			
    				if (tmpResource != null) {
    					resource = tmpResource;
    				} else {
                        // The file is missing from the fixed project, so it is recorded as a
                        // failure and skipped.
                        count_fail += 1;
                        checkoutFail += fileName + " was not found in project "+project.getName()+".\n";
                        continue loop; // go to next element
    				}
                }

            } else {
                // Navigator objects are used as they are; run checks and adapts their type below.
                resource = objs[i];
            }
            if (resource != null) {
                // Objects that are not IFiles are adapted to IResource; folders, projects and
                // objects that cannot be adapted are dropped without any failure message.
                if (!(resource instanceof IFile)) {
                    resource = ((IAdaptable) resource).getAdapter(IResource.class);
                    if (resource == null || !(resource instanceof IFile))
                        continue loop;
                }
                // Linked resources are refused and recorded as failures instead of being checked
                // out.
                boolean isLinked = SolroTor_FileRelated
                        .isFileLinked((IResource) resource);
                if (isLinked) {
                    count_fail += 1;
                    checkoutFail += "\nError checking out linked resource: "
                            + ((IFile) resource).getName();
                } else {
                    // Guards against duplicates, so a file selected twice is checked out only
                    // once.
                    if (!final_list.contains(resource)) {
                        final_list.addElement(resource);
                    }
                }
            }
        }
        // The window is fetched again after the loop; the shell of the part's window is used for
        // the rest of the action.
        IWorkbenchWindow window = workbenchPart.getSite().getWorkbenchWindow();
        // When nothing is left to check out, the collected failure text is shown in an error
        // dialog and checkout is never called.
        if (final_list.size() == 0) {
            ErrorDialog
                    .openError(
                            window.getShell(),
                            "SolroTor file Check-out",
                            "Unable to check-out file(s)",
                            new Status(
                                    IStatus.ERROR,
                                    "com.solrotor.eclipse.ui",
                                    TeamException.UNABLE, checkoutFail, null));
            // Returning here skips the result dialog that checkout would otherwise show.
            return;
        }
        // convert vector to array of IFile[]
        IFile[] files = new IFile[final_list.size()];
        // Copies the vector into the array form that checkout expects.
        for (int i = 0; i < final_list.size(); i++) {
            files[i] = (IFile) final_list.elementAt(i);
        }

        
        // The success count starts at zero for this run; checkout only increments it.
        count_success = 0;

        // Counts every selected object, including ones later skipped or failed, e.g. 3 selected
        // with 1 linked still reports 3.
        result = "Number of files selected: "
                + selection.size() + "\n";

        checkoutSuccess = "";

        // The provider of the first file's project decides the whole action; a project not shared
        // with SolroTor ends it quietly.
        RepositoryProvider provider = RepositoryProvider.getProvider(files[0]
                .getProject());
        if (provider == null) {
            return;
        }
        if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
            return;
        }

        // uiCall is true, so each checked-out file is also refreshed locally.
        checkout(files, currentName, window.getShell(), true);

    }

    // the method for checkout
    public boolean checkout(final IFile[] files, String currentName,
            final Shell shell, boolean uiCall) {

        // Looks up the CR view, if open, and keeps its current selection for the wizard.
        crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
        if(crView != null) {
        	crViewSelection = crView.getViewSite().getSelectionProvider().getSelection();
        }
        // Every failure below, including those thrown from the progress loop, lands in the catch
        // at the end and is shown in the result dialog.
        try {

            // The server name comes from the first file's project and is used for every file in
            // the array.
            String server = files[0].getProject().getPersistentProperty(
                    SolroTor_Constants.SERVER_QUALIFIED_NAME);

            // An unknown server name stops the checkout with an error dialog before any login
            // prompt.
            if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
                ErrorDialog.openError(shell,
                        "Unable to checkout file(s)",
                        null,
                        new Status(IStatus.ERROR,
                                "com.solrotor.eclipse.ui",
                                TeamException.UNABLE,
                                "Server does not exist",
                                null));
                return false;
            }

            // check if user is logged in
            Vector values = SolroTor_CorePlugin.getServerManager()
                    .getServer(server).getServerVector();

            // Builds the login key as user name, "@", then entries 0 and 1 joined by ":"; e.g.
            // user "u" with entries "h" and "9" gives "u@h:9".
            String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
            name += values.get(0) + ":" + values.get(1);
            // An empty currentName, as in a navigator-only selection, is replaced by this key, so
            // the login check below always runs in that case.
            if(currentName.equals("")) {
            	currentName = name;
            }
            // The login check runs only when the CR's server name matches the project's server
            // key; otherwise it is skipped entirely.
            if (name.equals(currentName)) {

                // Not logged in: the user is asked, declining returns false, and the status is
                // checked again after the auth wizard closes, so cancelling the wizard also
                // returns false.
                if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
                    boolean choice = MessageDialog
                            .openQuestion(
                                    shell,
                                    "Login",
                                     "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name + "\nDo you want to log in ?" 
                                    );
                    if (!choice)
                        return false;

                    SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
                            server);
                    WizardDialog
                            dialog = new WizardDialog(shell.getShell(), wizard);

                    dialog.open();
                    if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
                        return false;
                    }
                } 
            }

            // Entries 3 and 4 of the server vector are passed with the login key to fetch the
            // checkout preference that the wizard starts with.
            String proj = (String) values.get(3);
            String gen = (String) values.get(4);

            boolean checkoutCommon = SpectrumSCM_AuthManager.getCheckoutPref(
                    name, proj, gen);

            // CR view files open the wizard on the CR they belong to and the first file's name;
            // navigator files open it on the CR view's selection.
            SolroTor_CheckoutWizard wizard;
            // Check if dialog is being called using view CR Elements
            if (crInstance)
    			wizard = new SolroTor_CheckoutWizard(server,
    				checkoutCommon, selectedCR, files[0].getName());
            else
    			wizard = new SolroTor_CheckoutWizard(server,
    				checkoutCommon,(ISelection)crViewSelection);

    		// if only one file selected for check out, then provide option
            // to open file after check out, unless called during a refactoring
            SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin.getCorePlugin();
            // The open-after-checkout option is offered only for a single file and never during a
            // refactoring call.
            if (files.length == 1 && !corePlugin.isRefactorCall()) {
                wizard.enableOpenFile();
            }
    		WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin
    			.getActiveShell(), wizard);
    		// CR view callers get the smaller page size.
    		if (crInstance)
    			dialog.setPageSize(250, 150);
    		else
    			dialog.setPageSize(250, 300);
    		// Blocks until the wizard closes; its CR, open flag and preference flag are read
    		// afterwards.
    		dialog.open();

    		SolroTor_CR cr = wizard.getCR();
    		// selectedCR now holds the CR picked in the wizard rather than the one taken from the
    		// selection.
    		selectedCR = cr;
    		boolean openFileFlag = wizard.getOpenFlag();
    		int prefFlag = wizard.getPrefFlag();

    		// No CR chosen or a cancelled wizard returns false with no result dialog.
    		if (cr == null) {
                return false;
    		}

            if (wizard.cancel()) {
                return false;
            }

            // Runs the loop forked from the UI thread (first true) and lets the user cancel it
            // (second true).
            IRunnableContext context = new ProgressMonitorDialog(shell);
            
			context.run(true, true, new IRunnableWithProgress()
			{
			    public void run(IProgressMonitor monitor)
				    throws InvocationTargetException
			    {
				    try
				    {
					    // The total work is one unit per file; each file also gets a sub-monitor
					    // of 2 units that is passed to checkoutFile.
					    monitor.beginTask("Checking out files ... please standby",
						    files.length);
					
					    for (int i = 0; i < files.length; i++)
					    {
						    // Cancelling stops at the next file: files already done stay checked
						    // out, the views below are not refreshed, and the result dialog still
						    // lists what succeeded.
						    if (monitor.isCanceled()) { return; }
						    // setting the subTask of the progress bar
						    monitor.subTask("Checking out " + files[i].getProjectRelativePath().toOSString());
						    try
						    {
							    // Checks out one file against the server, the CR name and the
							    // preference flag chosen in the wizard.
							    SolroTor_FileRelated.checkoutFile(server, files[i], cr
								    .getName(), prefFlag,
								    new SubProgressMonitor(monitor, 2));
						    }
						    catch (TeamException te)
						    {
							    // record known failures and go on with the next file
							    String msg = te.getStatus().getMessage();
							    // Five known server messages, matched as substrings, turn into
							    // per-file failures that are recorded so the loop can go on with
							    // the next file.
							    if (msg.indexOf("not found in directory") != -1)
							    {
								    count_fail += 1;
								    checkoutFail += "Could not checkout "
									    + files[i].getProjectRelativePath().toOSString()
									    + "\n";
								    checkoutFail += msg + "\n\n";
								    monitor.worked(1);
								    continue;
							    }
							    else if (msg.indexOf("is writable and cannot be checked out") != -1)
							    {
								    count_fail += 1;
								    checkoutFail += "Could not checkout "
									    + files[i].getProjectRelativePath().toOSString()
									    + "\n";
								    checkoutFail += msg + "\n\n";
								    monitor.worked(1);
								    continue;
							    }
							    else if (msg.indexOf("has multiple concurrent editors") != -1)
							    {
								    count_fail += 1;
								    checkoutFail += "Could not checkout "
									    + files[i].getProjectRelativePath().toOSString()
									    + "\n";
								    checkoutFail += msg + "\n\n";
								    monitor.worked(1);
								    continue;
							    }
							    else if (msg.indexOf("is out for serial edit") != -1)
							    {
								    count_fail += 1;
								    checkoutFail += "Could not checkout "
									    + files[i].getProjectRelativePath().toOSString()
									    + "\n";
								    checkoutFail += msg + "\n\n";
								    monitor.worked(1);
								    continue;
							    }
							    else if (msg.indexOf("Get source file failed") != -1)
							    {
								    count_fail += 1;
								    checkoutFail += "Could not checkout "
									    + files[i].getProjectRelativePath().toOSString()
									    + "\n";
								    checkoutFail += msg + "\n\n";
								    monitor.worked(1);
								    continue;
							    }
							    else
							    {
								    // Any other TeamException stops the loop; the catch below
								    // wraps it, and checkout's outer catch reports it together
								    // with the partial counts.
								    throw te;
							    }
						    }
						
						    // advance the progress monitor
						    monitor.worked(1);
						    // A file counts as a success only when checkoutFile returned without
						    // throwing.
						    count_success += 1;
						    checkoutSuccess = checkoutSuccess
							    + files[i].getProjectRelativePath().toOSString()
							    + "\n";

						    // Stores the checked-out tag in the file's persistent status property.
						    files[i]
							    .setPersistentProperty(
								    SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);

						    // The local refresh runs only for calls from the UI, as run makes with
						    // uiCall true.
						    if (uiCall) {
							    files[i].refreshLocal(IResource.DEPTH_ZERO,null);
						    }

                            // set image
                            final int index = i;
                            // use synchronous thread
                            shell.getDisplay().syncExec(new Runnable() {

                                // The decorator refresh runs on the display thread because this
                                // loop runs forked; syncExec waits for it, and index is a final
                                // copy of i for the anonymous class.
                                public void run() {
                                    SolroTor_Decorator.getDecorator().refresh(files[index]);
                                }});
                        }

    				// update server view and CR View if it exists.
                    SolroTor_ServerView serverView = (SolroTor_ServerView) 
    						SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
                    // Both views are refreshed only after every file has been processed, and only
                    // if they are registered.
                    if (serverView != null) {
                        serverView.refreshTree();
                    }
                    if (crView != null) {
                        crView.refreshTree();
					}

				} catch (Exception e) {
					// Wrapping lets context.run throw an InvocationTargetException, which the
					// outer catch unwraps.
					throw new InvocationTargetException(e);
				} finally {
					// Closes the progress task on both normal and failing paths.
					monitor.done();
				}
			}
		});

            // Builds the summary, e.g. 2 successes and 1 failure give the selected count, "Number
            // of files checked out: 2", the two paths, then the failure text.
            if (count_success > 0) {
                result += "Number of files checked out: "
                        + count_success + "\n\n";
                result += "The following files were checked out successfully: \n"
                        + checkoutSuccess + "\n";
            }
            if (count_fail > 0) {
                result += "\n" + checkoutFail;
            }

            // display the failures and successes of selected files
            SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell,
                    "Result",
                    "SolroTor Checkout Files ", result);
            rdialog.open();

            // The texts are cleared after display; run rebuilds checkoutFail, checkoutSuccess and
            // result before the next checkout.
            checkoutFail = null;
            checkoutSuccess = null;
            result = null;
            
            // Opens the first file in its default editor, falling back to the default text editor
            // id when no editor is registered for its name.
            if (openFileFlag) {
            	IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
            	IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
                IEditorRegistry registry = wbench.getEditorRegistry();
                IEditorDescriptor desc = registry.getDefaultEditor(files[0].getName());
                String editorid = null;
                if (desc == null) {
                    editorid = "org.eclipse.ui.DefaultTextEditor";
                } else {
                    editorid = desc.getId();
                }
                page.openEditor(new FileEditorInput(files[0]), editorid);
            }

        } catch (Throwable e) {

            // Failures from the progress loop arrive wrapped, so the cause is unwrapped before its
            // message is read.
            if (e instanceof InvocationTargetException)
                e = ((InvocationTargetException) e).getTargetException();

            String error = "Unable to check out file(s) ...\n";

            // Status-based exceptions give their status message; any other throwable gives
            // getMessage.
            if (e instanceof CoreException)
                error += ((CoreException) e).getStatus().getMessage();
            else if (e instanceof TeamException)
                error += ((TeamException) e).getStatus().getMessage();
            else
                error += e.getMessage();

            // Even after an error, the files already checked out and any recorded failures are
            // added to the message.
            if (count_success > 0) {
                error += "\n\nNumber of files checked out: "
                        + count_success + "\n\n";
                error += "The following files were checked out successfully: \n"
                        + checkoutSuccess + "\n";
            }
            if (count_fail > 0) {
                error += "\n\n" + checkoutFail;
            }

            // display the failures and successes of selected files
            SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell,
                    "Result",
                    "SolroTor Checkout Files ", error);
            rdialog.open();

            // nullify all variables
            checkoutFail = null;
            checkoutSuccess = null;
            result = null;
            // Any error returns false after the dialog, including one raised after some files were
            // already checked out.
            return false;
        }
        // true means the loop finished and the dialog was shown; single files may still have
        // failed.
        return true;
    }

}

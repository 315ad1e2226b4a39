/*
 * Unlocks workspace files through the SolroTor repository provider and reports the outcome in a
 * result dialog. The files come either from the current selection or from a single file passed to
 * setFile. Selected CR files from the CR view are first mapped back to a checked-out file in a
 * local project. run then checks the provider, the server and the login, and unlocks each file
 * inside a cancellable progress dialog. It applies the server's unlock preference to each file and
 * gathers the outcome in the unlockSuccess and unlockFail strings. setActivePart or init must be
 * called before run, because run takes its shell from the stored part.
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
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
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
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_UnlockAction implements IObjectActionDelegate, IViewActionDelegate {

	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	private IAction action;
	/**
	 * Workspace root captured when the action is created; run scans its projects to find local
	 * copies of CR files.
	 */
	private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace().getRoot();
	/**
	 * Remembers a "Yes To All" or "No To All" answer to the save prompt for the rest of one unlock
	 * pass; both flags are reset at the start of each progress run.
	 */
	private boolean yes_to_all = false;
	private boolean no_to_all = false;
	/**
	 * Preference read per server from the auth manager; "LEAVE", "RESET" and "REMOVE" are handled
	 * specially, and any other value makes the file read-only.
	 */
	private String unlockPref;
	/**
	 * Newline-separated failure messages; set to "" near the start of run, shown in the result
	 * dialog, then set to null.
	 */
	private String unlockFail;
	private String unlockSuccess;
	/**
	 * When non-null, run unlocks only this file and ignores the selection; run never clears it, so
	 * later runs keep using it.
	 */
	private IFile cFile = null;
	
	/**
	 * Constructor
	 *  
	 */
	public SolroTor_UnlockAction() {
		super();
		cFile = null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart part) {
		
		this.wbenchpart=part;

	}
	public void init(IViewPart view){
		// Passes the stored action field, which may still be null here; setActivePart only keeps
		// the part.
		setActivePart(action,view);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection  selection) {
		
		this.action=action;
		// A non-structured selection leaves the previous selection and enabled state untouched,
		// though the action reference is still updated.
		if (!(selection instanceof IStructuredSelection)) return;
		this.selection = (IStructuredSelection)selection;
		// For example, three selected items enable the action labelled "Unlock Files ...", one
		// item gives "Unlock File ...", and an empty selection disables it.
		if((this.selection.size()>0) && (action!=null)) {
			action.setEnabled(true);
			if(this.selection.size()>1) action.setText("Unlock Files ...");
			else action.setText("Unlock File ...");
		}
		else {
			if (action!=null) action.setEnabled(false);
		}
	}
	
	public void setFile(IFile file) {
		cFile = file;
	}
	
	public void run(IAction action) {
		// Nothing to unlock when neither a selection nor a file from setFile is present.
		if (selection.isEmpty() && cFile==null) return;
		IFile files[];
		String currentName = "";
		
		// This window's shell is the parent of every dialog below, including those opened from the
		// worker thread through syncExec.
		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
		
		if ( cFile==null) {
			Object objs[] = selection.toArray();
			if ((objs == null) || (objs.length == 0)) return;
			// Collects distinct IFile targets; the contains check stops a file selected twice from
			// being unlocked twice.
			Vector final_list = new Vector();
			Object resource = null;
			SolroTor_CR parentCR = null;
			unlockFail = "";
			
			// Set only when the user picks a project from the selection dialog; later CR files in
			// the same run are then looked up in that project alone.
			IProject project = null;
			// check that all files checked for lock are under the same CR
			for (int i=0;i<objs.length;i++) {
				Vector currentServer = null;
				
				if(objs[i] instanceof SolroTor_CRFile) {				
					resource = null;
					if(parentCR==null) {
						// the first CR file fixes the CR of the others
						parentCR = ((SolroTor_CRFile)objs[i]).getParent();
					}
					else {
						// Selecting CR files from two different CRs aborts the whole run before
						// anything is unlocked.
						if (!parentCR.equals(((SolroTor_CRFile)objs[i]).getParent())) {
							ErrorDialog.openError(
							window.getShell(),
							"Unable to check-in file",
							null,
							new Status(
							IStatus.ERROR,
							"com.solrotor.eclipse.ui",
							TeamException.UNABLE,
							"Please Select Files Under the Same CR or Try Checking-In Multiple Files from the Navigator",
							null));
							return;
						}
					}

					String fileName = ((SolroTor_CRFile)objs[i]).getName();
					// CR files that are not out for edit are reported and skipped.
					if(((SolroTor_CRFile)objs[i]).isOutForEdit()) {
						// file has been loaded onto a local filesystem and is in "out for edit"
						
						IProject[] projects;				
						Vector validProjects = new Vector();
						HashMap projectResource = new HashMap();
						IResource tmpResource;
						String status;
						
						String fullFileName = ((SolroTor_CRFile)objs[i]).getPath();
						// Builds the repository path of the file, for example path "src/app" plus
						// name "Main.java" gives "src/app/Main.java".
						fullFileName = fullFileName + "/" + ((SolroTor_CRFile)objs[i]).getName(); 
						currentServer = (((SolroTor_CRFile)objs[i]).getParent()).getServer();
						// Kept so that the login check after the scan compares this server with
						// the server of the first target's project.
						currentName = SolroTor_ServerManager.buildShortName(currentServer);					
						String serverName = SolroTor_ServerManager.buildName(currentServer);															
						boolean found = false;					
						if(project==null) {
							projects = workSpace.getProjects();
							for (int j=0;j<projects.length;j++) {								
								RepositoryProvider provider = RepositoryProvider.getProvider(projects[j]);
								// Only projects shared with the SolroTor provider are
								// considered.
								if ((provider==null) || (!provider.getID().equals(SolroTor_RepositoryProvider.ID))) continue;								
								try {
									// A project without this property makes the equals call throw,
									// and the catch below silently skips that project.
									String localServer = projects[j].getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
									if(localServer.equals(serverName)) {
										
										// found a project related to the same server
										// needs to check if path matches
										String relPath = SolroTor_ServerManager.getRepositoryPath(projects[j].getLocation().toOSString(), projects[j]);
										if(relPath==null || relPath.equals(".")) relPath = "";
										else if(!fullFileName.startsWith(relPath)) continue;
										
										// Strips the project's repository prefix so the rest can
										// be looked up inside the project.
										String tmpFileName = fullFileName.substring(relPath.length());
										if(projects[j].isOpen() ) {
											tmpResource = provider.getProject().findMember(tmpFileName);
											if(tmpResource!=null) {											
												// found records that a copy exists even if it isn't
												// checked out, which picks the failure message when
												// no project qualifies.
												found = true;
												status = ((IFile)tmpResource).getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
												if(status!=null && status.equals(SolroTor_Constants.CHECKED_OUT_TAG)) {
													// Checked-out copies are kept by project name so the
													// user's choice from the dialog can be mapped back
													// to the file.
													projectResource.put(projects[j].getName(),tmpResource);
													validProjects.add(projects[j].getName());
												}
											}
										} 
									} 
								} catch (Exception e) {}										
							}
							// No checked-out copy means the file is reported and skipped, one copy
							// is used directly, and several copies make the user choose a project.
							if(validProjects.size()==0) {
								if(found) {
									unlockFail += fileName + " is not out for edit in any of your local projects.\n";
								}
								else {
									unlockFail += fileName + " was not found in any of your local projects.\n";
								}
								continue;
							}
							else if(validProjects.size()==1) {
								resource = projectResource.get(validProjects.get(0));
							}
							else {
								String message = "The selected file: "+fileName+" was found in more than one project.\n";
								message += "Select the project where the file was checked-out to.";
								SolroTor_SelectProjectDialog selProject = new SolroTor_SelectProjectDialog(window.getShell(),validProjects,message);
								String projectName = null;
								int choice;
								// The dialog reopens until a non-empty project name is chosen;
								// cancelling returns from run with nothing unlocked and no result
								// dialog.
								while(projectName==null || projectName.length()==0) {
									choice = selProject.open();
									if(choice != Window.OK) return;
									projectName = selProject.getSelectedProject();
									resource = projectResource.get(projectName);
									// Fixing project here sends every later CR file of this run
									// through the project-already-selected branch.
									if(resource!=null) project = ((IResource)resource).getProject();
								}	
							}						
						}
						else {
							// project already selected
							// check that file is out for edit in the selected project
							String relPath = SolroTor_ServerManager.getRepositoryPath(project.getLocation().toOSString(), project);
							if(relPath==null || relPath.equals(".")) relPath = "";
							else if(!fullFileName.startsWith(relPath)) {
									unlockFail += fileName+" was not found in project "+project.getName()+".\n";
									continue;								
							}
							String tmpFileName = fullFileName.substring(relPath.length());
							tmpResource = project.findMember(tmpFileName);
							if(tmpResource!=null) {
								try {
									status = ((IFile)tmpResource).getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
									if(status!=null && status.equals(SolroTor_Constants.CHECKED_OUT_TAG)) {
										resource = tmpResource;
									}
									else {
										// resource stays null, having been reset at the top of the
										// loop, so the null check below skips this file.
										unlockFail += fileName+" is not out for edit in project "+project.getName()+".\n";
									}
								} catch (Exception e) {
									unlockFail += "Unable to determine edit status of "+fileName+"\n";
									continue;
								}
							}
							else unlockFail += fileName+" was not found in project "+project.getName()+".\n";
						}
					}
					else {
						unlockFail += fileName+" is not out for edit.\n";
						continue;
					}
				}			
				else {
					// Items that aren't CR files, such as navigator resources, are used directly
					// and adapted to a resource below.
					resource = objs[i];
				}
				if (resource == null) continue;
				// Adapts the item to an IResource; items that don't adapt, or adapt to a folder or
				// project, are skipped without a message.
				if (!(resource instanceof IFile))   {
					resource = ((IAdaptable)resource).getAdapter(IResource.class);
					if (resource == null) continue;
					if (!(resource instanceof IFile)) continue;
				}
				// Linked resources are never unlocked; they are only reported in unlockFail.
				boolean isLinked = SolroTor_FileRelated.isFileLinked((IResource)resource);
				if(isLinked) {
					unlockFail += "\nError unlocking linked resource: "+((IFile)resource).getName();
				}
				else if (!final_list.contains(resource))
					final_list.addElement(resource);						
			}
			// When every selected item was rejected, the gathered failure messages are shown and
			// run stops.
			if (final_list.size()==0) {
				ErrorDialog.openError(
						window.getShell(),
						"SolroTor file Unlock",
						"Unable to unlock file(s)",
						new Status(
							IStatus.ERROR,
							"com.solrotor.eclipse.ui",
							TeamException.UNABLE,
							unlockFail,
							null));	
				return;
			}
			// copy the Vector to an array
			files = new IFile[final_list.size()];
			for (int i=0;i<final_list.size();i++) files[i] = (IFile)final_list.elementAt(i);	
		}
		else
		{
			// file passed in through setFile
			// On the setFile path unlockFail starts empty, so later appends have a string to add
			// to.
			unlockFail = "";
			// A linked file passed through setFile stops the run before any server contact.
			if(SolroTor_FileRelated.isFileLinked(cFile)) {
				ErrorDialog.openError(
								window.getShell(),
								"Unable to unlock linked resources",
								null,
								new Status(
								IStatus.ERROR,
								"com.solrotor.eclipse.ui",
								TeamException.UNABLE,
								"Linked resources selected"+unlockFail,
								null));
				return;
			}
			files = new IFile[1];
			files[0] = cFile;
		}
		// Reset here because both the normal and the exception result paths append to it and test
		// its length.
		unlockSuccess = "";
		

		// The first file's project decides the provider and, below, the server for all files;
		// files from other projects are still sent to that server.
		RepositoryProvider provider = RepositoryProvider.getProvider(files[0].getProject());
		if (provider==null) return;
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;
		
		try {
			String server =
				files[0].getProject().getPersistentProperty(
					SolroTor_Constants.SERVER_QUALIFIED_NAME);
			// Stops with an error if the project's server name is not known to the server manager.
			if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
				ErrorDialog.openError(
					window.getShell(),
					"Unable to unlock file(s)",
					null,
					new Status(
						IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						TeamException.UNABLE,
						"Server does not exist",
						null));
				return;
			}
			Vector values =	SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			// Builds the login key as user name, "@", element 0, ":" and element 1; for example
			// "dev", "a" and "b" give "dev@a:b".
			String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+"@";
			name += values.get(0)+":"+values.get(1);
			// With no CR files, as on the setFile path, currentName is still empty, so the login
			// check always applies to this server.
			if(currentName.equals("")) currentName = name;
			// When the names match and the user isn't logged in, run asks to log in; declining, or
			// a wizard that doesn't log in, ends run silently.
			if (name.equals(currentName) && SpectrumSCM_AuthManager.getLoginStatus(name) == false) {
				boolean choice = MessageDialog.openQuestion(window.getShell(),"Login","User "+values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" is not currently logged in to: "+name+"\nDo you want to log in ?");
				if(choice == true){
					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
					WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
					dialog.open();
				}
				else{
					return;
				}
				// Login status is checked again because the wizard may have been cancelled or may
				// have failed.
				if(SpectrumSCM_AuthManager.getLoginStatus(name) == true){	
					//This file is out for edit,we need to know what to do when it is unlocked
					unlockPref = SpectrumSCM_AuthManager.getUnlockPref(name);
				}
				else{
					return;
				}
			} else {
				//This file is out for edit,we need to know what to do when it is unlocked
				unlockPref = SpectrumSCM_AuthManager.getUnlockPref(name);
			}
			
			// The runnable is forked, so it runs off the UI thread and can be cancelled; all UI
			// work inside it goes through syncExec.
			IRunnableContext context = new ProgressMonitorDialog(window.getShell());
			context.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {							
						yes_to_all = false;
						no_to_all = false;
						monitor.beginTask("Unlocking files ... please standby ...", files.length);
						// Cancelling stops before the next file; files already unlocked stay
						// unlocked.
						for (int i=0;(i<files.length) && !monitor.isCanceled(); i++) {
							final IFile file = files[i];
							monitor.subTask("Unlocking " + file.getProjectRelativePath().toOSString() +" ... ");
							// syncExec blocks the worker until the save question is answered, so
							// the file is saved before the server unlock reads it.
							window.getShell().getDisplay().syncExec(new Runnable() {
								public void run() {									
									IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
									if (editor!=null) {
										int index = -1;
										// The buttons map to index 0 Yes, 1 No, 2 Yes To All and 3
										// No To All; after either "to all" answer no dialog opens
										// and index stays -1, so only yes_to_all causes a save.
										if (!yes_to_all && !no_to_all) {
											String[] options = new String[] {"Yes","No","Yes To All","No To All"};
											MessageDialog md = new MessageDialog(
											window.getShell(),
											"Save File",
											null,
											"'"+file.getName()+"' has been modified. Save changes ?",
											MessageDialog.QUESTION,
											options,
											0);
											index = md.open();
										}
										if (index == 2) yes_to_all=true;
										if (index == 3) no_to_all=true;
										if (index==0 || yes_to_all) {
											editor.doSave(new NullProgressMonitor());
										}
									}
								}
							});
							try {
								// Each file gets one tick of the task started with files.length
								// units.
								SolroTor_FileRelated.unlockFile(
										server,
										file,
										new SubProgressMonitor(monitor,1));
								file.setPersistentProperty(
										SolroTor_Constants.STATUS_QUALIFIED_NAME,
										null);
								if (!unlockPref.equals("LEAVE")) {
									if(unlockPref.equals("RESET")) {										
										// Set file read only
										SolroTor_FileStorage.setReadOnly(file, true);
										// RESET makes the file read-only and then replaces its
										// content with the server copy.
										SolroTor_FileRelated.replacewithFile(server, file, null, null);
									}
									else if (unlockPref.equals("REMOVE")) {
										// REMOVE deletes the file with force and history kept; the
										// existence check below then skips the local update.
										file.delete(true,true,null);
									}
									else {
										// default behavior: leave the file read only
										SolroTor_FileStorage.setReadOnly(file, true);
									}
								}
								// Records the project-relative path for the result dialog.
								unlockSuccess += "\n"+file.getProjectRelativePath().toString();
							} catch (TeamException te) {
								String msg = te.getStatus().getMessage();
								// An "UnlockError" is recorded and the file skipped, except when
								// the message says the file is not out for edit; then it falls
								// through to the local status reset below.
								if(msg.startsWith("UnlockError")) {
									unlockFail += "\nError unlocking "+file.getProjectRelativePath().toString()+"\n"+msg+"\n";
									monitor.worked(1);
									if(msg.indexOf("is not out for edit") == -1) {								
										continue;
									}
								} else if(msg.startsWith("Error locating file ")){
									// offer to unlock the file locally
									final String localMsg1 = file.getProjectRelativePath().toString()+" not found on the server.";
									final String localMsg2 = "Unlock message: "+msg;
									window.getShell().getDisplay().syncExec(new Runnable() {											
										public void run() {
											boolean confirm = MessageDialog.openQuestion(window.getShell(), "Unlock issue", localMsg1+"\n"+localMsg2+"\n"+"Do you want to unlock the file locally ? "); 
											if(confirm) {
												CoreException ce = null;
												try {
													file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
													SolroTor_FileStorage.setReadOnly(file, true);													
													file.refreshLocal(IResource.DEPTH_ZERO, null);
													SolroTor_Decorator.getDecorator().refresh(file);
												} catch (CoreException e) {
													ce = e;													
												}
												if(ce!=null) {
													unlockFail += "\n"+localMsg1+". Local unlock failed, exception: "+ce.getMessage();
												} else {
													unlockSuccess += "\n"+localMsg1+". Unlocked locally.";
												}
											}
											else {
												unlockFail += "\n"+localMsg1+"\n"+localMsg2+"\n";
											}
										}
									});
									monitor.worked(1);
									continue;
								}								
								else {
									// Any other TeamException is rethrown, caught below, wrapped,
									// and ends the whole unlock pass.
									throw te;
								}
							}
							// A file removed per the REMOVE preference has nothing left to update.
							if (!file.exists()) continue;
							// Every unlocked file that still exists ends with its status cleared
							// and made read-only, whatever the preference.
							file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
							SolroTor_FileStorage.setReadOnly(file, true);
							// Refreshes only the file itself so the workspace sees the changed
							// attributes.
							file.refreshLocal(IResource.DEPTH_ZERO, null);
							monitor.worked(1);									
							window.getShell().getDisplay().syncExec(new Runnable() {
								public void run() {
									// Decorator refresh runs on the UI thread so the file's label
									// reflects the unlocked state.
									SolroTor_Decorator.getDecorator().refresh(file);
								}
							});								
						}
						// refresh server and CR trees
						SolroTor_ServerView serverView = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
						if(serverView!=null) {
							serverView.refreshTree();
						}
						SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
						if(crView!=null) {
							crView.refreshTree();
						}
					} catch (Exception te) {
						// Wrapping lets ProgressMonitorDialog.run rethrow the error to the outer
						// catch, which unwraps it.
						throw new InvocationTargetException(te);
					} finally {
						monitor.done();
					}
				}
			});

			// For example, three files with two unlocked give "Number of files selected: 3", a
			// blank line, the two paths, then the failure messages.
			String result = "Number of files selected: " + files.length + "\n\n";
			
			if (unlockSuccess.length()!=0) {
				result += "The following files were successfully unlocked: ";
				result += unlockSuccess+"\n";
			}
			if (unlockFail.length()!=0) {
				result += unlockFail;
			}
			
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Unlock Files ",result);
			rdialog.open();
			
			// The accumulators are cleared after reporting, and the next run resets them before
			// use.
			unlockFail = null;
			unlockSuccess = null;

		} catch (Throwable t) {

			String result = " ";
			
			if (files.length!=0) result = "Number of files selected: " + files.length + "\n\n";
			if (unlockSuccess.length()!=0) {
				result += "The following files were successfully unlocked: ";
				result += unlockSuccess+"\n\n";
			}
			if (unlockFail.length()!=0) {
				result += unlockFail;
			}
			
			String error = "Unable to unlock files \n";
			Throwable e;
			// Errors from the worker arrive wrapped in InvocationTargetException, so the target is
			// unwrapped to get its real message.
			if (t instanceof InvocationTargetException)
				e = ((InvocationTargetException) t).getTargetException();
			else
				e = t;

			if (e instanceof CoreException)
				error += ((CoreException) e).getStatus().getMessage();
			else if (e instanceof TeamException)
				error += ((TeamException) e).getStatus().getMessage();
			else if (e instanceof OperationCanceledException)
				error += "Operation canceled by user";
			else
				error += e.getMessage();
			// The error message is placed above the per-file summary.
			result = error + "\n\n" + result;
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Unlock Files ",result);
			rdialog.open();
			
			unlockFail = null;
			unlockSuccess = null;
		}
		
	}

}

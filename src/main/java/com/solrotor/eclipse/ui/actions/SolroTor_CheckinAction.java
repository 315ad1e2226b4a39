/*
 * Checks SolroTor files in from two kinds of selection. Navigator resources are used as they are.
 * CR file entries are matched to a workspace file: the code looks in SolroTor projects on the same
 * server for a file whose status property is the checked-out tag. checkin then confirms that the
 * server exists and that the user is logged in. A background loop saves dirty editors, checks in
 * each file and sorts the outcomes by message prefix. The worker thread and the UI thread share
 * the result strings, the save-all flags and cCompareAction through syncExec. selectionChanged and
 * setActivePart must run before run, which reads both fields.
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
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/**
 * Check-in action for the navigator and for SolroTor views. It turns the current selection into
 * a list of workspace files, checks them in on a background thread under a progress dialog, and
 * then shows one result dialog. The result text builds up in the checkin* string fields across the
 * run.
 */
public class SolroTor_CheckinAction implements IObjectActionDelegate, IViewActionDelegate
{
	/**
	 * Set by setActivePart; supplies the workbench window for shells and is handed to each
	 * follow-up action opened during a concurrent check-in.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Last structured selection delivered; run dereferences it, so a selection must have arrived
	 * first. It is also passed on to the merge-related actions.
	 */
	private IStructuredSelection selection;
	private IAction action;
	private IWorkspaceRoot workSpace = SolroTor_UIPlugin.getWorkspace().getRoot();	

	/**
	 * Reset at the start of each background run; once one is set, later dirty files in the same
	 * run get no save prompt.
	 */
	private boolean yes_to_all = false;
	private boolean no_to_all = false;
	/**
	 * checkin sets all four to null after showing the results; run resets each one before its next
	 * use.
	 */
	private String checkinSuccess = "";
	private String checkinFail = "";
	private String checkinNoDiffs = "";
	private String checkinConcurr = "";
	/**
	 * Counts selected entries, not files checked in, so a selection with folders or rejected CR
	 * files still reports its full size in the result header.
	 */
	private int numberSelectedFiles = 0;
	/**
	 * Assigned on the UI thread inside syncExec and read back on the worker thread after syncExec
	 * returns, which is why it is a field rather than a local.
	 */
	private SolroTor_CompareWithHeadAction cCompareAction;

	@Override
	public void setActivePart(IAction action,IWorkbenchPart targetPart)
	{
		// The action argument is ignored; only the part is kept.
		wbenchpart = targetPart;
	}

	public void init(IViewPart view)
	{
		// Passes this.action, which stays null until selectionChanged has been called.
		setActivePart(action, view);
	}

	public void selectionChanged(IAction action,ISelection selection)
	{
		this.action = action;
		// A selection that is not structured leaves the previous selection and enablement
		// untouched.
		if(selection instanceof IStructuredSelection)
		{
			this.selection = (IStructuredSelection)selection;
			if(this.selection.size() > 0 && action != null)
			{
				action.setEnabled(true);
				if(this.selection.size() > 1)
					action.setText("Check In Files ...");
				else
					action.setText("Check In File ...");
			}
			else
			if(action != null)
				action.setEnabled(false);
		}
	}

	@Override
	public void run(IAction action)
	{
		if(selection.isEmpty())
			return;
		// Each entry is either a SolroTor_CRFile, resolved through the workspace below, or an
		// object that adapts to IResource.
		Object[] objs = selection.toArray();
		if(objs == null || objs.length == 0)
			return;
		// Distinct IFile resources to check in; uses raw Vector, so entries are cast back to IFile
		// later.
		Vector final_list = new Vector();
		Object resource = null;
		SolroTor_CR parentCR = null;
		Vector validProjects;
		IWorkbenchWindow window;
		SolroTor_SelectProjectDialog selProject;
		String message;
		Vector currentServer;
		String serverName;
		String tmpFileName;
		// Short server name of the last CR file handled; stays empty for navigator-only
		// selections, which makes checkin skip its user comparison.
		String currentName =  "";
		// Reset here because the selection loop already records rejections in it before checkin
		// runs.
		checkinFail = "";
		IProject project = null;

		this.numberSelectedFiles = objs.length;
		for(int i = 0;i < numberSelectedFiles;i++)
		{
			// Cleared per entry so a rejected CR file cannot carry the previous entry's resource
			// forward.
			resource = null;
			if(objs[i] instanceof SolroTor_CRFile)
			{
				window = wbenchpart.getSite().getWorkbenchWindow();
				// Every CR file in one selection must belong to the CR of the first selected
				// CR file. A mismatch aborts the whole action before anything is checked in.
				if(parentCR == null)
					parentCR = ((SolroTor_CRFile)objs[i]).getParent();
				else
				if(!parentCR.equals(((SolroTor_CRFile)objs[i]).getParent()))
				{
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
				String fileName = ((SolroTor_CRFile)objs[i]).getName();
				// Files not out for edit on the CR side are rejected without touching the
				// workspace.
				if(!((SolroTor_CRFile)objs[i]).isOutForEdit())
				{
					checkinFail += fileName + " is not out for edit.\n";
					continue;
				}
				validProjects = new Vector();
				HashMap projectResource = new HashMap();
				// Repository-side path; a project's repository path is stripped from its front to
				// get a project-relative member path.
				String fullFileName = ((SolroTor_CRFile)objs[i]).getPath() + "/" + ((SolroTor_CRFile)objs[i]).getName();
				currentServer = ((SolroTor_CRFile)objs[i]).getParent().getServer();
				currentName = SolroTor_ServerManager.buildShortName(currentServer);
				serverName = SolroTor_ServerManager.buildName(currentServer);
				// The first CR file searches every SolroTor project on the same server. Once a
				// project has been picked from the multi-project dialog, it stays set, and later
				// CR files are looked up only in that project (the else branch).
				if(project == null)
				{
					IProject [] projects = workSpace.getProjects();
					RepositoryProvider provider;
					boolean found = false;
					for(int j = 0;j < projects.length;j++)
					{
						// Projects with no team provider, or another provider, are skipped.
						provider = RepositoryProvider.getProvider(projects[j]);
						if(provider == null)
							continue;
						if(provider.getID().equals(SolroTor_RepositoryProvider.ID))
						{
							try
							{
								// A missing server property gives null here; the resulting
								// exception is swallowed by the empty catch, and that project is
								// skipped.
								String localServer = projects[j].getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
								if(localServer.equals(serverName))					 	
								{
									// Project on the same server ... strip its repository path from the file name
									String relPath = SolroTor_ServerManager.getRepositoryPath(projects[j].getLocation().toOSString(),projects[j]);
									// A null or "." repository path means the project root is the
									// repository root, so the full path is used as is. Example:
									// relPath "/a/b" and fullFileName "/a/b/x.java" give member
									// path "/x.java".
									if(relPath == null || relPath.equals("."))
										relPath = "";
									else
									if(!fullFileName.startsWith(relPath))
										continue;
									tmpFileName = fullFileName.substring(relPath.length());
									if(projects[j].isOpen())
									{
										// The provider was obtained from projects[j], so this
										// searches the same project.
										Object tmpResource = provider.getProject().findMember(tmpFileName);
										if(tmpResource == null)
											continue;
										// Set when the file exists even if it is not checked out,
										// so the two failure messages below can be told apart.
										found = true;
										// A member that is not an IFile fails the cast; the catch
										// swallows it and the project is skipped.
										String status = ((IFile)tmpResource).getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
										if(status != null && status.equals(SolroTor_Constants.CHECKED_OUT_TAG)) 
										{
											projectResource.put(projects[j].getName(),tmpResource);
											validProjects.add(projects[j].getName());
										}
									}
								}
							}
							catch(Exception e)
							{}
						}
					}
					// Zero matches rejects the file. One match is used directly but leaves project
					// unset, so the next CR file searches all projects again.
					if(validProjects.size() == 0)
					{
						if(found)
							checkinFail += fileName + " is not out for edit in any of your local projects.\n";
						else
							checkinFail += fileName + " was not found in any of your local projects.\n";
						continue;
					}
					else if(validProjects.size() == 1)
						resource = projectResource.get(validProjects.get(0));
					else
					{
						message = 	"The selected file: " + fileName + " was found in more than one project.\n" +
									"Select the project where the file was checked-out to.";
						selProject = new SolroTor_SelectProjectDialog(window.getShell(),validProjects,message);
						int choice;
						String projectName = null;
						// The dialog reopens until a non-empty name comes back. Cancel returns
						// from run and drops every file collected so far.
						while(projectName == null || projectName.length() == 0)
						{
							choice = selProject.open();
							if(choice != Window.OK)
								return;
							projectName = selProject.getSelectedProject();
							resource = projectResource.get(projectName);
							// Only this path fixes project, which narrows the lookups for the
							// remaining CR files.
							if(resource != null)
								project = ((IResource)resource).getProject();
						}
					}
				}
				else
				{
					// Same path stripping as above, applied only to the project chosen earlier.
					String relPath = SolroTor_ServerManager.getRepositoryPath(project.getLocation().toOSString(),project);
					if(relPath == null || relPath.equals("."))
						relPath = "";
					else
					if(!fullFileName.startsWith(relPath))
					{
						checkinFail += fileName + " was not found in project " + project.getName() + ".\n";
						continue;
					}
					tmpFileName = fullFileName.substring(relPath.length());
					Object tmpResource = project.findMember(tmpFileName);
					if(tmpResource != null)
					{
						try
						{
							String status = ((IFile)tmpResource).getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME);
							// Found but not carrying the checked-out tag in this project: rejected
							// with a project-specific message.
							if(status == null || !status.equals(SolroTor_Constants.CHECKED_OUT_TAG))
							{
								checkinFail += fileName + " is not out for edit in project " + project.getName() + ".\n";
								continue;
							}
							resource = tmpResource;
						} catch (Exception e)
						{
							checkinFail += "Unable to determine edit status of " + fileName + "\n";
							continue;
						}
					}
					else
							checkinFail += fileName + " was not found in project " + project.getName() + ".\n";
				}
			}
			else
				resource = objs[i];
			if(resource == null)
				continue;
			if(!(resource instanceof IFile))
			{
				// Entries that do not adapt to an IFile, such as folders and projects, are skipped
				// silently with no failure message.
				resource = ((IAdaptable)resource).getAdapter(IResource.class);
				if(resource == null || !(resource instanceof IFile))
					continue;
			}
			// Linked resources are refused and listed among the failures.
			boolean isLinked = SolroTor_FileRelated.isFileLinked((IResource)resource);
			if(isLinked)
				checkinFail += "\nError checking in linked resource: " + ((IFile)resource).getName();
			else
			if(!final_list.contains(resource))
				final_list.addElement(resource);
		}

		// Re-read here because window is only set inside the CR file branch.
		window = wbenchpart.getSite().getWorkbenchWindow();
		// Nothing usable was found; the accumulated rejection reasons become the error text and
		// checkin is never called.
		if(final_list.size() == 0)
		{
			ErrorDialog.openError(
					window.getShell(),
					"SolroTor file check-in",
					"Unable to check-in file(s)",
					new Status(
							IStatus.ERROR,
							"com.solrotor.eclipse.ui",
							TeamException.UNABLE,
							checkinFail,
							null
					));
			return;
		}
		// Copied into a final array so the anonymous runnable in checkin can read it.
		final IFile[] files = new IFile[final_list.size()];
		for(int i = 0;i < final_list.size();i++)
			files[i] = (IFile)final_list.elementAt(i);

		checkinSuccess = "";
		checkinNoDiffs = "";
		checkinConcurr = "";
		// Only the first file's project is checked for the SolroTor provider, and the server is
		// taken from it as well.
		RepositoryProvider provider = RepositoryProvider.getProvider(files[0].getProject());
		if(provider == null)
			return;
		if(!provider.getID().equals(SolroTor_RepositoryProvider.ID))
			return;

		// uiCall true makes each checked-in file refresh locally after its status changes.
		checkin(files,currentName,window.getShell(),true);
	}

	/**
	 * Public entry point, also reachable without run; all files are checked in against the server
	 * of the first file's project. uiCall only controls whether each file is refreshed locally
	 * after check-in.
	 */
	public void checkin(final IFile []files,String currentName,final Shell shell,final boolean uiCall)
	{
		try
		{
			String server = files[0].getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			// An unknown server name stops the call before any login prompt or progress dialog.
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
			{
				ErrorDialog.openError(
									shell,
									"Unable to checkin file",
									null,
									new Status(
											IStatus.ERROR,
											"com.solrotor.eclipse.ui",
											TeamException.UNABLE,
											"Server does not exist",
											null));
				return;
			}
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			// Builds "user@v0:v1" from the server vector's user entry and elements 0 and 1; with
			// user "u", v0 "s" and v1 "t" it gives "u@s:t".
			String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			name += values.get(0) + ":";
			name += values.get(1);
			// With no name from run, currentName becomes name, so the login check below always
			// runs. A differing currentName skips it.
			if(currentName.equals(""))
				currentName = name;
			if(name.equals(currentName))
			{
				if(!SpectrumSCM_AuthManager.getLoginStatus(name))
				{
					boolean choice = MessageDialog.openQuestion(shell,"Login",
							"User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name +"\nDo you want to log in ?");
					if(!choice)
						return;
					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
					WizardDialog dialog = new WizardDialog(shell,wizard);
					dialog.open();
					// Login is rechecked after the wizard closes; still logged out ends the call
					// silently.
					if(!SpectrumSCM_AuthManager.getLoginStatus(name))
						return;
				}
			}
			// Runs forked and cancelable; the worker thread reaches the UI only through syncExec,
			// and run returns only after the worker finishes.
			IRunnableContext context = new ProgressMonitorDialog(shell);

			context.run(true,true,new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					try
					{
						yes_to_all = false;
						no_to_all = false;
						// Three units per file: two go to checkinFile's sub-monitor and one is
						// added only after a file is marked checked in.
						monitor.beginTask("Checking in files ... please standby ...",files.length * 3);
						// Cancellation is checked before each file; files left unprocessed get no
						// line in the result.
						for(int i = 0; i < files.length && !monitor.isCanceled(); i++)
						{
							IFile file = files[i];
							monitor.subTask("Checking in " + file.getProjectRelativePath().toOSString() + " ... ");
							// syncExec blocks the worker until the save prompt is answered, so the
							// check-in reads the saved contents.
							shell.getDisplay().syncExec(new Runnable()
							{
								public void run()
								{
									IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
									if(editor != null)
									{
										// Stays -1 when a to-all choice is already set; then the
										// file is saved only if yes_to_all. Example: picking "No
										// To All" gives index 3, which sets no_to_all and skips
										// the save for this and every later file.
										int index  =  -1;
										if(!yes_to_all && !no_to_all)
										{
											String[] options = { "Yes",  "No", "Yes To All", "No To All" };
											MessageDialog dialog = new MessageDialog(shell, "Save File", null,
																		"'" + file.getName() + "' has been modified. Save changes ?",
																		 MessageDialog.QUESTION, options,  0);
											index = dialog.open();
										}
										if(index == 2)
											yes_to_all = true;
										if(index == 3)
											no_to_all = true;
										if(index == 0 || yes_to_all)
											editor.doSave(new NullProgressMonitor());
									}
								}
							});
							try
							{
								SolroTor_FileRelated.checkinFile(server,files[i],false,new SubProgressMonitor(monitor,2));
								checkinSuccess += "\n" + file.getProjectRelativePath().toString();
							}
							catch(TeamException te)
							{
								// Outcomes are told apart by message prefix. An unrecognised
								// TeamException is rethrown; it escapes this try, becomes an
								// InvocationTargetException and ends the loop, the result dialog
								// and the remaining files.
								String msg = te.getStatus().getMessage();
								if(msg.startsWith("CheckinError"))
								{
									 checkinFail += "\nError checking in " + file.getProjectRelativePath().toString() + "\n" + msg + "\n";
									 // A failed check-in keeps the file checked out
									 continue;
								}
								else
								if(msg.startsWith("No differences detected"))
									checkinNoDiffs += "\nInfo: " + file.getProjectRelativePath().toString() + "\n" + msg + "\n";
								else
								if(msg.startsWith("ConcurrentCheckout"))
								{
									boolean binary = false;
									try
									{
										// A failure to read the file type is reported and the file
										// is then treated as text.
										binary = SpectrumSCM_FileWrapper.isBinary(file.getLocation().toOSString());
									} catch(Exception ex)
									{
										shell.getDisplay().syncExec(
												new Runnable()
												{
													public void run()
													{
														 MessageDialog.openInformation(
										                		shell,
										                		"Checkin File",
										                		"File " + file.getName() + " - Unable to determine file type, assuming ASCII.");
													}
												});
										binary = false;
									}
									if(binary)
									{
										shell.getDisplay().syncExec(
												new Runnable()
												{
													public void run()
													{
														String [] options = { "Checkin",  "View Repository Version", "Open with Compare Editor","Cancel" };
														MessageDialog dialog = new MessageDialog(
																					shell,
																					"Checkin/Unlock",
																					null,
						    		                								"Binary file " + file.getName() + " is checked out for concurrent edit.\n" +
						    		                								"It is strongly recommended that you merge the file to avoid overwriting changes made by other users.\n" +
						    		                								"Do you wish to proceed with the checkin ?",
						    		                								 MessageDialog.QUESTION,
						    		                								 options,
						    		                								 0);
														int index =  dialog.open();
														switch(index)
						            					 		{
							            					 		// The check-in is delegated to a separate action and
							            					 		// counted as a success whatever that action does;
							            					 		// Cancel records nothing.
							            					 		case 0:
							            					 			// Checkin
							            					 			SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();
							            					 			checkin.setFile(file);
							            					 			checkin.setActivePart(null,wbenchpart);
							            					 			checkin.selectionChanged(null,selection);
							            					 			checkin.run(null);
							            					 			checkinSuccess += "\n" + file.getProjectRelativePath().toString();
							            					 			break;
							            					 		// Opening the repository version, or a compare
							            					 		// editor in case 2, leaves the file checked out and
							            					 		// adds a merge note.
							            					 		case 1:
							            					 			// Open the head revision
							            					 			SolroTor_OpenHeadAction open = new SolroTor_OpenHeadAction();
							            					 			open.setFile(file);
							            					 			open.setActivePart(null,wbenchpart);
							            					 			open.selectionChanged(null,selection);
							            					 			open.run(null);
							            					 			checkinConcurr += "\nInfo: " + file.getProjectRelativePath().toString() +
							            											" is checked out concurrently and has triggered a merge operation.\n" +
							            											"Please complete the merge operations to finalize the check-ins.\n";
							            					 			break;
							            					 		case 2:
							            					 			// Open a compare editor
							            					 			SolroTor_CompareWithHeadAction compare = new SolroTor_CompareWithHeadAction();
							            					 			compare.setFile(file);
							            					 			compare.setActivePart(null,wbenchpart);
							            					 			compare.selectionChanged(null,selection);
							            					 			compare.promptOnExit();
							            					 			compare.run(null);
							            					 			checkinConcurr += "\nInfo: " + file.getProjectRelativePath().toString() +
		            																" is checked out concurrently and has triggered a merge operation.\n" +
		            																"Please complete the merge operations to finalize the check-ins.\n";
							            					 			break;
						            					 		} // switch
													}
												});
									}
									else
									{
										shell.getDisplay().syncExec(
												new Runnable()
												{
													public void run()
													{
														 MessageDialog.openInformation(
										                		shell,
										                		"Checkin File",
										                		"File " + file.getName() + " is checked out concurrently and requires merging.");
						            					 // Kept in a field so the worker can ask hasDiffs
						            					 // once this syncExec returns.
						            					 cCompareAction = new SolroTor_CompareWithHeadAction();
						            					 cCompareAction.setFile(file);
						            					 cCompareAction.setActivePart(null,wbenchpart);
						            					 cCompareAction.selectionChanged(null,selection);
						            					 cCompareAction.promptOnExit();
						            					 cCompareAction.run(null);
													} // run
												});
										// Whether the compare found differences decides between a
										// merge to-do and a note that the file was unlocked.
										if(cCompareAction.hasDiffs())
											checkinConcurr += "\nToDo: " + file.getProjectRelativePath().toString() +
																" is checked out concurrently and has triggered a merge operation.\n" +
																"Please complete the merge operations to finalize the check-ins.\n";
										else
											checkinNoDiffs += "\nInfo: " + file.getProjectRelativePath().toString() + "\n" +
																" was checked out concurrently but the merge operation showed no differences, file was therefore unlocked.\n";
									} // binary
									// Concurrent checkouts keep their local status
									continue;
								}
								else
									throw te;
							}
							catch(Exception ex)
							{
								// Any other exception from the check-in is recorded, and the loop
								// moves on with the file left checked out.
								checkinFail += "\nError checking in " + file.getProjectRelativePath().toString() + "\n" + ex + "\n";
								continue;
							}

							// Clearing the status property and marking the file read-only is what
							// moves it out of the checked-out state locally.
							files[i].setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,null);
							SolroTor_FileStorage.setReadOnly(files[i],true);
							if(uiCall)
	         					files[i].refreshLocal(IResource.DEPTH_ZERO,null);
							// Counts the third unit for this file; rejected files never add it.
							monitor.worked(1);
							shell.getDisplay().syncExec(
									new Runnable()
									{
										public void run()
										{
											// Decorator refresh touches the UI, so it runs on the
											// display thread.
											SolroTor_Decorator.getDecorator().refresh(file);
										}
									});
						 }
						// Force a refresh of both the CR View and the Server View if they are
						// open.  This is to make sure both views pick up the change as well
						// as the Navigator ...
						SolroTor_ServerView serverView = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
						if(serverView != null)
							serverView.refreshTree();
						SolroTor_CRView crView = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
						if(crView != null)
							crView.refreshTree();
					}
					catch(Exception e)
					{
						// Wrapped so context.run rethrows it; the outer catch unwraps it and shows
						// an error instead of the result dialog.
						throw new InvocationTargetException(e);
					}
					finally
					{
						monitor.done();
					}
				}
			});
		// Display results
		String result = "Number of files selected: " + numberSelectedFiles + "\n\n";
		if(checkinSuccess.length() != 0)
		{
			result += "The following files were successfully checked in: ";
			result += checkinSuccess + "\n";
		}
		if(checkinNoDiffs.length() != 0)
			result += checkinNoDiffs;
		if(checkinFail.length() != 0)
			result += checkinFail;
		if(checkinConcurr.length() != 0)
			result += checkinConcurr;

		SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell,"Result","SolroTor Check-In Files ",result);
		rdialog.open();
		// Cleared after display; run resets each string before the next use.
		checkinConcurr = null;
		checkinNoDiffs = null;
		checkinFail = null;
		checkinSuccess = null;
		}catch(Throwable ex)
		{
			Throwable error = ex;
			// context.run reports worker failures wrapped, so the cause is unwrapped before
			// deciding how to show it.
			if(error instanceof InvocationTargetException)
				error = ((InvocationTargetException)error).getTargetException();
			// A CoreException keeps its own status. Anything else is wrapped in a plugin error
			// status with code UNABLE.
			if(error instanceof CoreException)
			{
				ErrorDialog.openError( shell,
			               	"Unable to checkin file",
			                null,
			                ((CoreException)error).getStatus());
			}
			else
			{
				ErrorDialog.openError(
				                shell,
				               	"Unable to checkin file",
				                null,
				                new Status(
				                		 IStatus.ERROR,
				                		 "com.solrotor.eclipse.ui",
				                		 TeamException.UNABLE,
				                		 error.toString() + ": " + error.getMessage(),
				                		 error));

			}
		}
	}
}

/*
 * Unshares one selected project from source control. setActivePart stores the part that supplies
 * the window shell, and selectionChanged enables the action only for a single selected element.
 * run acts only when that element adapts to an IProject. In a progress dialog it scans the project
 * for checked-out files and refuses if one is found; otherwise it disconnects through the server
 * manager and refreshes the decorator and the project. On failure the error offers "Force
 * Disconnect". That choice reruns the whole operation with the scan clearing checked-out marks
 * instead of refusing.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action to disconnect a project
 */

public class SolroTor_DisconnectAction implements IObjectActionDelegate {
  
  /**
   * Set by setActivePart; run reaches the workbench window through it, so setActivePart must have
   * been called before run.
   */
  private IWorkbenchPart wbenchpart;
  private IStructuredSelection selection;
  
  /** (non-Javadoc)
   * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
   * @param action action proxy used to present the action
   * @param part the workbench part the action is active in
   */
  public void setActivePart(IAction action, IWorkbenchPart part) {
    wbenchpart = part;
  }
  
  /** (non-Javadoc)
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   * @param action the action proxy used to present the action
   * @param selection the current selection, or null if there is no selection.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      this.selection = (IStructuredSelection) selection;
      if (this.selection.size() == 1) {
        if (action != null) {
      	  action.setEnabled(true);
        }
      } else {
        if (action != null) {
          action.setEnabled(false);
        }
      }
    }
  }
  
  /** (non-Javadoc)
   * @see IActionDelegate#run(IAction)
   */
  public void run(IAction action) {
    IProject proj = null;
    if (!selection.isEmpty()) {
      Object obj = selection.getFirstElement();
      if (obj != null) {
        // A selected file ends the action without feedback. Any other element must be IAdaptable
        // for the cast below to succeed.
        if (obj instanceof IFile) {
          return;
        }
      
        IAdaptable adaptable = (IAdaptable) obj;
        obj = adaptable.getAdapter(IResource.class);
        if (obj != null) {
          // Folders and other non-project resources fall through here and the action does nothing.
          if (obj instanceof IProject) {
            proj = (IProject) obj;
            // Starts false so that the first pass refuses when checked-out files exist. Only
            // choosing Force Disconnect sets it to true.
            boolean forceOption = false;
            IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
            // Each pass runs the whole operation. Success returns at once; a failure returns
            // unless the user chose Force Disconnect.
            do {
              try {
                // The anonymous runnable can capture only final locals, so these copies fix the
                // force flag and the project for this pass.
                final boolean forceOptionLocal = forceOption;
                final IProject project = proj;
                ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
                // The first argument forks the work off the UI thread; the second makes it not
                // cancelable.
                dialog.run(true, false, new IRunnableWithProgress() {
                  public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    try {
                      // Total work is 8 units: 1 for the start, 2 for the member check, 2 for the
                      // disconnect, and 1 after each of the three steps.
                      monitor.beginTask("Disconnecting ... please standby ", 8);
                      monitor.subTask("Checking project members .... ");
                      monitor.worked(1);
                      // With the force option the scan never returns a path, so this refusal can
                      // only happen on a non-forced pass. The message thrown below becomes the
                      // dialog text.
                      String result = checkMembers(project, new SubProgressMonitor(monitor, 2));
                      if (result != null) {
                        throw new Exception("Project "+ project.getName() +" has checked-out files under it\n" + 
                            "(e.g. "+ result +")\n"+"and cannot be disconnected. Checkin all the files before attempting to \n"+
                            "disconnect the project.");
                      }
                      monitor.worked(1);
                      monitor.subTask("Unsharing project resources ...");
                      // Reached only after the member scan passed. On a forced pass the
                      // checked-out marks have already been cleared, and they stay cleared even if
                      // this call fails.
                      SolroTor_CorePlugin.getServerManager().disconnectProject(project, 
                          new SubProgressMonitor(monitor, 2));
                      monitor.worked(1);
                      monitor.subTask("Refreshing project ...");
                      if (SolroTor_Decorator.getDecorator() != null) {
                        SolroTor_Decorator.getDecorator().refresh();
                      }
                      project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
                      monitor.worked(1);
                    } catch (Exception te) {
                      // Wrapped so that dialog.run rethrows it; the catch below unwraps it to show
                      // the original message.
                      throw new InvocationTargetException(te);
                    } finally {
                        // Runs in finally so the monitor is completed on failure as well as on
                        // success.
                        monitor.done();
                    }
                  }
                  
                  // Returns the path of the first checked-out file found, or null if none;
                  // with the force option the checked-out status is cleared instead
                  public String checkMembers(IContainer res, IProgressMonitor monitor) throws CoreException {
                    // Depth-first walk in member order. The first checked-out file ends the walk,
                    // returning its project-relative path, for example "src/A.java" for A.java
                    // inside folder src. The monitor is passed down but never advanced.
                    IResource[] members = res.members();
                    for (int i = 0; i < members.length; i++) {
                      if (members[i] instanceof IFolder) {
                        String result = checkMembers((IFolder) members[i], monitor);
                        if (result != null) {
                          return result;
                        }
                      } else if (members[i] instanceof IFile) {
                        // A file with no status property is skipped; only a value equal to
                        // CHECKED_OUT_TAG counts as checked out.
                        if (members[i].getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME) != null) {
                          if (members[i].getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME)
                                .equals(SolroTor_Constants.CHECKED_OUT_TAG)) {
                            if (!forceOptionLocal) {
                              return members[i].getProjectRelativePath().toString();
                            }
                            // Forced pass: the mark is removed and the scan continues, so every
                            // checked-out file in the tree is cleared.
                            members[i].setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
                          } 
                        } 
                      }
                    }
                    return null;
                  }
                });
                // A run that completes ends the action without looping.
                return;  
              } catch (Throwable e) {
                // Unwraps the runnable's exception so the dialog shows its message rather than the
                // wrapper's.
                if (e instanceof InvocationTargetException) {
                  e = ((InvocationTargetException) e).getTargetException();
                }
              
                String msg = e.getMessage();
                String options[] = new String[2];
                options[0] = "Ok";
                options[1] = "Force Disconnect";
                MessageDialog md = new MessageDialog(window.getShell(), "Unable to disconnect", null, 
                    msg, MessageDialog.ERROR, options, 0);
                // Button index 0 ("Ok") is the default; any return code other than 1 ends the
                // action.
                int returnCode = md.open();
              
                // return code for Force Disconnect is 1...
                // loop back if user pressed Force Disconnect
                if (returnCode == 1) {
                  // The next pass reruns the same steps with the scan clearing checked-out marks.
                  forceOption = true;
                  continue;
                } else {
                  return;
                }
              }
            } while (true);
          }
        }
      }
    }
  }
}

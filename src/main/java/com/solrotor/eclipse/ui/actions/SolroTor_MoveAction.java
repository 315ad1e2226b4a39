package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Functional class for moving or renaming files under source control
 */

public class SolroTor_MoveAction {
  
  public SolroTor_CR selectedCR;
  public SolroTor_CRView crView;
  public Object crViewSelection;
  
  /**
   * Validate the file move
   * @param file IFile the source file
   * @param shell Shell reference to the shell
   * @return boolean value obtained after validating the file move
   */
  public boolean validateMove(IFile file, Shell shell) {
    // Linked files and null are refused, so such moves never reach the server.
    if (file != null && !SolroTor_FileRelated.isFileLinked(file)) {
      try {
        String server = file.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
        // Refused when the project's stored server name is not known to the server manager,
        // including when the property is missing.
        if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
          return false;
        }
        
        Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
        String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
        name += values.get(0) + ":" + values.get(1);
        
        if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
          boolean choice = MessageDialog.openQuestion(shell, "Login", 
              "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name + 
              "\n"+ "To Rename the file in the Repository you would need to login." +
              "\nDo you want to log in ?");
                    
          if (!choice) {
            return false;
          }
                  
          SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
          WizardDialog dialog = new WizardDialog(shell.getShell(), wizard);
          dialog.open();
                  
          // The status is checked again because the wizard can close without a successful login.
          if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
            return false;
          }
        }
        
        return true;
      } catch (CoreException e) {
        return false;
      }
    } else {
      return false;
    }
  }
  
  /**
   * Do the actual file move
   * @param file IFile the source file
   * @param destination IFile the destination file
   * @param monitor IProgressMonitor to display a progress bar
   * @param shell Shell reference to the shell
   * @param fromRefactor boolean if default refactor used
   * @param checkedOut boolean if the source file is checked out
   * @param checkoutCR String contains the checkout CR for the resource
   */
  public void move(IFile file, IFile destination, IProgressMonitor monitor, Shell shell,
    boolean fromRefactor, boolean checkedOut, String checkoutCR) throws CoreException {
    
    SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin.getCorePlugin();
    
    try {
      String server = file.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
      String cr;
      // A caller-supplied CR avoids a server lookup; otherwise the checkout CR of the source file
      // is fetched.
      if(checkoutCR == null) {
        cr = SolroTor_FileRelated.getCheckoutCR(server, file);
      } else {
        cr = checkoutCR;
      }
      IFile[] filesToCheckin;
      if (fromRefactor) {
        IFile[] files = corePlugin.filesRefactored();
        // When checked out, all refactored files plus the source file are checked in; otherwise
        // the source file is excluded from the refactored set.
        if (checkedOut) {
          filesToCheckin = new IFile[files.length + 1];
          for (int i = 0; i < files.length; i++) {
            filesToCheckin[i] = files[i];
            files[i].refreshLocal(IResource.DEPTH_ZERO, monitor);
          }
          filesToCheckin[files.length] = file;
        } else { 
          Vector filesVec = new Vector();
          for (int i = 0; i < files.length; i++) {
            if(!files[i].equals(file)) {
              filesVec.add(files[i]);
            }
          }
          filesToCheckin = new IFile[filesVec.size()];
          for (int i = 0; i < filesVec.size(); i++) {
            filesToCheckin[i] = (IFile) filesVec.elementAt(i);
          }
        }
      } else {
        filesToCheckin = new IFile[1];
        filesToCheckin[0] = file;
      }
      
      // Check-in happens before the server move so pending edits are stored under the source name
      // first; an empty list skips it.
      if ((checkedOut || fromRefactor) && filesToCheckin.length > 0) {
        SolroTor_CheckinAction action = new SolroTor_CheckinAction();
        action.checkin(filesToCheckin, "", shell, false);
      }
      
      // move the file on the server and check out the destination under the same CR
      SolroTor_FileRelated.moveFile(server, file, destination, cr);
      SolroTor_FileRelated.checkoutFile(server, destination, cr,
          IResource.DEPTH_INFINITE, monitor);
      destination.refreshLocal(IResource.DEPTH_ZERO, monitor);
      destination.setPersistentProperty(
          SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);
      SolroTor_UIPlugin.openEditor(destination);
    } catch(TeamException te) {
      // TeamException is converted so callers only deal with CoreException.
      throw new CoreException(te.getStatus()); 
    }
  }
  
  /**
   * Do the actual local file move
   * @param file IFile the source file
   * @param destination IFile the destination file
   * @param updateFlags int bitfield of flags to use
   * @param monitor IProgressMonitor to display a progress bar
   */
  public void moveLocal(IFile file, IFile destination, int updateFlags, 
      IProgressMonitor monitor, IResourceTree tree) {
    try {
      // This step is to ensure that the files are closed before the move and local operation
      // on it is performed
      SolroTor_UIPlugin.closeEditor(file);
      // Read-only and the status marker are cleared before the move so the standard move is not
      // blocked and the old status is not carried over.
      SolroTor_FileStorage.setReadOnly(file, false);
      file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
      file.refreshLocal(IResource.DEPTH_ZERO, null);
      tree.standardMoveFile(file, destination, updateFlags, monitor);
      SolroTor_UIPlugin.openEditor(destination);
    } catch(CoreException ce) {
      // Failures are reported through the resource tree rather than thrown, as the move hook
      // expects.
      tree.failed(ce.getStatus());
    }
  }
}

/*
 * A view action that opens the CR assign/modify wizard for one selected CR. selectionChanged keeps
 * the latest structured selection and enables the action only when it holds exactly one element.
 * run treats the first element as a CR and builds a login key from its server vector. If that key
 * is not logged in, run offers the login wizard and stops unless the login succeeds. It then picks
 * the wizard mode from the user's permissions, or shows an error dialog if neither permission is
 * granted.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AssignModCRWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Assign Modify CR action class
 */

public class SolroTor_AssignModCRAction implements IViewActionDelegate {
  
  /**
   * Written only by selectionChanged; run reads it without a null check, so a structured selection
   * must have been delivered before run is called.
   */
  private IStructuredSelection selection;
  
  
  public void init(IViewPart view) {}
  
  /** (non-Javadoc)
   * @see IActionDelegate#selectionChanged(IAction, ISelection)
   * @param action the action proxy used to present the action
   * @param selection the current selection, or null if there is no selection.
   */
  public void selectionChanged(IAction action, ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      this.selection = (IStructuredSelection) selection;
    	// Exactly one element enables the action; zero or several disable it. A non-structured
    	// selection changes neither this field nor the enabled state.
    	if (this.selection.size() == 1) {
    	  if (action != null)
    	    action.setEnabled(true);
    	} else {
    	  if (action != null)
		      action.setEnabled(false);
     	}
    }
  }
  
  /** (non-Javadoc)
   * @see IActionDelegate#run(IAction)
   */
  public void run(IAction action) {
    if (!selection.isEmpty() ) {
      // The first element is cast to SolroTor_CR without a check, so this action must be
      // contributed only where CRs are selected.
      SolroTor_CR cr = (SolroTor_CR) selection.getFirstElement();
      Vector values = cr.getServer();
      // Login key built from the server vector: user name u with elements a and b gives "u@a:b".
      // getLoginStatus is queried with exactly this string.
      String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
      name += values.get(0) + ":" + values.get(1);
      // Display label only: the key plus elements c and d of the vector, as "u@a:b (c->d)". It is
      // passed to the login wizard.
      String server_name = name + " (" + values.get(3) + "->" + values.get(4) + ")";
      
      try {
        if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
          boolean choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(), "Login", 
              "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name + 
              "\n"+ "Do you want to log in ?");
          
          if (!choice) {
            return;
          }
          
          SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
          WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
          dialog.open();
          
          // Checked again because the login wizard can be closed without a successful login; in
          // that case run ends with no further message.
          if(!SpectrumSCM_AuthManager.getLoginStatus(name))
            return;
        }
        
        // Assign-to-user is tested first, so a user holding both permissions gets the wizard with
        // true. Self-assign is queried only when this first check returns false, and each check is
        // a separate server call that can throw.
        if (SolroTor_CrRelated.hasAssignToUserPerms(values)) {
          SolroTor_AssignModCRWizard wizard = new SolroTor_AssignModCRWizard(cr, true);
          WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
          dialog.open();
        } else if (SolroTor_CrRelated.hasSelfAssignPerms(values)) {
          SolroTor_AssignModCRWizard wizard = new SolroTor_AssignModCRWizard(cr, false);
          WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
          dialog.open();
        } else {
          MessageDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Assign/Modify CR",
          "Sorry " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " you do not have permissions to Assign/Modify a CR. Try progressing the CR!");
          return;
        }
      } catch (Exception e) {
        // Any failure, including TeamException from the permission checks, is rewrapped with code
        // UNABLE and shown in an error dialog instead of being rethrown.
        e.printStackTrace();
        TeamException te = new TeamException(new Status(IStatus.ERROR, 
            "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
        ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Unable to Assign/Modify CR", te
            .getMessage(), te.getStatus());
        return;  
      }
    } 
  } 
}

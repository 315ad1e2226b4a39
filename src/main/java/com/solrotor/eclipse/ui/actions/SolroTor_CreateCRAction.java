/*
 * Runs two checks before opening a wizard for the selected server. If the user is not logged in
 * under the server's short name, they are asked whether to log in, the authentication wizard gets
 * the server's full name, and the login status is read again once that wizard closes. A permission
 * check then decides between the wizard and a refusal message. hasPerms, createWizard and kind
 * supply the permission check, the wizard and the word used in the refusal, so
 * SolroTor_CreateGenCRAction reuses this flow by overriding them. Any exception along the way ends
 * in a single error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CreateCRWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Create CR action of the CR view, on a selected server: after the login check it opens the
 * Create CR wizard when the user may create CRs.
 */
public class SolroTor_CreateCRAction implements IViewActionDelegate {

  private IViewPart view;
  private IStructuredSelection selection;

  public void init(IViewPart view) {
    this.view = view;
  }

  public void selectionChanged(IAction action, ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      this.selection = (IStructuredSelection) selection;
      // Enabled only when exactly one element is selected and it is a server; a multi-selection or
      // any other element disables the action.
      if (action != null)
        action.setEnabled(this.selection.size() == 1 && this.selection.getFirstElement() instanceof SolroTor_Server);
    }
  }

  public void run(IAction action) {
    // run checks the first element again because it can be called without a selection event; a
    // null selection does nothing.
    if (selection == null || !(selection.getFirstElement() instanceof SolroTor_Server))
      return;
    SolroTor_Server server = (SolroTor_Server) selection.getFirstElement();
    // The server vector feeds both name builders and supplies the user name shown in the messages.
    Vector values = server.getServerVector();
    String name = SolroTor_ServerManager.buildShortName(values);
    // Falls back to the active shell when init was never called with a view.
    Shell shell = view != null ? view.getSite().getShell() : SolroTor_UIPlugin.getActiveShell();

    try {
      if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
        boolean choice = MessageDialog.openQuestion(shell, "Login",
            "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name +
            "\n" + "Do you want to log in ?");
        if (!choice)
          return;
        // The wizard is given the full name from buildName, while login status is looked up by the
        // short name.
        WizardDialog dialog = new WizardDialog(shell, new SolroTor_AuthWizard(SolroTor_ServerManager.buildName(values)));
        dialog.open();
        // The dialog's return code is ignored, so login is checked again here: a cancelled or
        // failed login leaves the status false and stops the action.
        if (!SpectrumSCM_AuthManager.getLoginStatus(name))
          return;
      }

      if (hasPerms(values)) {
        WizardDialog dialog = new WizardDialog(shell, createWizard(server));
        dialog.open();
      } else {
        MessageDialog.openError(shell, "Create CR",
            "Sorry " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " you do not have permissions to create a " + kind() + ".");
      }
    } catch (Exception e) {
      // Exceptions from the login check, the permission lookup or the wizard are wrapped in an
      // ERROR status with TeamException.UNABLE, so that ErrorDialog can show the cause.
      TeamException te = new TeamException(new Status(IStatus.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
      ErrorDialog.openError(shell, "Unable to Create CR", te.getMessage(), te.getStatus());
    }
  }

  /** Whether the user may create this kind of CR. */
  protected boolean hasPerms(Vector values) throws TeamException {
    return SolroTor_CrRelated.hasCreatePerms(values);
  }

  protected Wizard createWizard(SolroTor_Server server) {
    return new SolroTor_CreateCRWizard(server);
  }

  /** The kind of CR, as the refusal names it. */
  protected String kind() {
    // Used only in the refusal text, giving for example "you do not have permissions to create a
    // CR."
    return "CR";
  }
}

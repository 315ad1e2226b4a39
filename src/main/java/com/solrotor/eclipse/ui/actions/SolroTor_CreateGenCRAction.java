package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.wizards.SolroTor_CreateGenCRWizard;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

/**
 * Create General CR action of the CR view, on a selected server: after the login check it opens
 * the Create General CR wizard when the user may create general CRs (assigned to a chosen user).
 */
public class SolroTor_CreateGenCRAction extends SolroTor_CreateCRAction {

  /**
   * Only the permission check, the wizard and the wording differ from the base action.
   */
  protected boolean hasPerms(Vector values) throws TeamException {
    return SolroTor_CrRelated.hasGenCreatePerms(values);
  }

  protected Wizard createWizard(SolroTor_Server server) {
    return new SolroTor_CreateGenCRWizard(server);
  }

  /**
   * Gives "...you do not have permissions to create a general CR."
   */
  protected String kind() {
    return "general CR";
  }
}

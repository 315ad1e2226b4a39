package com.solrotor.eclipse.core.teamclient;

import java.rmi.UnmarshalException;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;

/**
 * Handles CR specific operations on the server and provides utility methods for CR based 
 * operations on the plugin side.
 */

public class SolroTor_CrRelated {
  
  /** Constant for CR operations on the CR processor states */
  public static final String START_PHASE = "START";
  
  /**
   * Check user's create CR permissions
   * @param server Server Vector with user information
   * @return boolean value indicating the CR creation permission
   * @throws TeamException
   */
  public static boolean hasCreatePerms(Vector server) throws TeamException {
    try {
      return SpectrumSCM_PermsWrapper.checkCreatePerms(server);
    } catch (UnmarshalException ie) {
      // An UnmarshalException means the client could not decode the server reply, so it is
      // reported as a plugin/server version mismatch instead of a generic error.
      throw new TeamException(new Status(Status.ERROR,
        "com.solrotor.eclipse.ui", TeamException.UNABLE,
        "Version Exception: Your SolroTor-Eclipse plugin version does not\n"+
        "correlate with the SolroTor server version.\n\nPlease check the site -\n"+
        "    http://www.scm-vendor.example/eclipse/plugins/index.html\n\n"+
        "for the version correlation table, or contact SolroTor support for\nfurther assistance.", ie));
    } catch (CoreException ce) {
      // CoreException already carries a Status, so it is rewrapped as is to keep its severity,
      // plugin id and code.
      throw new TeamException(ce.getStatus());
    } catch (Exception e) {
      // Any other failure is wrapped with the same plugin id and code UNABLE as the version error, so
      // callers tell them apart only by message and cause.
      throw new TeamException(new Status(IStatus.ERROR, 
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
    }
  }
  
  /**
   * Check user's generic CR creation permissions
   * @param server Server Vector with user information
   * @return boolean value indicating the generic CR creation permission
   * @throws TeamException
   */
  public static boolean hasGenCreatePerms(Vector server) throws TeamException {
    try {
      // Same error mapping as hasCreatePerms: unmarshal failures become the version message,
      // CoreException keeps its status, anything else becomes code UNABLE.
      return SpectrumSCM_PermsWrapper.checkGenCreatePerms(server);
    } catch (UnmarshalException ie) {
      throw new TeamException(new Status(Status.ERROR,
        "com.solrotor.eclipse.ui", TeamException.UNABLE,
        "Version Exception: Your SolroTor-Eclipse plugin version does not\n"+
        "correlate with the SolroTor server version.\n\nPlease check the site -\n"+
        "    http://www.scm-vendor.example/eclipse/plugins/index.html\n\n"+
        "for the version correlation table, or contact SolroTor support for\nfurther assistance.", ie));
    } catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    } catch (Exception e) {
      throw new TeamException(new Status(IStatus.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
    }
  }

  /**
   * Check user's CR self assignment permissions
   * @param server Server Vector with user information
   * @return boolean value indicating the CR self assignment permission
   * @throws TeamException
   */
  public static boolean hasSelfAssignPerms(Vector server) throws TeamException {
    try {
      // Self assignment is checked separately from assigning to other users; the assign action
      // falls back to it only when hasAssignToUserPerms is false.
      return SpectrumSCM_PermsWrapper.checkSelfAssignPerms(server);
    } catch (UnmarshalException ie) {
      throw new TeamException(new Status(Status.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE,
          "Version Exception: Your SolroTor-Eclipse plugin version does not\n"+
          "correlate with the SolroTor server version.\n\nPlease check the site -\n"+
          "    http://www.scm-vendor.example/eclipse/plugins/index.html\n\n"+
          "for the version correlation table, or contact SolroTor support for\nfurther assistance.", ie));
    } catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    } catch (Exception e) {
      throw new TeamException(new Status(IStatus.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
    }
  }
  
  /**
   * Check user's CR assignment permissions
   * @param server Server Vector with user information
   * @return boolean value indicating the CR assignment permission
   * @throws TeamException
   */
  public static boolean hasAssignToUserPerms(Vector server) throws TeamException {
    try {
      // Errors map the same way as in hasCreatePerms, so a failed check throws instead of
      // returning false.
      return SpectrumSCM_PermsWrapper.checkAssignToUserPerms(server);
    } catch (UnmarshalException ie) {
      throw new TeamException(new Status(Status.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE,
          "Version Exception: Your SolroTor-Eclipse plugin version does not\n"+
          "correlate with the SolroTor server version.\n\nPlease check the site -\n"+
          "    http://www.scm-vendor.example/eclipse/plugins/index.html\n\n"+
          "for the version correlation table, or contact SolroTor support for\nfurther assistance.", ie));
    } catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    } catch (Exception e) {
      throw new TeamException(new Status(IStatus.ERROR, 
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
    } 
  }
  
  /**
   * Obtain CR vector from the server for START phase requests
   * @param server Server Vector with user information
   * @param selfAssign Assign CR's to yourself
   * @return Vector of CR objects 
   * @throws TeamException
   */
  public static Vector getCrVector(Vector server, boolean selfAssign) throws TeamException {
    // START phase requests carry no attribute values, so null is passed for the attribute map.
    return getCrVector(server, START_PHASE, null, selfAssign);
  }
  
  /**
   * Obtain CR vector from the server for intermediate phase requests
   * @param server Server Vector with user information
   * @param sourcePhase Source phase of the CR
   * @param attributeValues Field properties of the CR
   * @param selfAssign Assign CR's to yourself 
   * @return vec Vector of CR objects 
   * @throws TeamException
   */
  public static Vector getCrVector(Vector server, String sourcePhase, HashMap attributeValues, 
      boolean selfAssign) throws TeamException {
    try {
      // The wrapper result is returned unchanged; this method only converts wrapper exceptions to
      // TeamException.
      return SpectrumSCM_CRWrapper.getCRVector(server, sourcePhase, attributeValues, selfAssign);
    } catch (UnmarshalException ie) {
      throw new TeamException(new Status(Status.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE,
          "Version Exception: Your SolroTor-Eclipse plugin version does not\n"+
          "correlate with the SolroTor server version.\n\nPlease check the site -\n"+
          "    http://www.scm-vendor.example/eclipse/plugins/index.html\n\n"+
          "for the version correlation table, or contact SolroTor support for\nfurther assistance.", ie));
    } catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    } catch (Exception e) {
      throw new TeamException(new Status(IStatus.ERROR, 
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
    } 
  }

  /**
   * Obtain valid phases of a CR from the server
   * @param server Server Vector with user information
   * @param sourcePhase Source phase of the CR
   * @param attributes Field properties of the CR
   * @param selfAssign Assign CR's to yourself 
   * @return vec Vector of String objects 
   * @throws TeamException
   */
  public static Vector getValidPhasesVector(Vector server, String sourcePhase, HashMap attributes, 
      boolean selfAssign) throws TeamException {
    try {
      // Exceptions map the same way as in getCrVector, so callers see only TeamException.
      return SpectrumSCM_CRWrapper.getValidPhasesVector(server, sourcePhase, attributes, selfAssign);
    } catch (UnmarshalException ie) {
      throw new TeamException(new Status(Status.ERROR,
          "com.solrotor.eclipse.ui", TeamException.UNABLE,
          "Version Exception: Your SolroTor-Eclipse plugin version does not\n"+
          "correlate with the SolroTor server version.\n\nPlease check the site -\n"+
          "    http://www.scm-vendor.example/eclipse/plugins/index.html\n\n"+
          "for the version correlation table, or contact SolroTor support for\nfurther assistance.", ie));
    } catch (CoreException ce) {
      throw new TeamException(ce.getStatus());
    } catch (Exception e) {
      throw new TeamException(new Status(IStatus.ERROR, 
          "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
    } 
  }
}

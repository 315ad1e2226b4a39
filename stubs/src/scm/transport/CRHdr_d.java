/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.transport;

import java.util.HashMap;

/** Header of a CR: name, number, phase, assignee and attribute values (name -> value). */
public class CRHdr_d
{
	public String cName;
	public String cPhase;
	public String cAssignee;
	public int cNumber;
	public HashMap cAttributes = new HashMap();
}

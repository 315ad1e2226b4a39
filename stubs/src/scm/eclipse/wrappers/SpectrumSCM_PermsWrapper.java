/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.eclipse.wrappers;

import java.util.Vector;

/** Permission checks of the caller (perm names create, gencreate, selfassign, assign in users.properties). */
public class SpectrumSCM_PermsWrapper
{
	public static boolean checkCreatePerms(Vector sv) throws Exception
	{
		return Repository.hasPerm(sv, "create");
	}

	public static boolean checkGenCreatePerms(Vector sv) throws Exception
	{
		return Repository.hasPerm(sv, "gencreate");
	}

	public static boolean checkSelfAssignPerms(Vector sv) throws Exception
	{
		return Repository.hasPerm(sv, "selfassign");
	}

	public static boolean checkAssignToUserPerms(Vector sv) throws Exception
	{
		return Repository.hasPerm(sv, "assign");
	}
}

/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.utilities;

/** Path helpers. */
public class SCMFileMgmt
{
	/** Replaces '\\' with '/'; null stays null. */
	public static String convertFileSeparator(String path)
	{
		return path == null ? null : path.replace('\\', '/');
	}
}

/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.transport;

/** Header of a repository file: name, repository dir, head version and the lock shown to the caller. */
public class FileHdr_d
{
	public String cName;
	public String cFullPath;
	public String cEditor;
	public String cEditPlace;
	public String cCR;
	public boolean cOutForEdit;
	public int cVersion;
}

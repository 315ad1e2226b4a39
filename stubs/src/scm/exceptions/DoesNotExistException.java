/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.exceptions;

/** Thrown when a repository file asked for does not exist. */
public class DoesNotExistException extends Exception
{
	public DoesNotExistException(String message)
	{
		super(message);
	}
}

/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.eclipse.wrappers;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** Login state (in memory, keyed by the short name user@host:port) and the user's preferences. */
public class SpectrumSCM_AuthManager
{
	private static final Set<String> loggedIn = Collections.synchronizedSet(new HashSet<String>());

	/** The server vector (host, port, user) of a short name user@host:port. */
	private static Vector parse(String shortName)
	{
		int at = shortName.indexOf('@'), colon = shortName.lastIndexOf(':');
		Vector sv = new Vector();
		sv.add(shortName.substring(at + 1, colon));
		sv.add(shortName.substring(colon + 1));
		sv.add(shortName.substring(0, at));
		return sv;
	}

	private static Properties users(String shortName)
	{
		return Repository.users(parse(shortName));
	}

	public static void login(String shortName, String password) throws Exception
	{
		String stored = users(shortName).getProperty(Repository.user(parse(shortName)) + ".password");
		if (stored == null || password == null || password.isEmpty() || !stored.equals(password))
			throw new Exception("Login failed: invalid user or password");
		loggedIn.add(shortName);
	}

	public static boolean getLoginStatus(String shortName)
	{
		return loggedIn.contains(shortName);
	}

	public static boolean getCheckoutPref(String shortName, String project, String generation)
	{
		return Boolean.parseBoolean(users(shortName).getProperty(Repository.user(parse(shortName)) + ".checkoutCommon"));
	}

	public static String getUnlockPref(String shortName)
	{
		return users(shortName).getProperty(Repository.user(parse(shortName)) + ".unlock", "LEAVE");
	}
}

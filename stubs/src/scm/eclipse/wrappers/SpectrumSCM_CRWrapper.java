/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import scm.transport.CRHdr_d;

/**
 * CRs (change requests) of a project: phases in the order of project.properties, attributes,
 * assignee, files and history, one properties file per CR.
 */
public class SpectrumSCM_CRWrapper
{
	/** Element 0: attribute names; element 1: the phases the CR may go to from phase ("START" = all). */
	public static Vector getCRVector(Vector sv, String phase, HashMap attributes, boolean selfAssign) throws Exception
	{
		Properties p = Repository.projectProps(sv);
		List<String> phases = Repository.list(p, "phases");
		int i = phases.indexOf(phase);
		Vector next = new Vector();
		if ("START".equals(phase))
			next.addAll(phases);
		else if (i >= 0)
			next.addAll(phases.subList(i + 1, phases.size()));
		Vector result = new Vector();
		result.add(new Vector(Repository.list(p, "attributes")));
		result.add(next);
		return result;
	}

	public static Vector getValidPhasesVector(Vector sv, String phase, HashMap attributes, boolean selfAssign) throws Exception
	{
		return (Vector) getCRVector(sv, phase, attributes, selfAssign).get(1);
	}

	public static Vector getValidUsersVector(Vector sv, String phase) throws Exception
	{
		List<String> users = Repository.list(Repository.projectProps(sv), "phase." + phase + ".users");
		return users.isEmpty() ? null : new Vector(users);
	}

	public static String createCR(Vector sv, Vector values) throws Exception
	{
		if (!Repository.hasPerm(sv, "create"))
			throw new Exception("CreateError: user " + Repository.user(sv) + " may not create CRs");
		return create(sv, values, Repository.user(sv));
	}

	public static String createGenCR(Vector sv, Vector values) throws Exception
	{
		if (!Repository.hasPerm(sv, "gencreate"))
			throw new Exception("CreateError: user " + Repository.user(sv) + " may not create general CRs");
		return create(sv, new Vector(values.subList(0, values.size() - 1)), (String) values.lastElement());
	}

	private static String create(Vector sv, Vector values, String assignee) throws Exception
	{
		Properties p = Repository.projectProps(sv);
		int n = 1;
		File[] crs = new File(Repository.project(sv), "crs").listFiles();
		for (int i = 0; crs != null && i < crs.length; i++)
			if (crs[i].getName().matches("\\d+\\.properties"))
				n = Math.max(n, Integer.parseInt(crs[i].getName().replace(".properties", "")) + 1);
		Properties cr = new Properties();
		cr.setProperty("phase", Repository.list(p, "phases").get(0));
		cr.setProperty("assignee", assignee);
		List<String> attrs = Repository.list(p, "attributes");
		for (int i = 0; i < attrs.size() && i < values.size(); i++)
			if (values.get(i) != null)
				cr.setProperty("attr." + attrs.get(i), values.get(i).toString());
		cr.setProperty("files", "");
		Repository.history(cr, sv, "created, assigned to " + assignee);
		String name = String.valueOf(n);
		Repository.store(cr, Repository.crFile(sv, name));
		return name;
	}

	public static void saveCRAttributes(Vector sv, String name, int number, HashMap oldAttributes, HashMap newAttributes) throws Exception
	{
		Properties cr = Repository.cr(sv, name);
		List<String> changed = new ArrayList<String>();
		for (Iterator it = newAttributes.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			String value = e.getValue() == null ? "" : e.getValue().toString();
			if (!value.equals(cr.getProperty("attr." + e.getKey(), "")))
				changed.add(e.getKey().toString());
			cr.setProperty("attr." + e.getKey(), value);
		}
		Collections.sort(changed);
		Repository.history(cr, sv, "changed attributes " + String.join(", ", changed));
		Repository.store(cr, Repository.crFile(sv, name));
	}

	public static void assignCR(Vector sv, String name, int number, String toUser, String toPhase, String modInfo) throws Exception
	{
		String user = Repository.user(sv);
		if (!Repository.hasPerm(sv, user.equals(toUser) ? "selfassign" : "assign"))
			throw new Exception("AssignError: user " + user + " may not assign CRs to " + toUser);
		Properties cr = Repository.cr(sv, name);
		cr.setProperty("assignee", toUser);
		if (toPhase != null && !toPhase.isEmpty())
			cr.setProperty("phase", toPhase);
		Repository.history(cr, sv, "assigned to " + toUser + " in " + cr.getProperty("phase") + info(modInfo));
		Repository.store(cr, Repository.crFile(sv, name));
	}

	public static void progressCR(Vector sv, String name, int number, String modInfo) throws Exception
	{
		Properties cr = Repository.cr(sv, name);
		List<String> phases = Repository.list(Repository.projectProps(sv), "phases");
		int i = phases.indexOf(cr.getProperty("phase"));
		if (i + 1 >= phases.size())
			throw new Exception("ProgressError: CR " + name + " is in its last phase");
		cr.setProperty("phase", phases.get(i + 1));
		Repository.history(cr, sv, "progressed to " + phases.get(i + 1) + info(modInfo));
		Repository.store(cr, Repository.crFile(sv, name));
	}

	private static String info(String modInfo)
	{
		return modInfo == null || modInfo.isEmpty() ? "" : ": " + modInfo;
	}

	/** CRs assigned to the caller, by number. */
	public static Vector getUserCRs(Vector sv) throws Exception
	{
		List<Integer> numbers = new ArrayList<Integer>();
		File[] crs = new File(Repository.project(sv), "crs").listFiles();
		for (int i = 0; crs != null && i < crs.length; i++)
			if (crs[i].getName().matches("\\d+\\.properties"))
				numbers.add(Integer.valueOf(crs[i].getName().replace(".properties", "")));
		Collections.sort(numbers);
		Vector result = new Vector();
		for (Integer n : numbers)
		{
			Properties cr = Repository.cr(sv, n.toString());
			if (Repository.user(sv).equals(cr.getProperty("assignee")))
				result.add(hdr(sv, n.toString(), cr));
		}
		return result;
	}

	private static CRHdr_d hdr(Vector sv, String name, Properties cr)
	{
		CRHdr_d h = new CRHdr_d();
		h.cName = name;
		h.cNumber = Integer.parseInt(name);
		h.cPhase = cr.getProperty("phase");
		h.cAssignee = cr.getProperty("assignee");
		for (String a : Repository.list(Repository.projectProps(sv), "attributes"))
			h.cAttributes.put(a, "");
		for (String k : cr.stringPropertyNames())
			if (k.startsWith("attr."))
				h.cAttributes.put(k.substring(5), cr.getProperty(k));
		return h;
	}

	/** Headers of the CR's files that still exist. */
	public static Vector getCRFiles(Vector sv, String name) throws Exception
	{
		Vector result = new Vector();
		for (String rel : Repository.list(Repository.cr(sv, name), "files"))
			if (Repository.head(sv, rel).isFile())
				result.add(Repository.hdr(sv, rel));
		return result;
	}

	public static String getCRReport(Vector sv, String name) throws Exception
	{
		Properties cr = Repository.cr(sv, name);
		CRHdr_d h = hdr(sv, name, cr);
		StringBuilder b = new StringBuilder();
		b.append("CR ").append(name).append("\nPhase: ").append(h.cPhase).append("\nAssignee: ").append(h.cAssignee).append('\n');
		List<String> attrs = Repository.list(Repository.projectProps(sv), "attributes");
		List<String> rest = new ArrayList<String>(h.cAttributes.keySet());
		rest.removeAll(attrs);
		Collections.sort(rest);
		attrs.addAll(rest);
		for (String a : attrs)
			b.append(a).append(": ").append(h.cAttributes.get(a)).append('\n');
		b.append("Files:\n");
		for (String f : Repository.list(cr, "files"))
			b.append("  ").append(f).append(Repository.head(sv, f).isFile() ? "" : " (not in repository)").append('\n');
		b.append("History:\n");
		for (String line : cr.getProperty("history", "").split("\n"))
			if (!line.isEmpty())
				b.append("  ").append(line).append('\n');
		return b.toString();
	}
}

/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import scm.transport.FileHdr_d;

/**
 * Shared on-disk logic of the stand-in. Layout under R = solrotor.scm.root, S = R/host_port:
 * S/users.properties, S/project/project.properties, S/project/crs/n.properties, and the tree
 * G = S/project/generation whose plain files are the head versions; metadata of a file lives in
 * G/.scm/path.properties (head, v.N.cr, v.N.user, lock.user = cr|edit place, base.user = version
 * checked out) and older versions' content in G/.scm/path.vN. The caller of a call is the user at
 * index 2 of the server vector.
 */
final class Repository
{
	static final String META = ".scm";

	static String user(Vector sv)
	{
		return (String) sv.get(2);
	}

	static File server(String host, String port)
	{
		String root = System.getProperty("solrotor.scm.root");
		if (root == null)
			throw new IllegalStateException("System property solrotor.scm.root is not set");
		return new File(root, host + "_" + port);
	}

	static File project(Vector sv)
	{
		return new File(server((String) sv.get(0), (String) sv.get(1)), (String) sv.get(3));
	}

	static File gen(Vector sv)
	{
		return new File(project(sv), (String) sv.get(4));
	}

	/** Repository path without leading/trailing "/"; null, "." and "" are the root (""). */
	static String norm(String path)
	{
		if (path == null)
			return "";
		path = path.replace('\\', '/');
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.equals(".") ? "" : path;
	}

	static String join(String dir, String name)
	{
		return dir.isEmpty() ? name : dir + "/" + name;
	}

	static File head(Vector sv, String rel)
	{
		return new File(gen(sv), rel);
	}

	static File metaFile(Vector sv, String rel)
	{
		return new File(gen(sv), META + "/" + rel + ".properties");
	}

	static File oldFile(Vector sv, String rel, int version)
	{
		return new File(gen(sv), META + "/" + rel + ".v" + version);
	}

	/** A missing file reads as empty properties. */
	static Properties load(File f)
	{
		Properties p = new Properties();
		if (f.isFile())
		{
			try (InputStream in = new FileInputStream(f))
			{
				p.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return p;
	}

	/** Written to a side file first, so a reader never sees half a file. */
	static void store(Properties p, File f) throws IOException
	{
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp))
		{
			p.store(out, null);
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static List<String> list(Properties p, String key)
	{
		List<String> l = new ArrayList<String>();
		for (String s : p.getProperty(key, "").split(","))
			if (!s.trim().isEmpty())
				l.add(s.trim());
		return l;
	}

	static Properties users(Vector sv)
	{
		return load(new File(server((String) sv.get(0), (String) sv.get(1)), "users.properties"));
	}

	static boolean hasPerm(Vector sv, String perm)
	{
		return list(users(sv), user(sv) + ".perms").contains(perm);
	}

	static Properties projectProps(Vector sv)
	{
		return load(new File(project(sv), "project.properties"));
	}

	// ---- files ----

	static Properties meta(Vector sv, String rel)
	{
		return load(metaFile(sv, rel));
	}

	static int headVersion(Properties m)
	{
		return Integer.parseInt(m.getProperty("head", "1"));
	}

	static String lockCr(String lock)
	{
		return lock.substring(0, lock.indexOf('|'));
	}

	static String lockPlace(String lock)
	{
		return lock.substring(lock.indexOf('|') + 1);
	}

	/** Users holding a lock on the file, sorted. */
	static List<String> lockers(Properties m)
	{
		List<String> l = new ArrayList<String>();
		for (String k : m.stringPropertyNames())
			if (k.startsWith("lock."))
				l.add(k.substring(5));
		Collections.sort(l);
		return l;
	}

	/** First user other than the given one holding a lock, or null. */
	static String otherLocker(Properties m, String user)
	{
		for (String u : lockers(m))
			if (!u.equals(user))
				return u;
		return null;
	}

	/** Content of a version (null = head) of an existing file. */
	static byte[] content(Vector sv, String rel, String version) throws Exception
	{
		int head = headVersion(meta(sv, rel));
		int v = version == null ? head : Integer.parseInt(version.trim());
		File f = v == head ? head(sv, rel) : oldFile(sv, rel, v);
		if (v < 1 || v > head || !f.isFile())
			throw new Exception("Version " + version + " of " + new File(rel).getName() + " not found");
		try
		{
			return Files.readAllBytes(f.toPath());
		}
		catch (IOException e)
		{
			throw new Exception("Get source file failed for " + new File(rel).getName());
		}
	}

	static boolean sameContent(File a, byte[] b) throws IOException
	{
		return Arrays.equals(Files.readAllBytes(a.toPath()), b);
	}

	/** Owner write bit where the file system has one (File.canWrite is always true for root). */
	static boolean writable(File f) throws IOException
	{
		try
		{
			return Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
		}
		catch (UnsupportedOperationException e)
		{
			return f.canWrite();
		}
	}

	static void write(File f, byte[] data) throws IOException
	{
		f.getAbsoluteFile().getParentFile().mkdirs();
		if (f.exists())
			f.setWritable(true);
		Files.write(f.toPath(), data);
	}

	/** Header of an existing file: the caller's lock if he has one, else the first lock. */
	static FileHdr_d hdr(Vector sv, String rel)
	{
		Properties m = meta(sv, rel);
		FileHdr_d h = new FileHdr_d();
		int slash = rel.lastIndexOf('/');
		h.cFullPath = slash < 0 ? "" : rel.substring(0, slash);
		h.cName = rel.substring(slash + 1);
		h.cVersion = headVersion(m);
		List<String> lockers = lockers(m);
		String editor = lockers.contains(user(sv)) ? user(sv) : lockers.isEmpty() ? null : lockers.get(0);
		if (editor != null)
		{
			String lock = m.getProperty("lock." + editor);
			h.cOutForEdit = true;
			h.cEditor = editor;
			h.cCR = lockCr(lock);
			h.cEditPlace = lockPlace(lock);
		}
		return h;
	}

	// ---- CRs ----

	static File crFile(Vector sv, String name)
	{
		return new File(project(sv), "crs/" + name + ".properties");
	}

	static Properties cr(Vector sv, String name) throws Exception
	{
		File f = crFile(sv, name);
		if (!f.isFile())
			throw new Exception("CR " + name + " not found");
		return load(f);
	}

	static void history(Properties cr, Vector sv, String text)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + " " + user(sv) + ": " + text;
		String h = cr.getProperty("history", "");
		cr.setProperty("history", h.isEmpty() ? line : h + "\n" + line);
	}

	/** Records a file (when rel is not null) and a history line on the CR, if that CR exists. */
	static void noteOnCr(Vector sv, String name, String rel, String text) throws IOException
	{
		if (name == null || !crFile(sv, name).isFile())
			return;
		Properties cr = load(crFile(sv, name));
		List<String> files = list(cr, "files");
		if (rel != null && !files.contains(rel))
		{
			files.add(rel);
			cr.setProperty("files", String.join(",", files));
		}
		history(cr, sv, text);
		store(cr, crFile(sv, name));
	}
}

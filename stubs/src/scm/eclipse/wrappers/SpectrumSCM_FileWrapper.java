/*
 * Stand-in for the SCM server's client library: it does the work on a plain on-disk repository
 * (the folder named by the system property solrotor.scm.root).
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import scm.exceptions.DoesNotExistException;
import scm.transport.FileHdr_d;

/**
 * File operations: versions, locks (out for edit), listings. "path" is a repository dir, a
 * "local path" an absolute OS path whose last segment is the file name.
 */
public class SpectrumSCM_FileWrapper
{
	private static String notFound(String name, String path)
	{
		return "File " + name + " not found in directory " + path;
	}

	public static void checkoutFile(Vector sv, String path, String localPath, String cr, int prefFlag) throws Exception
	{
		checkoutFile(sv, path, localPath, cr, prefFlag, false);
	}

	public static void checkoutFile(Vector sv, String path, String localPath, String cr, int prefFlag, boolean forRecommon) throws Exception
	{
		path = Repository.norm(path);
		File local = new File(localPath);
		String name = local.getName(), rel = Repository.join(path, name), user = Repository.user(sv);
		if (!Repository.head(sv, rel).isFile())
			throw new Exception(notFound(name, path));
		Properties m = Repository.meta(sv, rel);
		String other = Repository.otherLocker(m, user);
		if (other != null && !"concurrent".equals(Repository.projectProps(sv).getProperty("edit")))
			throw new Exception("File " + name + " is out for serial edit by " + other);
		byte[] data = Repository.content(sv, rel, null);
		String mine = m.getProperty("lock." + user);
		if (local.isFile() && Repository.writable(local) && (mine == null || !localPath.equals(Repository.lockPlace(mine)))
				&& !Repository.sameContent(local, data))
			throw new Exception("File " + localPath + " is writable and cannot be checked out");
		// a local copy that already holds the head version is only made writable
		if (!local.isFile() || !Repository.sameContent(local, data))
			Repository.write(local, data);
		local.setWritable(true);
		m.setProperty("lock." + user, (cr == null ? "" : cr) + "|" + localPath);
		m.setProperty("base." + user, String.valueOf(Repository.headVersion(m)));
		Repository.store(m, Repository.metaFile(sv, rel));
		Repository.noteOnCr(sv, cr, rel, "checked out " + rel);
	}

	public static void checkinFile(Vector sv, String path, String localPath) throws Exception
	{
		checkin(sv, path, localPath, false);
	}

	public static void checkinConcurrent(Vector sv, String path, String localPath) throws Exception
	{
		checkin(sv, path, localPath, true);
	}

	public static void checkinRecommon(Vector sv, String path, String localPath, String otherGeneric) throws Exception
	{
		checkin(sv, path, localPath, true);
	}

	private static void checkin(Vector sv, String path, String localPath, boolean concurrent) throws Exception
	{
		path = Repository.norm(path);
		String name = new File(localPath).getName(), rel = Repository.join(path, name), user = Repository.user(sv);
		File head = Repository.head(sv, rel);
		if (!head.isFile())
			throw new Exception("CheckinError: " + notFound(name, path));
		Properties m = Repository.meta(sv, rel);
		String mine = m.getProperty("lock." + user);
		if (mine == null)
			throw new Exception("CheckinError: File " + name + " is not out for edit by " + user);
		byte[] data = Files.readAllBytes(new File(localPath).toPath());
		String base = (String) m.remove("base." + user);
		if (Repository.sameContent(head, data))
		{
			m.remove("lock." + user);
			Repository.store(m, Repository.metaFile(sv, rel));
			throw new Exception("No differences detected in " + name + ", the file was unlocked");
		}
		String other = Repository.otherLocker(m, user);
		if (!concurrent && other != null)
			throw new Exception("ConcurrentCheckout: File " + name + " is also out for edit by " + other + ", merge required");
		int n = Repository.headVersion(m);
		// a version checked in since this user's checkout is merged first
		if (!concurrent && base != null && Integer.parseInt(base) != n)
			throw new Exception("ConcurrentCheckout: File " + name + " was checked in as version " + n + " since version " + base + " was checked out, merge required");
		File old = Repository.oldFile(sv, rel, n);
		old.getParentFile().mkdirs();
		Files.copy(head.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Repository.write(head, data);
		String cr = Repository.lockCr(mine);
		m.setProperty("head", String.valueOf(n + 1));
		m.setProperty("v." + (n + 1) + ".cr", cr);
		m.setProperty("v." + (n + 1) + ".user", user);
		m.remove("lock." + user);
		Repository.store(m, Repository.metaFile(sv, rel));
		Repository.noteOnCr(sv, cr, rel, "checked in " + rel + " version " + (n + 1));
	}

	public static void unlockFile(Vector sv, String path, String name) throws Exception
	{
		path = Repository.norm(path);
		String rel = Repository.join(path, name), user = Repository.user(sv);
		if (!Repository.head(sv, rel).isFile())
			throw new Exception("Error locating file " + name + " in directory " + path);
		Properties m = Repository.meta(sv, rel);
		m.remove("base." + user);
		if (m.remove("lock." + user) == null)
			throw new Exception("UnlockError: File " + name + " is not out for edit by " + user);
		Repository.store(m, Repository.metaFile(sv, rel));
	}

	public static void addSource(Vector sv, String path, String localPath, String cr, Vector commonGens) throws Exception
	{
		path = Repository.norm(path);
		String name = new File(localPath).getName(), rel = Repository.join(path, name);
		File head = Repository.head(sv, rel);
		if (head.exists())
			throw new Exception("File " + name + " already exists in directory " + path);
		Repository.write(head, Files.readAllBytes(new File(localPath).toPath()));
		Properties m = new Properties();
		m.setProperty("head", "1");
		m.setProperty("v.1.cr", cr == null ? "" : cr);
		m.setProperty("v.1.user", Repository.user(sv));
		Repository.store(m, Repository.metaFile(sv, rel));
		Repository.noteOnCr(sv, cr, rel, "added " + rel);
	}

	public static boolean isFileForAdd(Vector sv, String path, String localPath) throws Exception
	{
		return !Repository.head(sv, Repository.join(Repository.norm(path), new File(localPath).getName())).isFile();
	}

	public static FileHdr_d getFileHdr(Vector sv, String path, String name) throws Exception
	{
		path = Repository.norm(path);
		String rel = Repository.join(path, name);
		if (!Repository.head(sv, rel).isFile())
			throw new DoesNotExistException(notFound(name, path));
		return Repository.hdr(sv, rel);
	}

	public static Vector getFilesOutForEdit(Vector sv) throws Exception
	{
		Vector result = new Vector();
		File metaDir = new File(Repository.gen(sv), Repository.META);
		if (!metaDir.isDirectory())
			return result;
		List<String> rels = new ArrayList<String>();
		try (Stream<Path> s = Files.walk(metaDir.toPath()))
		{
			s.forEach(p -> {
				String r = metaDir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
				if (r.endsWith(".properties") && Files.isRegularFile(p))
					rels.add(r.substring(0, r.length() - ".properties".length()));
			});
		}
		Collections.sort(rels);
		for (String rel : rels)
			if (Repository.head(sv, rel).isFile() && Repository.meta(sv, rel).getProperty("lock." + Repository.user(sv)) != null)
				result.add(Repository.hdr(sv, rel));
		return result;
	}

	public static void replacewithFile(Vector sv, String path, String localPath, String version) throws Exception
	{
		path = Repository.norm(path);
		File local = new File(localPath);
		String rel = Repository.join(path, local.getName());
		if (!Repository.head(sv, rel).isFile())
			throw new Exception(notFound(local.getName(), path));
		byte[] data = Repository.content(sv, rel, version);
		boolean readOnly = local.exists() && !Repository.writable(local);
		Repository.write(local, data);
		if (readOnly)
			local.setWritable(false);
	}

	public static Vector getFileVersions(Vector sv, String path, String localPath) throws Exception
	{
		path = Repository.norm(path);
		String name = new File(localPath).getName(), rel = Repository.join(path, name);
		if (!Repository.head(sv, rel).isFile())
			throw new Exception(notFound(name, path));
		Vector result = new Vector();
		for (int i = 1; i <= Repository.headVersion(Repository.meta(sv, rel)); i++)
			result.add(String.valueOf(i));
		return result;
	}

	public static Vector createTempFile(Vector sv, String path, String name, String version) throws Exception
	{
		path = Repository.norm(path);
		String rel = Repository.join(path, name);
		if (!Repository.head(sv, rel).isFile())
			throw new Exception(notFound(name, path));
		byte[] data = Repository.content(sv, rel, version);
		File f = new File(Files.createTempDirectory("scmtmp").toFile(), name);
		Files.write(f.toPath(), data);
		Vector result = new Vector();
		result.add(f.getAbsolutePath());
		result.add(version == null ? String.valueOf(Repository.headVersion(Repository.meta(sv, rel))) : version.trim());
		return result;
	}

	public static void deleteFile(Vector sv, String path, String name, String cr, int prefFlag) throws Exception
	{
		path = Repository.norm(path);
		String rel = Repository.join(path, name);
		if (!Repository.head(sv, rel).isFile())
			throw new Exception("DeleteError: " + notFound(name, path));
		Properties m = Repository.meta(sv, rel);
		List<String> lockers = Repository.lockers(m);
		if (!lockers.isEmpty())
			throw new Exception("DeleteError: File " + name + " is out for edit by " + lockers.get(0));
		for (int i = 1; i < Repository.headVersion(m); i++)
			Repository.oldFile(sv, rel, i).delete();
		Repository.metaFile(sv, rel).delete();
		Repository.head(sv, rel).delete();
		Repository.noteOnCr(sv, cr, null, "deleted " + rel);
	}

	public static void deleteFolder(Vector sv, String path, String cr, int prefFlag) throws Exception
	{
		path = Repository.norm(path);
		File dir = Repository.head(sv, path);
		if (!dir.isDirectory())
			throw new Exception("DeleteError: Directory " + path + " not found");
		File metaDir = new File(Repository.gen(sv), Repository.META + "/" + path);
		for (File f : tree(dir))
		{
			String rel = Repository.join(path, dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
			List<String> lockers = Repository.lockers(Repository.meta(sv, rel));
			if (f.isFile() && !lockers.isEmpty())
				throw new Exception("DeleteError: File " + f.getName() + " is out for edit by " + lockers.get(0));
		}
		for (File f : tree(metaDir))
			f.delete();
		for (File f : tree(dir))
			f.delete();
		Repository.noteOnCr(sv, cr, null, "deleted folder " + path);
	}

	/** All files and folders at and below f, deepest first (empty when f is absent). */
	private static List<File> tree(File f) throws IOException
	{
		List<File> l = new ArrayList<File>();
		if (f.exists())
			try (Stream<Path> s = Files.walk(f.toPath()))
			{
				s.sorted(Comparator.reverseOrder()).forEach(p -> l.add(p.toFile()));
			}
		return l;
	}

	public static void moveFile(Vector sv, String path, String newPath, String name, String newName, String cr) throws Exception
	{
		path = Repository.norm(path);
		newPath = Repository.norm(newPath);
		String rel = Repository.join(path, name), newRel = Repository.join(newPath, newName);
		File src = Repository.head(sv, rel), dst = Repository.head(sv, newRel);
		if (!src.isFile())
			throw new Exception("MoveError: " + notFound(name, path));
		if (dst.exists())
			throw new Exception("MoveError: File " + newName + " already exists in directory " + newPath);
		Properties m = Repository.meta(sv, rel);
		String other = Repository.otherLocker(m, Repository.user(sv));
		if (other != null)
			throw new Exception("MoveError: File " + name + " is out for edit by " + other);
		move(src, dst);
		for (int i = 1; i < Repository.headVersion(m); i++)
			if (Repository.oldFile(sv, rel, i).isFile())
				move(Repository.oldFile(sv, rel, i), Repository.oldFile(sv, newRel, i));
		if (Repository.metaFile(sv, rel).isFile())
			move(Repository.metaFile(sv, rel), Repository.metaFile(sv, newRel));
		Repository.noteOnCr(sv, cr, newRel, "moved " + rel + " to " + newRel);
	}

	private static void move(File from, File to) throws IOException
	{
		to.getParentFile().mkdirs();
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String getCheckoutCR(Vector sv, String path, String name) throws Exception
	{
		path = Repository.norm(path);
		String rel = Repository.join(path, name), user = Repository.user(sv);
		if (!Repository.head(sv, rel).isFile())
			throw new Exception(notFound(name, path));
		Properties meta = Repository.meta(sv, rel);
		String lock = meta.getProperty("lock." + user);
		// a file that is not out for edit answers the CR of its last check-in (none for version 1)
		if (lock == null)
			return meta.getProperty("v." + meta.getProperty("head") + ".cr");
		return Repository.lockCr(lock);
	}

	public static String getServerFileCRC(Vector sv, String path, String name) throws Exception
	{
		path = Repository.norm(path);
		File head = Repository.head(sv, Repository.join(path, name));
		if (!head.isFile())
			throw new Exception(notFound(name, path));
		return getCRC(head.getPath(), isBinary(head.getPath()) ? "BINARY" : "");
	}

	public static boolean isBinary(String fullPath) throws Exception
	{
		byte[] buf = new byte[8000];
		int n = 0, r;
		try (InputStream in = new FileInputStream(fullPath))
		{
			while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0)
				n += r;
		}
		for (int i = 0; i < n; i++)
			if (buf[i] == 0)
				return true;
		return false;
	}

	public static String getCRC(String fullPath, String type) throws Exception
	{
		byte[] data = Files.readAllBytes(new File(fullPath).toPath());
		CRC32 crc = new CRC32();
		if ("BINARY".equals(type))
			crc.update(data);
		else
			for (int i = 0; i < data.length; i++)
				if (data[i] != '\r' || i + 1 >= data.length || data[i + 1] != '\n')
					crc.update(data[i]);
		return String.valueOf(crc.getValue());
	}

	public static Vector getDirectories(Vector sv, String path) throws Exception
	{
		Vector result = new Vector();
		for (File f : children(sv, path))
			if (f.isDirectory() && !f.getName().equals(Repository.META))
				result.add(f.getName());
		return result;
	}

	public static Vector getFiles(Vector sv, String path) throws Exception
	{
		path = Repository.norm(path);
		Vector result = new Vector();
		for (File f : children(sv, path))
			if (f.isFile())
				result.add(Repository.hdr(sv, Repository.join(path, f.getName())));
		return result;
	}

	/** Entries of a repository folder sorted by name (none when it is absent). */
	private static File[] children(Vector sv, String path)
	{
		File[] files = Repository.head(sv, Repository.norm(path)).listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files, Comparator.comparing(File::getName));
		return files;
	}
}

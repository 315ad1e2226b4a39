/*
 * Wraps the SCM client calls that act on a workspace file for a named server. Most public methods
 * first check the name with the core plugin's server manager. They then fetch that server's
 * connection vector, turn the file's parent folder into a repository path, and call
 * SpectrumSCM_FileWrapper with it, along with the file's name or full local path. The Vector
 * overloads skip name resolution and take the connection vector and repository path directly.
 * checkoutToTempFile and deleteTempFile create and later remove a numbered folder under the JVM
 * temp directory, and isIgnored and isFileLinked answer local questions about ignored and linked
 * resources.
 */
package com.solrotor.eclipse.core.teamclient;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.io.File;
import java.rmi.UnmarshalException;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.exceptions.DoesNotExistException;
import scm.transport.FileHdr_d;
import scm.utilities.SCMFileMgmt;

/**
 * Static helpers that turn an Eclipse resource into a server-relative path and call
 * SpectrumSCM_FileWrapper. Every failure is rethrown as a TeamException: UnmarshalException
 * becomes the version-mismatch message, CoreException keeps its own status, and anything else uses
 * code UNABLE with the exception's message.
 */
public class SolroTor_FileRelated
{
	/**
	 * Plugin identifier placed in every Status this class builds, whichever method raises it.
	 */
	private static final String PLUGIN_ID = "com.solrotor.eclipse.ui";

	/**
	 * Text given to the TeamException when a call fails with java.rmi.UnmarshalException, which
	 * the catch clauses treat as the client and server being out of step.
	 */
	private static final String VERSION_CORRELATION_ERROR_MSG = "Version Exception: Your SolroTor-Eclipse plugin version does not\ncorrelate with the SolroTor server version.\n\nPlease check the site -\n    http://www.plugin-vendor.example/eclipse/plugins/index.html\n\nfor the version correlation table, or contact SolroTor support for\nfurther assistance.";

	/**
	 * Unlocks the file on the server; the monitor is accepted but not used here.
	 */
	public static void unlockFile(String server, IFile file, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			// TeamException is a subclass of CoreException, so this error is caught by the
			// CoreException clause below and rethrown with the same status, keeping this message;
			// the same holds for every such name check in this class.
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Unlocking File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			// The repository path is derived from the file's parent folder, not the file itself:
			// for a file at /ws/proj/src/A.java the location /ws/proj/src goes to
			// getRepositoryPath, and the bare name A.java is passed separately.
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			SpectrumSCM_FileWrapper.unlockFile(svr.getServerVector(), relpath, file.getName());
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Same unlock as unlockFile but with the connection vector and repository path already
	 * resolved, so no server-name check or project lookup happens.
	 */
	public static void unlockTempFile(Vector values, String path, String filename, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			SpectrumSCM_FileWrapper.unlockFile(values, path, filename);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Checks the file out into its own workspace location: the wrapper gets the repository folder
	 * and the full local path as destination, with the change request and preference flag passed
	 * unchanged.
	 */
	public static void checkoutFile(String server, IFile file, String cr, int prefFlag, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			SpectrumSCM_FileWrapper.checkoutFile(svr.getServerVector(), relpath, file.getLocation().toOSString(), cr, prefFlag);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Resolves the server and repository folder as checkoutFile does, then hands off to the Vector
	 * overload below and returns its temp path as is.
	 */
	public static String checkoutToTempFile(String server, IFile file, String cr, int prefFlag, boolean forRecommon, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			// Delegates to the Vector overload, which creates the temp directory.
			// UnmarshalException from there already arrives as a TeamException and passes through
			// the Exception catch below, which wraps it again with code UNABLE.
			return checkoutToTempFile(svr.getServerVector(), relpath, file.getName(), cr, prefFlag, forRecommon, monitor);
        }
        catch (CoreException ce)
        {
			// A TeamException from the overload is itself a CoreException, so it lands in this
			// clause and is rethrown with its status intact, keeping the version-mismatch message.
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Checks a file out into a fresh temporary folder and returns the full path of the copy;
	 * passing that path to deleteTempFile later removes the copy and, once empty, the folder.
	 */
	public static String checkoutToTempFile(Vector values, String path, String filename, String cr, int prefFlag, boolean forRecommon, IProgressMonitor monitor) throws TeamException
	{
		// If the java.io.tmpdir property is unset, the folder search is skipped and the method
		// ends at the final throw.
		String tmpDirStr = System.getProperty("java.io.tmpdir");
		File tmpDir = null;
		if(tmpDirStr != null)
		{
			// Probes sscmDir1, sscmDir2 and so on up to sscmDir99999, stopping at the first that
			// does not exist; if sscmDir1 and sscmDir2 exist, tmpDir becomes sscmDir3. When every
			// name is taken, tmpDir is left at sscmDir99999, which exists, so the check below
			// fails and the method throws.
			for(int i=1;i<=99999;i++)
			{
				tmpDir = new File(tmpDirStr + File.separator + "sscmDir" + i);
				if(!tmpDir.exists())
					break;
			}
		}
		if(tmpDirStr != null && !tmpDir.exists())
		{
			tmpDir.mkdir();
			// The copy keeps the repository file name, e.g. <tmpdir>/sscmDir3/A.java, so callers
			// see it under its real name.
			String checkoutFileName = tmpDir.getAbsolutePath() + File.separator + filename;
			try
			{
				SpectrumSCM_FileWrapper.checkoutFile(values, path, checkoutFileName, cr, prefFlag, forRecommon);
				return checkoutFileName;
	        }
	        catch (UnmarshalException ie)
	        {
	        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
	        }
	        catch (CoreException ce)
	        {
				throw new TeamException(ce.getStatus());
	        }
			catch (Exception e)
			{
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
	        }
		}
		// Reached when no temp directory property is set or every candidate folder name already
		// exists; the property value is echoed into the message and may read null.
		throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out To Temp File: Couldnt find or create temporary directory (" + tmpDirStr + ")", null));
	}
	
	/**
	 * Checks in the file from its local path; concurrent selects the wrapper's checkinConcurrent
	 * call instead of checkinFile, with the same arguments.
	 */
	public static void checkinFile(String server, IFile file, boolean concurrent, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking In File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			String fileLocation = file.getLocation().toOSString();
			if(concurrent)
				SpectrumSCM_FileWrapper.checkinConcurrent(svr.getServerVector(), relpath, fileLocation);
			else
				SpectrumSCM_FileWrapper.checkinFile(svr.getServerVector(), relpath, fileLocation);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}
	
	/**
	 * Checks in the local file with otherGeneric passed through to the wrapper's checkinRecommon,
	 * after the same server and repository-folder resolution as checkinFile.
	 */
	public static void checkinRecommon(String server, IFile file, String otherGeneric, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking In Recommon File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			String fileLocation = file.getLocation().toOSString();
			SpectrumSCM_FileWrapper.checkinRecommon(svr.getServerVector(), relpath, fileLocation, otherGeneric);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Adds the local file to the repository under change request cr; commonGens is handed to the
	 * wrapper unchanged.
	 */
	public static void addSource(String server, IFile file, String cr, Vector commonGens, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Adding File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			SpectrumSCM_FileWrapper.addSource(svr.getServerVector(), relpath, file.getLocation().toOSString(), cr, commonGens);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Returns the wrapper's isFileForAdd answer for the file, except that a resource Team marks as
	 * ignored is reported false without contacting the server.
	 */
	public static boolean isOutgoingFile(String server, IFile file) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Adding File: Server does not exist", null));
			// if the file is already being ignored (i.e. a DerivedResource), then it 
			// can't be outgoing
			if(isIgnored(file))
				return false;
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			// The wrapper gets the repository folder plus the full local path, not the bare file
			// name.
			return SpectrumSCM_FileWrapper.isFileForAdd(svr.getServerVector(), relpath, file.getLocation().toOSString());
		}
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}
	
	
	/**
	 * True only when the server header says the file is out for edit, the editor is the user name
	 * stored in the server vector, and the recorded edit place equals this file's local path; a
	 * file the same user checked out to another location yields false.
	 */
	public static boolean isFileOutForEdit(String server, IFile file) throws TeamException
	{
		FileHdr_d fileHdr;
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error in isFileOutForEdit: Server does not exist", null));
			// if the file is already being ignored (i.e. a DerivedResource), then it 
			// can't be out for edit
			if(isIgnored(file))
				return false;
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			Vector svrVec = svr.getServerVector();
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			// A file unknown to the server throws DoesNotExistException here, which the catch
			// below turns into false rather than an error.
			fileHdr = SpectrumSCM_FileWrapper.getFileHdr(svrVec, relpath, file.getName());
			boolean outForEdit = false;
			if(fileHdr.cOutForEdit)
			{
				// The connection vector carries the user name at VEC_USER_NAME_INDEX; it is
				// compared with the header's editor by exact string equality.
				String userId = (String)(svrVec.get(SolroTor_Server.VEC_USER_NAME_INDEX));
				if(fileHdr.cEditor.equals(userId))
				{
					// The edit place is compared to the OS-specific full path as a plain string,
					// so any difference in separators or case gives false.
					if(fileHdr.cEditPlace.equals(file.getLocation().toOSString()))
						outForEdit = true;
				}
			}
			return outForEdit;
		}
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
		catch(DoesNotExistException e)
		{
			// This clause comes before the CoreException and Exception clauses, so a missing file
			// is answered here instead of being wrapped.
			return false;
		}
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	* This method gets a list of the files that are out for edit at or below the
	* resource IResource node. 
	* 
	* @param server the name of the server
	* @param searchRoot the resource wherein we're searching for files out at edit
	* 
	* @return a list of files out at edit at or below searchRoot
	* 
	*/
	public static Vector getFilesOutForEdit(String server, IResource searchRoot)
	throws TeamException
	{
		// Paths are added in the order the server returns the edit list; an empty vector means
		// nothing under the search path is out for edit.
		Vector results = new Vector();
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error in isFileOutForEdit: Server does not exist", null));

			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			Vector svrVec = svr.getServerVector();
			String searchPath;
			IProject iProj;
			// For a file the search widens to its parent folder, so siblings and everything under
			// that folder are returned too; a folder searches itself and any other resource
			// searches its whole project.
			if (searchRoot instanceof IFile) {
				IContainer ifi = ((IFile)searchRoot).getParent();
				searchPath = ifi.getLocation().toOSString();
				iProj = ifi.getProject();
			}
			else if (searchRoot instanceof IFolder) {
				searchPath= ((IFolder)searchRoot).getLocation().toOSString();
				iProj = ((IFolder)searchRoot).getProject();   
			}
			else {
				iProj = searchRoot.getProject();
				searchPath = iProj.getLocation().toOSString();      
			}
		    // Get the local root
		    String localRoot = iProj.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
    		// localRoot is the project's persistent local-root property, normalised with
    		// convertFileSeparator so it can be prefix-matched against repository paths built the
    		// same way below.
    		localRoot = SCMFileMgmt.convertFileSeparator(localRoot);

			// Fetches every file the connection has out for edit in one call and filters locally;
			// a null result is treated as an empty list by the loop test.
			Vector editFiles = SpectrumSCM_FileWrapper.getFilesOutForEdit(svrVec);
			for (int i = 0; (editFiles != null) && (i < editFiles.size()); i++) {
				FileHdr_d fhd = (FileHdr_d)editFiles.get(i);
				// Appending the separator keeps sibling folders out: with searchPath /ws/proj/src,
				// an edit place /ws/proj/src/a/B.java matches but /ws/proj/srcOld/B.java does not,
				// and neither does searchPath itself.
				if (fhd.cEditPlace.startsWith(searchPath + File.separator)) {
					String reposFile = fhd.cFullPath+File.separator+fhd.cName;
					reposFile = SCMFileMgmt.convertFileSeparator(reposFile);
					// we convert this to be relative to the local root
					String localFile = reposFile;
					// With a non-empty local root, the repository path is made relative to it:
					// root /repo/main and file /repo/main/app/B.java give app/B.java, the extra
					// character skipped being the separator. With no root set, the full repository
					// path is returned.
					if (localRoot != null && !localRoot.equals("")) {
						// if it starts with the local root, we're cool.
						if (reposFile.startsWith(localRoot)) {
							localFile = reposFile.substring(localRoot.length()+1);
						}
						else {
							// Edited files whose repository path lies outside the local root are
							// left out of the results entirely.
							continue;
						}
					}
					results.add(localFile);
				}
			}
			return results;
		}
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Replaces the local file with the given version from the server, passing the repository
	 * folder and the full local path.
	 */
	public static void replacewithFile(String server, IFile file, String version, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking In File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			SpectrumSCM_FileWrapper.replacewithFile(svr.getServerVector(), relpath, file.getLocation().toOSString(), version);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Returns the wrapper's version list for the file as is, resolving the file by repository
	 * folder and full local path.
	 */
	public static Vector getFileVersions(String server, IFile file) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Retrieving File Versions: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			return SpectrumSCM_FileWrapper.getFileVersions(svr.getServerVector(), relpath, file.getLocation().toOSString());
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Fetches a given version of the file through the wrapper's createTempFile and returns its
	 * vector result unchanged; no folder is created here, unlike checkoutToTempFile.
	 */
	public static Vector createTempFile(String server, IFile file, String version, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Creating Temp File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			return SpectrumSCM_FileWrapper.createTempFile(svr.getServerVector(), relpath, file.getName(), version);
		}
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Same as the IFile overload but with the connection vector and repository path supplied, so
	 * no server check or path resolution takes place.
	 */
	public static Vector createTempFile(Vector values, String path, String filename, String version, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			return SpectrumSCM_FileWrapper.createTempFile(values, path, filename, version);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}
	
	/**
	 * Delegates to Team.isIgnoredHint; isOutgoingFile and isFileOutForEdit use it to answer false
	 * before any server call.
	 */
	public static boolean isIgnored(IResource resource)
	{
		return Team.isIgnoredHint(resource);
	}
	
	/**
	 * Removes a copy made by checkoutToTempFile, then deletes its parent folder only if that
	 * leaves it empty, so a folder still holding other files stays.
	 */
	public static void deleteTempFile(String tempFilePath)
	{
		File f = new File(tempFilePath);
		File dir = f.getParentFile();
		f.delete();
		if(dir.list().length == 0)
			dir.delete();
	}

	
	/**
	 * Deletes the file from the repository under change request cr; commonFlag chooses the flag
	 * value 2, otherwise 1, sent to the wrapper as is.
	 */
	public static void deleteFile(String server, IFile file, String cr, boolean commonFlag, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			int prefFlag = 1;
			if(commonFlag)
				prefFlag = 2; 
			SpectrumSCM_FileWrapper.deleteFile(svr.getServerVector(), relpath, file.getName(), cr, prefFlag);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Unlike the file methods, the folder's own location is mapped to a repository path, since the
	 * folder itself is the target and no name is passed.
	 */
	public static void deleteFolder(String server, IFolder folder, String cr, boolean commonFlag, IProgressMonitor monitor) throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = folder.getLocation();
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), folder.getProject());
			int prefFlag = 1;
			if(commonFlag)
				prefFlag = 2; 
			SpectrumSCM_FileWrapper.deleteFolder(svr.getServerVector(), relpath, cr, prefFlag);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * The old and new parent folders are each resolved against their own project, so the wrapper
	 * receives two repository folders plus the old and new file names.
	 */
	public static void moveFile(String server, IFile file, IFile newFile, String cr)
	throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			temp = newFile.getLocation();
			temp = temp.removeLastSegments(1);
			String newRelpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), newFile.getProject());
			SpectrumSCM_FileWrapper.moveFile(svr.getServerVector(), relpath, newRelpath, file.getName(), newFile.getName(), cr);
        }
        catch (UnmarshalException ie)
        {
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Returns the change request the file is checked out under, as reported by the wrapper. With
	 * no UnmarshalException clause here, a version mismatch takes the generic path and carries
	 * that exception's own message.
	 */
	public static String getCheckoutCR(String server, IFile file)	throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			return SpectrumSCM_FileWrapper.getCheckoutCR(svr.getServerVector(), relpath, file.getName());
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}
	
	/**
	 * Returns the server's CRC string for the file from its repository folder and name; as in
	 * getCheckoutCR, UnmarshalException gets the generic message.
	 */
	public static String getServerFileCRC(String server, IFile file)	throws TeamException
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
			IPath temp = file.getLocation();
			temp = temp.removeLastSegments(1);
			String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(), file.getProject());
			return SpectrumSCM_FileWrapper.getServerFileCRC(svr.getServerVector(), relpath, file.getName());
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}
	
	/**
	 * Computes the CRC of the local copy only; the server name is checked but no server data is
	 * used. Although declared to throw Exception, every failure leaves as a TeamException.
	 */
	public static String getCRC(String server, IFile file)	throws Exception
	{
		try
		{
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
				throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, "Error Checking Out File: Server does not exist", null));
			IPath temp = file.getLocation();
			String fullpath = temp.toOSString();
			// A file the wrapper judges binary is summed with type BINARY; any other file gets an
			// empty type string.
			String type = "";
			if(SpectrumSCM_FileWrapper.isBinary(fullpath))
				type = "BINARY";
			return SpectrumSCM_FileWrapper.getCRC(fullpath, type);
        }
        catch (UnmarshalException ie)
        {
        	throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, VERSION_CORRELATION_ERROR_MSG, ie));
        }
        catch (CoreException ce)
        {
			throw new TeamException(ce.getStatus());
        }
		catch (Exception e)
		{
			throw new TeamException(new Status(IStatus.ERROR, PLUGIN_ID, TeamException.UNABLE, e.getMessage(), e));
        }
	}

	/**
	 * Reports whether the resource or any ancestor up to its project is a linked resource; a
	 * project passed in directly is always false.
	 */
	public static boolean isFileLinked(IResource resource)
	{
		boolean isLinked;
		
		if(resource instanceof IProject)
			return false;
		
		if(resource instanceof IFolder && resource.isLinked())
			return true;
		
		if(resource instanceof IFile && resource.isLinked())
			return true;
		
		// Walks upward from the parent until a linked ancestor is found or the project is reached;
		// for /proj/lnk/a/B.java with lnk linked, a is checked, then lnk, and the loop stops with
		// true. A project parent ends the loop, and its own isLinked result is returned.
		IResource parent = resource.getParent();
		isLinked = parent.isLinked();
		
		while(!(parent instanceof IProject) && !isLinked)
		{
			parent = parent.getParent();
			isLinked = parent.isLinked();
		}
		
		return isLinked;
	}
}

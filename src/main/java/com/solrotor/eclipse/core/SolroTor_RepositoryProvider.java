package com.solrotor.eclipse.core;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_CheckoutAction;
import com.solrotor.eclipse.ui.actions.SolroTor_MoveAction;

import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.team.FileModificationValidationContext;
import org.eclipse.core.resources.team.FileModificationValidator;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

/**
 * The team repository provider of shared projects. The share wizard stores the project's server
 * (long name) and local root as persistent properties; moves of shared files go through the
 * server, and read-only files being edited are checked out first.
 */
public class SolroTor_RepositoryProvider extends RepositoryProvider {

	public static final String ID = "com.solrotor.eclipse.core.provider";

	public String getID() {
		return ID;
	}

	public void configureProject() throws CoreException {
		// The share wizard sets the server and local root properties itself; the provider keeps no
		// state of its own, so there is nothing more to set up.
	}

	/** Called by RepositoryProvider.unmap: the project no longer refers to a server. */
	public void deconfigure() throws CoreException {
		IProject project = getProject();
		// Setting null removes the property, so the project no longer maps to a server or a local
		// root.
		project.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, null);
		project.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, null);
	}

	/** Linked resources may exist in shared projects; the actions refuse them one by one. */
	public boolean canHandleLinkedResourceURI() {
		return true;
	}

	public IMoveDeleteHook getMoveDeleteHook() {
		// A new hook on each call; the hooks keep no state.
		return new SolroTor_MoveDeleteHook();
	}

	public FileModificationValidator getFileModificationValidator2() {
		return new SolroTor_FileModificationValidator();
	}
}

/**
 * Moves shared files on the server (check-in of pending edits, server move, checkout of the
 * destination under the same CR) before moving them locally. Deletes and folder/project moves are
 * left to the platform.
 */
class SolroTor_MoveDeleteHook implements IMoveDeleteHook {

	public boolean deleteFile(IResourceTree tree, IFile file, int updateFlags, IProgressMonitor monitor) {
		// False lets the platform perform its standard delete.
		return false;
	}

	public boolean deleteFolder(IResourceTree tree, IFolder folder, int updateFlags, IProgressMonitor monitor) {
		return false;
	}

	public boolean deleteProject(IResourceTree tree, IProject project, int updateFlags, IProgressMonitor monitor) {
		return false;
	}

	/**
	 * Folder and project moves are done locally by the platform, without the server.
	 */
	public boolean moveFolder(IResourceTree tree, IFolder source, IFolder destination, int updateFlags,
			IProgressMonitor monitor) {
		return false;
	}

	public boolean moveProject(IResourceTree tree, IProject source, IProjectDescription description,
			int updateFlags, IProgressMonitor monitor) {
		return false;
	}

	public boolean moveFile(final IResourceTree tree, final IFile source, final IFile destination,
			final int updateFlags, final IProgressMonitor monitor) {
		// Derived and ignored files are not in the repository: plain local move.
		if (SolroTor_FileRelated.isIgnored(source)) {
			return false;
		}
		// The runnable cannot assign a local variable, so it hands its result back through this
		// array.
		final boolean[] handled = new boolean[1];
		// The move asks questions and opens dialogs, so it runs on the UI thread (directly when
		// already there).
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				handled[0] = moveOnServer(tree, source, destination, updateFlags, monitor);
			}
		});
		// False tells the platform to do a plain local move itself.
		return handled[0];
	}

	private boolean moveOnServer(IResourceTree tree, IFile source, IFile destination, int updateFlags,
			IProgressMonitor monitor) {
		Shell shell = SolroTor_UIPlugin.getActiveShell();
		SolroTor_MoveAction action = new SolroTor_MoveAction();
		// When the action refuses the move, the file is still moved, but only locally, by the
		// platform.
		if (!action.validateMove(source, shell)) {
			return false;
		}
		try {
			String server = source.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			// A file that was never added to the repository only moves locally.
			if (SolroTor_FileRelated.isOutgoingFile(server, source)) {
				return false;
			}
			// checked out before the refactoring, not by the validator for it
			SolroTor_CorePlugin core = SolroTor_CorePlugin.getCorePlugin();
			boolean refactoring = core.isRefactorCall();
			// IFile equality decides membership. A file that the validator checked out for this
			// refactoring counts as not checked out.
			boolean checkedOut = SolroTor_Constants.CHECKED_OUT_TAG.equals(
					source.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME))
					&& !(refactoring && Arrays.asList(core.filesRefactored()).contains(source));
			action.move(source, destination, monitor, shell, refactoring, checkedOut, null);
			// move() checked the destination out, which wrote the server copy to its place; the
			// local move needs that place free, and brings the source's content (the version just
			// checked in) and keeps the local edits of a file that was not checked in.
			if (destination.exists()) {
				SolroTor_UIPlugin.closeEditor(destination);
				// FORCE deletes the server copy even when the workspace is out of sync with the
				// disk.
				tree.standardDeleteFile(destination, IResource.FORCE, monitor);
			}
			action.moveLocal(source, destination, updateFlags, monitor, tree);
			if (destination.exists()) {
				// the properties came with the source, whose status moveLocal cleared
				destination.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,
						SolroTor_Constants.CHECKED_OUT_TAG);
			}
		} catch (CoreException e) {
			// The error goes to the tree. Returning true still tells the platform that the hook
			// handled the move, so the platform does not move the file again.
			tree.failed(e.getStatus());
		}
		return true;
	}
}

/**
 * Checks out the read-only files an editor or a refactoring is about to change, and records those
 * of a refactoring with the core plug-in (SolroTor_CorePlugin.filesRefactored).
 */
class SolroTor_FileModificationValidator extends FileModificationValidator {

	public IStatus validateEdit(IFile[] files, final FileModificationValidationContext context) {
		Vector readOnly = new Vector();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isReadOnly()) {
				readOnly.add(files[i]);
			}
		}
		if (readOnly.isEmpty()) {
			// No read-only file: nothing to check out and no call to the UI thread.
			return Status.OK_STATUS;
		}
		final IFile[] toCheckout = (IFile[]) readOnly.toArray(new IFile[readOnly.size()]);
		SolroTor_CorePlugin core = SolroTor_CorePlugin.getCorePlugin();
		// Read on the calling thread, before syncExec, so the stack walk still sees the
		// refactoring framework's frames.
		boolean forRefactoring = core.isRefactorCall();
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// validateSave passes a null context, and a context's shell may not be an SWT
				// Shell; both cases fall back to the active shell.
				Shell shell = context != null && context.getShell() instanceof Shell
						? (Shell) context.getShell() : SolroTor_UIPlugin.getActiveShell();
				new SolroTor_CheckoutAction().checkout(toCheckout, "", shell, false);
			}
		});
		String stillReadOnly = null;
		for (int i = 0; i < toCheckout.length; i++) {
			// Success is judged only by the read-only flag afterwards. A cancelled or failed
			// checkout leaves the file read-only, and it is reported.
			if (toCheckout[i].isReadOnly()) {
				// Names are joined as, for example, "a.txt, b.txt".
				stillReadOnly = stillReadOnly == null ? toCheckout[i].getName()
						: stillReadOnly + ", " + toCheckout[i].getName();
			} else {
				if (forRefactoring) {
					// Only files that actually became writable are recorded for the refactoring.
					core.addRefactoredFile(toCheckout[i]);
				}
				refresh(toCheckout[i]);
			}
		}
		if (stillReadOnly != null) {
			return new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, stillReadOnly + " is read-only", null);
		}
		return Status.OK_STATUS;
	}

	public IStatus validateSave(IFile file) {
		// Null context: the check-out dialog uses the active shell.
		return validateEdit(new IFile[] { file }, null);
	}

	/**
	 * The checkout rewrote the file on disk; refresh it so that editors and refactorings find it in
	 * sync, when this thread may (it holds no rule, or one covering the file's refresh rule).
	 */
	private void refresh(IFile file) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		ISchedulingRule current = Job.getJobManager().currentRule();
		ISchedulingRule needed = workspace.getRuleFactory().refreshRule(file);
		// refreshLocal needs the file's refresh rule, and cannot run while the tree is locked or
		// under a rule that does not cover that one. In those cases the refresh is skipped.
		if (workspace.isTreeLocked() || (current != null && !current.contains(needed))) {
			return;
		}
		try {
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e) {
			SolroTor_UIPlugin.logStatus(e.getStatus());
		}
	}
}

package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;

/**
 * Compares a checked-out workspace file with its head version. Without differences the file is
 * unlocked (there is nothing to check in); otherwise a compare editor opens with the editable
 * workspace file on the left and the read-only head on the right. After promptOnExit(), closing
 * that editor asks whether to check the merged file in concurrently.
 */
public class SolroTor_CompareWithHeadAction extends SolroTor_FileActionDelegate
{
	/**
	 * Set through promptOnExit() before run. It is read when the compare editor closes.
	 */
	private boolean prompt = false;
	/**
	 * Stays false when run fails or stops early.
	 */
	private boolean diffs = false;

	/** Ask to check the file in when the compare editor is closed. */
	public void promptOnExit()
	{
		prompt = true;
	}

	/** Whether the last run found the file different from its head version. */
	public boolean hasDiffs()
	{
		return diffs;
	}

	public void run(IAction action)
	{
		final IFile file = file();
		if(file == null)
			return;
		try
		{
			String server = file.getProject().getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME);
			// Element 0 of the returned vector is the local path of the head copy.
			final String headPath = (String)SolroTor_FileRelated.createTempFile(server, file, null, null).get(0);
			byte[] head = Files.readAllBytes(new File(headPath).toPath());
			byte[] local = Files.readAllBytes(file.getLocation().toFile().toPath());
			// The comparison is byte for byte, so a file differing only in line endings or
			// encoding still counts as changed.
			diffs = !Arrays.equals(head, local);
			if(!diffs)
			{
				SolroTor_FileRelated.deleteTempFile(headPath);
				SolroTor_FileRelated.unlockFile(server, file, null);
				file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, null);
				SolroTor_FileStorage.setReadOnly(file, true);
				file.refreshLocal(IResource.DEPTH_ZERO, null);
				if(SolroTor_Decorator.getDecorator() != null)
					SolroTor_Decorator.getDecorator().refresh(file);
				return;
			}
			final HeadCompareInput input = new HeadCompareInput(file, new File(headPath));
			final IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
			// The listener is added after the editor opens, so it only sees later closes.
			CompareUI.openCompareEditorOnPage(input, page);
			page.addPartListener(new IPartListener2()
			{
				public void partClosed(IWorkbenchPartReference ref)
				{
					IWorkbenchPart closed = ref.getPart(false);
					// The match is by identity with this input, so closing another compare editor
					// on the same file is ignored.
					if(!(closed instanceof IEditorPart) || ((IEditorPart)closed).getEditorInput() != input)
						return;
					// Removed first so a second close event cannot prompt twice.
					page.removePartListener(this);
					// The head copy must live as long as the editor, because HeadNode reopens it
					// on every read.
					SolroTor_FileRelated.deleteTempFile(headPath);
					// Asked once the editor is gone, not while the workbench closes its editors.
					if(prompt && !PlatformUI.getWorkbench().isClosing())
						Display.getCurrent().asyncExec(new Runnable()
						{
							public void run()
							{
								askCheckin(file);
							}
						});
				}
			});
		}
		catch(CoreException e)
		{
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to compare with repository version", null, e.getStatus());
		}
		catch(IOException e)
		{
			ErrorDialog.openError(SolroTor_OpenRepFileAction.shell(part), "Unable to compare with repository version", null,
					new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
		}
	}

	/**
	 * Declining leaves the file checked out and unchanged.
	 */
	private void askCheckin(IFile file)
	{
		if(!MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(), "Check In", "Check in the merged file " + file.getName() + " ?"))
			return;
		SolroTor_CheckinConcurrentAction checkin = new SolroTor_CheckinConcurrentAction();
		checkin.setFile(file);
		// With a null part, the check-in's error dialogs use the active shell.
		checkin.setActivePart(null, null);
		checkin.run(null);
	}

	/**
	 * Workspace file (left, editable) against the head version in a temp file (right, read-only).
	 * Saving writes the merged left side into the workspace file.
	 */
	private static class HeadCompareInput extends CompareEditorInput
	{
		private final IFile file;
		private final File head;
		/**
		 * Kept so saveChanges can read the merged left side.
		 */
		private ResourceNode left;

		HeadCompareInput(IFile file, File head)
		{
			super(new CompareConfiguration());
			this.file = file;
			this.head = head;
			CompareConfiguration config = getCompareConfiguration();
			config.setLeftEditable(true);
			config.setRightEditable(false);
			config.setLeftLabel("Workspace: " + file.getFullPath().makeRelative());
			config.setRightLabel("Repository head: " + file.getName());
			setTitle("Compare " + file.getName() + " with head");
		}

		protected Object prepareInput(IProgressMonitor monitor)
		{
			left = new ResourceNode(file);
			// The head side takes the left side's type, so both sides get the same content viewer.
			return new DiffNode(left, new HeadNode(file, head, left.getType()));
		}

		public void saveChanges(IProgressMonitor monitor) throws CoreException
		{
			// super.saveChanges first flushes the viewer's edits into the left node. Only then is
			// its content current.
			super.saveChanges(monitor);
			// force = true writes even when the resource is out of sync with the disk; keepHistory
			// = true adds the old content to local history.
			file.setContents(new ByteArrayInputStream(left.getContent()), true, true, monitor);
			// Cleared so the editor does not ask to save the same changes again.
			setDirty(false);
		}
	}

	/** The head version of a file, read from its temp copy; same type and charset as the file. */
	private static class HeadNode implements ITypedElement, IEncodedStreamContentAccessor
	{
		private final IFile file;
		private final File head;
		private final String type;

		HeadNode(IFile file, File head, String type)
		{
			this.file = file;
			this.head = head;
			this.type = type;
		}

		public String getName()
		{
			return head.getName();
		}

		public Image getImage()
		{
			return CompareUI.getImage(type);
		}

		public String getType()
		{
			return type;
		}

		public InputStream getContents() throws CoreException
		{
			try
			{
				// A new stream is opened on each call; the caller closes it.
				return new FileInputStream(head);
			}
			catch(IOException e)
			{
				throw new CoreException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE, e.getMessage(), e));
			}
		}

		public String getCharset() throws CoreException
		{
			// The head copy is decoded with the workspace file's charset, so both sides read
			// alike.
			return file.getCharset();
		}
	}
}

package com.solrotor.eclipse.core;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.IUndoManager;
import org.eclipse.ltk.core.refactoring.IUndoManagerListener;
import org.eclipse.ltk.core.refactoring.RefactoringCore;

/**
 * Core singleton of the plug-in (one bundle holds core and UI): owns the server manager and tracks
 * refactorings, so that the move hook knows when a move is part of one and which files the file
 * modification validator checked out for it.
 */
public class SolroTor_CorePlugin {

	/** Qualifier of the plug-in's persistent resource properties. */
	public static final String Plugin_ID = "com.solrotor.eclipse.core";

	private static SolroTor_CorePlugin corePlugin;

	private final SolroTor_ServerManager serverManager;

	/**
	 * Volatile because the undo listener sets it on the thread performing the change, while the
	 * move hook and the validator read it on other threads, including the UI thread.
	 */
	private volatile boolean refactorCall = false;

	/** Files the validator checked out for the refactoring in progress (a synchronized Vector). */
	private final Vector refactoredFiles = new Vector();

	/** Follows refactorings performed through the LTK undo manager. */
	private final IUndoManagerListener undoListener = new IUndoManagerListener() {
		public void undoStackChanged(IUndoManager manager) {
			// only the perform notifications matter here
		}

		public void redoStackChanged(IUndoManager manager) {
			// only the perform notifications matter here
		}

		public void aboutToPerformChange(IUndoManager manager, Change change) {
			// Set before the change runs, so the move hook and the validator, called while it
			// runs, see a refactoring.
			setRefactorCall(true);
		}

		public void changePerformed(IUndoManager manager, Change change) {
			// Reset after every performed change, together with the recorded files, so a later
			// plain edit or move is not taken for part of this refactoring.
			setRefactorCall(false);
			clearRefactoredFiles();
		}
	};

	private SolroTor_CorePlugin() {
		serverManager = new SolroTor_ServerManager();
		// Registered once per singleton; shutdown removes it again.
		RefactoringCore.getUndoManager().addListener(undoListener);
	}

	/** Returns the singleton, creating it on first use. */
	public static synchronized SolroTor_CorePlugin getCorePlugin() {
		if (corePlugin == null) {
			corePlugin = new SolroTor_CorePlugin();
		}
		return corePlugin;
	}

	/** Drops the singleton and its undo listener; called when the bundle stops. */
	public static synchronized void shutdown() {
		if (corePlugin != null) {
			RefactoringCore.getUndoManager().removeListener(corePlugin.undoListener);
			corePlugin = null;
		}
	}

	public static SolroTor_ServerManager getServerManager() {
		return getCorePlugin().serverManager;
	}

	/**
	 * True while a refactoring runs: its change is being performed, or this thread is in the
	 * refactoring framework (which checks out the files a refactoring will change before it
	 * performs the change).
	 */
	public boolean isRefactorCall() {
		// The stack walk covers the check-outs the framework makes before aboutToPerformChange. It
		// sees only the calling thread's frames, so code already switched to the UI thread by
		// syncExec finds no refactoring frames and relies on the flag alone.
		return refactorCall || StackWalker.getInstance().walk(frames -> frames.anyMatch(
				frame -> frame.getClassName().startsWith("org.eclipse.ltk.core.refactoring.")));
	}

	public void setRefactorCall(boolean refactorCall) {
		this.refactorCall = refactorCall;
	}

	/** The files the validator checked out for the refactoring in progress. */
	public IFile[] filesRefactored() {
		synchronized (refactoredFiles) {
			// Sized and copied under the same lock, so a concurrent add cannot slip in between.
			return (IFile[]) refactoredFiles.toArray(new IFile[refactoredFiles.size()]);
		}
	}

	public void addRefactoredFile(IFile file) {
		synchronized (refactoredFiles) {
			// A file validated twice during one refactoring is recorded once.
			if (!refactoredFiles.contains(file)) {
				refactoredFiles.add(file);
			}
		}
	}

	public void clearRefactoredFiles() {
		refactoredFiles.clear();
	}
}

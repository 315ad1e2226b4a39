package com.solrotor.eclipse.ui;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator. Starts the core singleton and offers workbench helpers (shells, pages,
 * editors, log, images) and a registry of the open views ("SERVER_VIEW", "CR_VIEW").
 */
public class SolroTor_UIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.solrotor.eclipse.ui";

	private static SolroTor_UIPlugin plugin;

	/** Views registered by key. */
	private final HashMap listeners = new HashMap();

	public SolroTor_UIPlugin() {
		// Set here as well as in start, so getUIPlugin already returns this instance between
		// construction and start.
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Creates the core singleton at bundle start, so its undo listener follows refactorings
		// from the start, not only after first use.
		SolroTor_CorePlugin.getCorePlugin();
	}

	public void stop(BundleContext context) throws Exception {
		// Removes the undo listener before the bundle goes down.
		SolroTor_CorePlugin.shutdown();
		plugin = null;
		super.stop(context);
	}

	public static SolroTor_UIPlugin getUIPlugin() {
		return plugin;
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * The display's active shell, else the active workbench window's, else the first workbench
	 * window's; may be called from any thread.
	 */
	public static Shell getActiveShell() {
		final Shell[] shell = new Shell[1];
		// syncExec runs the code directly on the UI thread; a call from any other thread waits
		// until the UI thread has run it.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				shell[0] = Display.getDefault().getActiveShell();
				// No active shell, for example when focus is outside the application: fall back to
				// a workbench window's shell, or null when there is no window.
				if (shell[0] == null) {
					IWorkbenchWindow window = getWorkbenchWindow();
					shell[0] = window == null ? null : window.getShell();
				}
			}
		});
		return shell[0];
	}

	/** The shell of the active workbench window (or of the first one); UI thread. */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	/** The active page of the active workbench window (or of the first one); UI thread. */
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	private static IWorkbenchWindow getWorkbenchWindow() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
			// null only when no workbench window exists.
			window = windows.length > 0 ? windows[0] : null;
		}
		return window;
	}

	/** A dirty editor on the file in any workbench window, or null; UI thread. */
	public static IEditorPart isSaveRequired(IFile file) {
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IEditorPart[] editors = pages[j].getDirtyEditors();
				for (int k = 0; k < editors.length; k++) {
					// Editors whose input does not adapt to a file yield null and never match.
					if (file.equals(editors[k].getEditorInput().getAdapter(IFile.class))) {
						return editors[k];
					}
				}
			}
		}
		return null;
	}

	/** Opens the file in its default editor on the active page; failures are logged. */
	public static void openEditor(final IFile file) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = getActivePage();
				if (page != null) {
					try {
						// Editors must be opened on the UI thread; the caller waits until this is
						// done.
						IDE.openEditor(page, file);
					} catch (PartInitException e) {
						logStatus(e.getStatus());
					}
				}
			}
		});
	}

	/** Closes every editor on the file, without saving. */
	public static void closeEditor(final IFile file) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
				for (int i = 0; i < windows.length; i++) {
					IWorkbenchPage[] pages = windows[i].getPages();
					for (int j = 0; j < pages.length; j++) {
						// MATCH_INPUT finds the editors whose input equals a file editor input on
						// this file.
						IEditorReference[] refs = pages[j].findEditors(new FileEditorInput(file), null,
								IWorkbenchPage.MATCH_INPUT);
						// false: unsaved changes in those editors are discarded.
						pages[j].closeEditors(refs, false);
					}
				}
			}
		});
	}

	public static void logStatus(IStatus status) {
		Platform.getLog(SolroTor_UIPlugin.class).log(status);
	}

	protected void initializeImageRegistry(ImageRegistry registry) {
		registry.put("REFRESH", imageDescriptorFromPlugin(PLUGIN_ID, "icons/refresh.png"));
		registry.put("REPOSITORY", imageDescriptorFromPlugin(PLUGIN_ID, "icons/repository.png"));
	}

	/** The icon of a key ("REFRESH", "REPOSITORY"), or null. */
	public ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	public void addListener(String key, Object listener) {
		synchronized (listeners) {
			// A second registration under the same key replaces the first.
			listeners.put(key, listener);
		}
	}

	public Object getListener(String key) {
		synchronized (listeners) {
			return listeners.get(key);
		}
	}

	public void removeListener(String key) {
		synchronized (listeners) {
			listeners.remove(key);
		}
	}
}

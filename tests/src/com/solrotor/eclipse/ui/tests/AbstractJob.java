package com.solrotor.eclipse.ui.tests;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.views.navigator.IResourceNavigator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;

/**
 * Test helper shared by the job tests: a fresh stand-in repository, and the plug-in's action
 * delegates run on a real selection of a real view, as the workbench runs them.
 */
public abstract class AbstractJob {

	protected Fixture fx;
	protected final StringBuilder errors = new StringBuilder();
	/**
	 * Collects only ERROR entries. Tests search this text for errors that the plug-in logs instead
	 * of showing a dialog.
	 */
	private final org.eclipse.core.runtime.ILogListener logListener = (status, plugin) -> {
		if (status.getSeverity() == IStatus.ERROR)
			errors.append(status).append('\n');
	};

	@Before
	public void setUpRepository() throws Exception {
		fx = new Fixture();
		// JUnit creates a new instance for each test, so errors starts empty. The listener is
		// removed again in tearDownRepository.
		Platform.addLogListener(logListener);
	}

	@After
	public void tearDownRepository() throws Exception {
		Platform.removeLogListener(logListener);
		// Dialogs are closed before the editors. closeAllEditors(false) discards unsaved changes
		// without a prompt, and fx.dispose runs only after nothing holds the files open.
		Bot.closeDialogs();
		Bot.run(() -> page().closeAllEditors(false));
		fx.dispose();
	}

	protected static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	protected static IViewPart show(String viewId) {
		return Bot.ui(() -> page().showView(viewId));
	}

	/** Starts the delegate contributed under actionId on the objects, from the given view. */
	protected static Object start(String actionId, String viewId, Object... selection) throws Exception {
		// A new delegate is created from plugin.xml; it is not the instance that the view's menu
		// holds.
		Object delegate = Bot.delegate(actionId);
		IViewPart part = show(viewId);
		// Run asynchronously because the action may open a modal dialog. That would block a
		// syncExec, and the test thread has to answer the dialog with Bot. Returns before the
		// action has finished.
		Bot.async(() -> {
			// The IAction argument is null in every call, so the delegate must not rely on it.
			if (delegate instanceof IObjectActionDelegate)
				((IObjectActionDelegate) delegate).setActivePart(null, part);
			else
				((org.eclipse.ui.IViewActionDelegate) delegate).init(part);
			((org.eclipse.ui.IActionDelegate) delegate).selectionChanged(null, new StructuredSelection(selection));
			((org.eclipse.ui.IActionDelegate) delegate).run(null);
		});
		return delegate;
	}

	protected static final String NAVIGATOR = "org.eclipse.ui.views.ResourceNavigator";

	/** Waits until the Navigator shows the resource with that (decorated) label. */
	protected static void assertNavigatorLabel(IResource resource, String label) {
		TreeViewer viewer = ((IResourceNavigator) show(NAVIGATOR)).getViewer();
		// Revealed first because the tree creates items lazily; testFindItem finds only items that
		// already exist.
		Bot.run(() -> viewer.reveal(resource));
		// Decorations such as " [checked out]" are applied later, so the test waits instead of
		// reading the label once.
		Bot.waitUntil("Navigator label " + label, () -> Bot.ui(() -> {
			Widget item = viewer.testFindItem(resource);
			return item instanceof TreeItem && ((TreeItem) item).getText().equals(label);
		}));
	}

	protected IFile file(String path) {
		return fx.project.getFile(path);
	}
}

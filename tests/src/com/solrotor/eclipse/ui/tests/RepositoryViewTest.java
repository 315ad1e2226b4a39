/*
 * Checks the repository view against the fixture server. Directories are listed before files, F5
 * keeps expanded nodes while picking up new files, and a double-click opens the repository copy of
 * a file read-only or logs an error when the file is gone. The static helpers (tree, item, labels,
 * data, f5, doubleClick, errorDialog, editorText) are also imported by ShowAndSelectTest. They
 * reach SWT widgets through Bot.run, Bot.ui or Bot.async, and item and labels expand nodes first
 * so that child items exist before they are read.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** Job 4: the repository view lists directories then files, keeps expansion on F5 and opens repository files. */
public class RepositoryViewTest extends AbstractJob {

	static final String REPO_VIEW = "com.solrotor.eclipse.ui.repositoryview", CR_VIEW = "com.solrotor.eclipse.ui.crview";

	@Test
	public void listsSortedKeepsExpansionOnF5AndOpensTheRepositoryVersionReadOnly() throws Exception {
		fx.login();
		for (String p : new String[] { "Lib/x.txt", "docs/sub/y.txt", "Zed.txt" })
			Fixture.write(fx.generation, p, "x\n");
		TreeViewer v = tree(REPO_VIEW);
		// Directories docs, Lib and src come before the files top.txt and Zed.txt, and each group
		// is ordered ignoring case: Lib falls between docs and src, and Zed.txt after top.txt.
		// File labels carry the suffix " 1".
		assertEquals("docs,Lib,src,top.txt 1,Zed.txt 1", labels(v, item(v, fx.name)));
		assertEquals("A.txt 1,B.txt 1", labels(v, item(v, fx.name, "src")));
		// The result is ignored; the call only expands docs and sub, so the expansion string below
		// contains a nested branch.
		labels(v, item(v, fx.name, "docs", "sub"));
		// Written after src was listed, so C.java should appear there only after F5.
		Fixture.write(fx.generation, "src/C.java", "class C {\n}\n");
		// expanded renders each expanded item as label[children]. Lib is absent because nothing
		// ever expanded it, which gives fx.name + "[docs[sub[]]src[]]".
		String before = Bot.ui(() -> expanded(v.getTree().getItems()));
		assertEquals(fx.name + "[docs[sub[]]src[]]", before);
		f5(v);
		// An identical string after F5 shows that the same nodes are still expanded, and the next
		// line shows that src now also lists C.java.
		assertEquals(before, Bot.ui(() -> expanded(v.getTree().getItems())));
		assertEquals("A.txt 1,B.txt 1,C.java 1", labels(v, item(v, fx.name, "src")));
		// the Java editor on a repository file: JDT UI's calls into ICU4J must resolve
		doubleClick(v, item(v, fx.name, "src", "C.java 1"));
		assertEquals("class C {\n}\n", editorText("C.java"));
		// Offset 6 in "class C {\n}\n" is the C, since "class " is six characters long. The sleep
		// gives the editor time to react before the errors buffer is checked.
		Bot.run(() -> ((ITextEditor) page().getActiveEditor()).selectAndReveal(6, 1));
		Bot.sleep(1500);
		assertEquals("", errors.toString());

		doubleClick(v, item(v, fx.name, "src", "A.txt 1"));
		assertEquals("alpha\n", editorText("A.txt"));
		assertFalse(Bot.ui(() -> ((ITextEditor) page().getActiveEditor()).isEditable()));
		// The tree item is resolved while B.txt still shows in the view; the file is then deleted
		// from the fixture generation, so opening it must fail.
		new File(fx.generation, "src/B.txt").delete();
		TreeItem b = item(v, fx.name, "src", "B.txt 1");
		errorDialog("Unable to open repository file : File B.txt not found in directory src", () -> doubleClick(v, b));
	}

	/** Runs the action and waits for an error dialog "title : message": the test workbench logs them instead of showing them. */
	static void errorDialog(String text, Callable<?> action) throws Exception {
		// The log listener records every message logged while it is registered. The check uses
		// contains, so other messages do not matter. The finally block removes the listener even
		// when the wait gives up.
		StringBuilder log = new StringBuilder();
		ILogListener l = (s, p) -> log.append(s.getMessage());
		Platform.addLogListener(l);
		try {
			action.call();
			Bot.waitUntil(text, () -> log.toString().contains(text));
		} finally {
			Platform.removeLogListener(l);
		}
	}

	/**
	 * Returns the model element behind the item at that label path, read on the UI thread.
	 */
	static Object data(TreeViewer v, String... path) {
		TreeItem i = item(v, path);
		return Bot.ui(i::getData);
	}

	/** The view's TreeViewer, collapsed and refreshed. */
	static TreeViewer tree(String viewId) {
		// Collapsing and refreshing gives each caller a tree that starts collapsed and shows the
		// current repository contents, so item and expanded behave the same across tests.
		TreeViewer v = (TreeViewer) show(viewId).getSite().getSelectionProvider();
		Bot.run(() -> {
			v.collapseAll();
			v.refresh();
		});
		return v;
	}

	/** The item at that label path, expanding the items above it. */
	static TreeItem item(TreeViewer v, String... path) {
		// Each label is searched among the children of the previous match, and that match is
		// expanded first so its children are created. For ("name", "src", "A.txt 1") it searches
		// the roots, expands name, searches its children, expands src, then searches there. If
		// several items share a label, the last one wins, and a missing label fails with that
		// label as the message.
		return Bot.ui(() -> {
			TreeItem it = null;
			for (String label : path) {
				if (it != null)
					v.setExpandedState(it.getData(), true);
				TreeItem[] items = it == null ? v.getTree().getItems() : it.getItems();
				it = null;
				for (TreeItem i : items)
					if (i.getText().equals(label))
						it = i;
				assertNotNull(label, it);
			}
			return it;
		});
	}

	/** Expands the item and returns its children's labels. */
	static String labels(TreeViewer v, TreeItem item) {
		return Bot.ui(() -> {
			// Returns labels joined by commas with no spaces, such as "A.txt 1,B.txt 1", or ""
			// when the item has no children.
			v.setExpandedState(item.getData(), true);
			String s = "";
			for (TreeItem i : item.getItems())
				s += (s.isEmpty() ? "" : ",") + i.getText();
			return s;
		});
	}

	/**
	 * Depth first; it recurses only into expanded items, so collapsed branches and leaves add
	 * nothing, and an empty array gives "".
	 */
	static String expanded(TreeItem[] items) {
		String s = "";
		for (TreeItem i : items)
			if (i.getExpanded())
				s += i.getText() + "[" + expanded(i.getItems()) + "]";
		return s;
	}

	/**
	 * Sends a synthetic KeyDown event carrying F5 straight to the tree's listeners.
	 */
	static void f5(TreeViewer v) {
		Bot.run(() -> {
			Event e = new Event();
			e.keyCode = SWT.F5;
			v.getTree().notifyListeners(SWT.KeyDown, e);
		});
	}

	/**
	 * Selects the item and sends DefaultSelection, SWT's event for a double-click, asynchronously
	 * because opening may show a modal dialog. Returning null lets a call be used as a Callable in
	 * errorDialog.
	 */
	static Object doubleClick(TreeViewer v, TreeItem item) {
		Bot.async(() -> {
			v.getTree().setSelection(item);
			Event e = new Event();
			e.item = item;
			v.getTree().notifyListeners(SWT.DefaultSelection, e);
		});
		return null;
	}

	/** Waits for the active editor with that title and returns the text of the file it shows. */
	static String editorText(String title) throws Exception {
		// Waits for the expected title rather than for any editor, since an editor opened earlier
		// may still be active.
		Bot.waitUntil("editor " + title, () -> Bot.ui(() -> {
			IEditorPart e = page().getActiveEditor();
			return e != null && e.getTitle().equals(title);
		}));
		// The editor input must be an IURIEditorInput; the text is read from the file on disk as
		// UTF-8, not from the editor's document.
		IURIEditorInput in = (IURIEditorInput) Bot.ui(() -> page().getActiveEditor().getEditorInput());
		return new String(Files.readAllBytes(new File(in.getURI()).toPath()), "UTF-8");
	}
}

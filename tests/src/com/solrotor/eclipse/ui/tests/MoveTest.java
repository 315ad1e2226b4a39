/*
 * Exercises the repository provider's handling of workspace moves and of a JDT rename. A plain
 * move of a checked-out file should check it in, move it on the server and check out the new name.
 * A linked file whose move the server refuses still moves locally and leaves the server's file
 * list unchanged. A Java rename with reference updates checks out the referencing file, checks in
 * the edited files and moves the compilation unit, while a file already out stays out. Moves and
 * renames that open dialogs run through Bot.async so the test thread can answer them.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.refactoring.RenameSupport;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.junit.Test;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/** Job 14: moving or renaming a shared file moves it on the server and checks the new name out. */
public class MoveTest extends AbstractJob {

	@Test
	public void renameOfACheckedOutFileChecksItInMovesItAndChecksOutTheNewName() throws Exception {
		fx.share();
		IFile a = file("src/A.txt");
		// A.txt is checked out under CR 1 on the server and marked CHECKED_OUT, as the check-out
		// action would leave it.
		SpectrumSCM_FileWrapper.checkoutFile(fx.server, "src", a.getLocation().toOSString(), "1", 1);
		a.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, "CHECKED_OUT");
		// Edits the file on disk outside the workspace API, so the check-in has new content to
		// send.
		Files.write(a.getLocation().toFile().toPath(), "alpha edited\n".getBytes());
		Bot.async(() -> {
			try {
				// A relative destination resolves against the file's folder, so the target is
				// src/C.txt.
				a.move(new Path("C.txt"), true, null);
			} catch (Exception e) {
				errors.append(e);
			}
		});
		String result = Bot.answer("Result", "OK");
		assertTrue(result, result.contains("successfully checked in"));
		IFile c = file("src/C.txt");
		// Polls until the new file exists and the old one is gone.
		Bot.waitUntil("the move", () -> c.exists() && !a.exists());
		assertEquals("", errors.toString());
		assertFalse(new File(fx.generation, "src/A.txt").exists());
		assertEquals("alpha edited\n", fx.head("src/C.txt"));
		// The new name is locked for alice under CR 1 at its new local path.
		assertEquals("1|" + c.getLocation().toOSString(), fx.meta("src/C.txt").getProperty("lock.alice"));
		assertEquals("CHECKED_OUT", c.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertFalse(c.isReadOnly());
		assertEquals("alpha edited\n", Fixture.contents(c));
	}

	@Test
	public void aRefusedMoveOfALinkedFileStillMovesLocally() throws Exception {
		fx.share();
		File outside = new File(fx.root, "outside.txt");
		Files.write(outside.toPath(), "outside\n".getBytes());
		IFile link = file("src/Link.txt");
		// The link target sits outside the project, under the repository root.
		link.createLink(new Path(outside.getPath()), 0, null);
		// The server's file count in src before the move; the same count afterwards shows the
		// refused move changed nothing there.
		Vector before = SpectrumSCM_FileWrapper.getFiles(fx.server, "src");
		Bot.run(() -> {
			try {
				link.move(new Path("Moved.txt"), true, null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(file("src/Moved.txt").exists() && !link.exists());
		assertEquals(before.size(), SpectrumSCM_FileWrapper.getFiles(fx.server, "src").size());
	}

	@Test
	public void javaRenameOfAClassChecksOutAndInTheEditedFilesAndMovesTheUnit() throws Exception {
		// share copies only its three fixed paths, so the Java files are created in the project by
		// the loop below.
		Fixture.write(fx.generation, "src/p/A.java", "package p;\npublic class A {}\n");
		Fixture.write(fx.generation, "src/p/B.java", "package p;\npublic class B { A a; }\n");
		IProject project = fx.share();
		project.getFolder("src/p").create(true, true, null);
		// X.java enters the repository after share; src/p is created first because IFile.create
		// needs an existing parent.
		Fixture.write(fx.generation, "src/p/X.java", "package p;\nclass X {}\n");
		for (String name : new String[] { "A.java", "B.java", "X.java" }) {
			IFile f = file("src/p/" + name);
			f.create(new ByteArrayInputStream(fx.head("src/p/" + name).getBytes()), true, null);
			Fixture.setReadOnly(f, true);
		}
		IProjectDescription description = project.getDescription();
		// Sets the Java nature as the project's only nature.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IJavaProject java = JavaCore.create(project);
		// src is the only source folder, so p.A resolves to src/p/A.java.
		java.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry() }, null);
		IType a = java.findType("p.A");
		// an edit before the rename checks X.java out; the rename leaves it out
		ITextEditor x = Bot.ui(() -> (ITextEditor) IDE.openEditor(page(), file("src/p/X.java")));
		IDocument xText = Bot.ui(() -> x.getDocumentProvider().getDocument(x.getEditorInput()));
		Bot.async(() -> {
			// Validating the read-only X.java opens the check-out wizard; the text changes only if
			// validation succeeds.
			if (((ITextEditorExtension2) x).validateEditorInputState())
				xText.set("package p;\nclass X { int i; }\n");
		});
		Shell edit = Bot.shell("SolroTor Check Out");
		Bot.choose(edit, 0, "1 ");
		Bot.click(edit, "Finish");
		assertTrue(Bot.answer("Result", "OK").contains("Number of files checked out: 1"));
		Bot.async(() -> {
			try {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				// Renames A to C with reference updates, so B.java is edited and A.java becomes
				// C.java.
				RenameSupport.create(a, "C", RenameSupport.UPDATE_REFERENCES).perform(window.getShell(), window);
			} catch (Exception e) {
				errors.append(e);
			}
		});
		Shell wizard = Bot.shell("SolroTor Check Out");
		Bot.choose(wizard, 0, "1 ");
		Bot.click(wizard, "Finish");
		String checkout = Bot.answer("Result", "OK");
		// Two files are checked out for the rename, while X.java is already out.
		assertTrue(checkout, checkout.contains("Number of files checked out: 2"));
		String checkin = Bot.answer("Result", "OK");
		// The check-in lists B.java but neither X.java, which stays out, nor A.java.
		assertTrue(checkin, checkin.contains("src/p/B.java") && !checkin.contains("X.java"));
		assertFalse(checkin, checkin.contains("Error") || checkin.contains("A.java"));
		IFile c = file("src/p/C.java");
		Bot.waitUntil("the rename", () -> c.exists());
		assertEquals("", errors.toString());
		assertFalse(new File(fx.generation, "src/p/A.java").exists());
		// B.java on the server now refers to C.
		assertTrue(fx.head("src/p/B.java"), fx.head("src/p/B.java").contains("C a;"));
		assertEquals("1|" + c.getLocation().toOSString(), fx.meta("src/p/C.java").getProperty("lock.alice"));
		IFile xFile = file("src/p/X.java");
		assertEquals("CHECKED_OUT", xFile.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertFalse(xFile.isReadOnly());
		// The editor still holds the edit made to X.java before the rename.
		assertEquals("package p;\nclass X { int i; }\n", Bot.ui(xText::get));
		// the renamed declaration waits in the editor that the move opened on C.java
		Bot.run(() -> page().saveAllEditors(false));
		// Only after the save does C.java on disk hold the renamed declaration.
		assertTrue(Fixture.contents(c), Fixture.contents(c).contains("class C"));
	}
}

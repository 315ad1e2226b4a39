/*
 * Checks the Navigator's check-out action. The helper starts the action on the given files, picks
 * CR 1 in the wizard's first combo, presses Finish and returns the result text for the assertions.
 * One test mixes a repository file with a file that exists only in the workspace. The other turns
 * the workbench decorator off for the check-out and back on in finally before checking the label.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;

/** Job 5: Check Out from the Navigator, under a CR picked in the check-out wizard. */
public class CheckoutTest extends AbstractJob {

	@Test
	public void checksOutFilesAndReportsOneNotInTheRepository() throws Exception {
		fx.share();
		IFile a = file("src/A.txt"), extra = file("src/New.txt");
		// New.txt exists only locally, so the server reports it as not found and the count stays
		// at 1.
		extra.create(new ByteArrayInputStream("new\n".getBytes()), true, null);
		String result = checkOut(a, extra);
		assertTrue(result, result.contains("Number of files checked out: 1"));
		assertTrue(result, result.contains("New.txt not found in directory src"));
		assertFalse(a.isReadOnly());
		assertEquals("CHECKED_OUT", a.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertEquals("1|" + a.getLocation().toOSString(), fx.meta("src/A.txt").getProperty("lock.alice"));
		assertNavigatorLabel(a, "A.txt [checked out]");
	}

	@Test
	public void checksOutWhileTheDecoratorIsTurnedOff() throws Exception {
		fx.share();
		IFile a = file("src/A.txt"), b = file("src/B.txt");
		decorator(false);
		try {
			String result = checkOut(a, b);
			assertTrue(result, result.contains("Number of files checked out: 2"));
			// Turning the decorator off must not make the check-out log any error.
			assertEquals("", errors.toString());
		} finally {
			// Re-enabled in finally so that a failure cannot leave it off for later tests; the
			// label check below needs it on.
			decorator(true);
		}
		assertNavigatorLabel(b, "B.txt [checked out]");
	}

	/** Checks the files out from the Navigator under CR 1 and returns the result text. */
	private static String checkOut(IFile... files) throws Exception {
		start("com.solrotor.file.checkout", NAVIGATOR, (Object[]) files);
		Shell wizard = Bot.shell("SolroTor Check Out");
		Bot.choose(wizard, 0, "1 ");
		Bot.click(wizard, "Finish");
		return Bot.answer("Result", "OK");
	}

	private static void decorator(boolean enabled) {
		Bot.run(() -> {
			try {
				// setEnabled throws the checked CoreException, which the Runnable lambda cannot
				// pass on, so it is rethrown as an AssertionError.
				PlatformUI.getWorkbench().getDecoratorManager().setEnabled(SolroTor_Decorator.DECORATOR_ID, enabled);
			} catch (CoreException e) {
				throw new AssertionError(e);
			}
		});
	}
}

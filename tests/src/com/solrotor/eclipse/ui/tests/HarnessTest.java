package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** Placeholder: the tests run inside a live workbench with the plug-in installed. */
public class HarnessTest {
	@Test
	public void workbenchIsRunning() {
		assertTrue(PlatformUI.isWorkbenchRunning());
		assertNotNull(Platform.getBundle("com.solrotor.eclipse.ui"));
	}
}

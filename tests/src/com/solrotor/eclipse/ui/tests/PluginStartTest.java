/*
 * Checks through the running workbench that the server and CR views are registered and open as
 * their own classes, that the SolroTor repository provider type is known and that the decorator is
 * enabled. The test ends by requiring that nothing was written to the errors buffer while it ran.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.team.core.RepositoryProviderType;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

/** Job 1: the plug-in starts, its views open and its provider and decorator are registered. */
public class PluginStartTest extends AbstractJob {

	@Test
	public void viewsOpenAndProviderAndDecoratorAreRegistered() throws Exception {
		// Each id is looked up in the view registry before any view is opened, so a missing
		// registration fails here with the id in the message rather than later as a failed
		// instanceof check.
		for (String id : new String[] { SolroTor_ServerView.SERVER_VIEW_ID, "com.solrotor.eclipse.ui.crview" }) {
			IViewDescriptor d = PlatformUI.getWorkbench().getViewRegistry().find(id);
			assertNotNull("Window > Show View offers " + id, d);
		}
		assertTrue(show(SolroTor_ServerView.SERVER_VIEW_ID) instanceof SolroTor_ServerView);
		assertTrue(show("com.solrotor.eclipse.ui.crview") instanceof SolroTor_CRView);
		assertNotNull(RepositoryProviderType.getProviderType(SolroTor_RepositoryProvider.ID));
		assertTrue(PlatformUI.getWorkbench().getDecoratorManager().getEnabled("com.solrotor.eclipse.ui.decorator"));
		// Comparing with the empty string, rather than asserting emptiness, makes a failure print
		// whatever text was collected.
		assertEquals("", errors.toString());
	}
}

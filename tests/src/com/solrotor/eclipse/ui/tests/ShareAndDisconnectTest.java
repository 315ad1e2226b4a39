/*
 * Tests the Share Project wizard and the Disconnect action. The share test makes a new project,
 * instantiates the share wizard found in the team configurationWizards extension point, fills it
 * in, and checks the provider mapping, the stored server and local root, and that outgoing status
 * is judged relative to the local root. The disconnect test shows that disconnect unmaps a clean
 * project. It then shows that disconnect is refused while a file is marked checked out, leaving
 * the mapping and status in place, until Force Disconnect is chosen, which unmaps and clears the
 * status.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;

/** Jobs 3 and 8: Team > Share Project maps a project with its server and local root; Disconnect unmaps it. */
public class ShareAndDisconnectTest extends AbstractJob {

	@Test
	public void shareWizardMapsProjectWithServerAndLocalRoot() throws Exception {
		// The nanoTime suffix gives each run a new project name; the project is also stored in
		// fx.project.
		IProject p = fx.project = ResourcesPlugin.getWorkspace().getRoot().getProject("Share" + System.nanoTime());
		p.create(null);
		p.open(null);
		IConfigurationWizard wizard = null;
		// Scans every contribution to the extension point and instantiates the class of the one
		// whose id is the SolroTor share wizard. If none matches, wizard stays null and the init
		// call below fails.
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.team.ui.configurationWizards"))
			if ("com.solrotor.eclipse.ui.sharewizard".equals(e.getAttribute("id")))
				wizard = (IConfigurationWizard) e.createExecutableExtension("class");
		// Copied into a final local so that the lambda can capture it.
		IConfigurationWizard w = wizard;
		Bot.async(() -> {
			w.init(PlatformUI.getWorkbench(), p);
			new WizardDialog(page().getWorkbenchWindow().getShell(), w).open();
		});
		Shell s = Bot.shell("Share Project " + p.getName());
		// The last field gets " /src/ " with blanks and slashes; the assertion below expects the
		// stored local root to be plain "src".
		ReferenceAndLoginTest.fill(s, "localhost", "7777", "alice", "demo", "main", " /src/ ");
		Bot.click(s, "Finish");
		Bot.waitClosed(s);
		assertEquals(SolroTor_RepositoryProvider.ID, RepositoryProvider.getProvider(p).getID());
		assertEquals(fx.name, p.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME));
		assertEquals("src", p.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME));
		// the project root is the repository folder src
		assertFalse(SolroTor_FileRelated.isOutgoingFile(fx.name, p.getFile("A.txt")));
		// With the project root mapped to the repository's src, top.txt in the project stands for
		// src/top.txt, which does not exist in the repository, so it counts as outgoing.
		assertTrue(SolroTor_FileRelated.isOutgoingFile(fx.name, p.getFile("top.txt")));
	}

	@Test
	public void disconnectRefusedWhileCheckedOutUnlessForced() throws Exception {
		IProject p = fx.share();
		// Nothing is checked out yet, so disconnect unmaps the project and removes the server
		// property.
		start("com.solrotor.project.disconnect", NAVIGATOR, p);
		Bot.waitUntil("unmapped", () -> RepositoryProvider.getProvider(p) == null);
		assertNull(p.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME));

		// Maps the project again and marks A.txt as checked out, so the next disconnect is
		// refused.
		RepositoryProvider.map(p, SolroTor_RepositoryProvider.ID);
		IFile a = file("src/A.txt");
		a.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);
		start("com.solrotor.project.disconnect", NAVIGATOR, p);
		// Answering "Ok" leaves the project mapped and the file's checked-out status unchanged;
		// the message names the file.
		assertTrue(Bot.answer("Unable to disconnect", "Ok").contains("src/A.txt"));
		assertNotNull(RepositoryProvider.getProvider(p));
		assertEquals("CHECKED_OUT", a.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));

		start("com.solrotor.project.disconnect", NAVIGATOR, p);
		// "Force Disconnect" unmaps the project despite the checked-out file and clears the file's
		// status property.
		Bot.answer("Unable to disconnect", "Force Disconnect");
		Bot.waitUntil("unmapped", () -> RepositoryProvider.getProvider(p) == null);
		assertNull(a.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertEquals("", errors.toString());
	}
}

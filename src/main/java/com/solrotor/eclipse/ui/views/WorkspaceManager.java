package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.team.core.TeamException;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The report viewer program (the command CR reports are opened with), kept in the instance
 * preferences as "reportViewer".
 */
public class WorkspaceManager {

	private static final String NODE = "com.solrotor.eclipse.ui";

	private static final String KEY = "reportViewer";

	/** The viewer program, or null when none is set (reports then open in Eclipse). */
	public static String getViewer() {
		return InstanceScope.INSTANCE.getNode(NODE).get(KEY, null);
	}

	/** Stores the viewer program; an empty value or "NULL" removes it. */
	public static void setViewer(String viewer) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(NODE);
		// viewer must not be null. Trimming means a blank value also removes the setting.
		String value = viewer.trim();
		if (value.length() == 0 || value.equalsIgnoreCase("NULL")) {
			prefs.remove(KEY);
		} else {
			prefs.put(KEY, value);
		}
		try {
			// Flushing writes the change to disk now. If it fails, the failure is only logged and
			// the in-memory value stays for this session.
			prefs.flush();
		} catch (BackingStoreException e) {
			SolroTor_UIPlugin.logStatus(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", TeamException.UNABLE,
					"Could not store the report viewer: " + e.getMessage(), e));
		}
	}
}

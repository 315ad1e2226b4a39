package com.solrotor.eclipse.ui;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Names of the persistent properties the plug-in keeps on projects and files, and the status value
 * of a checked-out file.
 */
public class SolroTor_Constants {

	/** Status of a file: CHECKED_OUT_TAG while checked out, absent otherwise. */
	public static final QualifiedName STATUS_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status");

	/** Long name of the server a shared project belongs to. */
	public static final QualifiedName SERVER_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server");

	/** Repository directory the project root maps to ("" or absent: the repository root). */
	public static final QualifiedName LOCAL_ROOT_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "localroot");

	/**
	 * The value of STATUS_QUALIFIED_NAME while a file is checked out. Readers compare it with
	 * equals, so the exact text matters.
	 */
	public static final String CHECKED_OUT_TAG = "CHECKED_OUT";
}

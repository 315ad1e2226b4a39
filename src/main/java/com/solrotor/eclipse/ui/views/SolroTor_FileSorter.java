/*
 * Orders tree elements first by kind, with servers before remote directories, remote directories
 * before remote files, and everything else last, then by case-insensitive name. category gives
 * each kind its rank and compare subtracts ranks before comparing names.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Sorts servers, remote directories and remote files.
 * 
 */
public class SolroTor_FileSorter extends ViewerSorter {

	public int category(Object element) {
		if(element instanceof SolroTor_Server) {
			return 1;
		}
		if(element instanceof SolroTor_RemoteDir) {
			return 2;
		}
		if(element instanceof SolroTor_RemoteFile) {
			return 3;
		}

		return 4;
	}

	/**
	 * For example, a directory against a file gives 2 - 3 = -1, so the directory sorts first
	 * whatever the names.
	 */
	public int compare(Viewer viewer, Object obj1, Object obj2) {
		int c1 = category(obj1);
		int c2 = category(obj2);
		
		if(c1 != c2) {
			return c1-c2;
		}
		
		// Equal categories guarantee obj2 has the same type as obj1, so the second cast holds.
		if(obj1 instanceof SolroTor_RemoteDir) {
			String str1 = ((SolroTor_RemoteDir)obj1).getName();
			String str2 = ((SolroTor_RemoteDir)obj2).getName();
			if(str1 == null) { str1 = ""; }
			if(str2 == null) { str2 = ""; }
			return str1.compareToIgnoreCase(str2);
		}
		
		if(obj1 instanceof SolroTor_RemoteFile) {
			String str1 = ((SolroTor_RemoteFile)obj1).getName();
			String str2 = ((SolroTor_RemoteFile)obj2).getName();
			if(str1 == null) { str1 = ""; }
			if(str2 == null) { str2 = ""; }
			return str1.compareToIgnoreCase(str2);
		}
		
		// Servers and other elements compare by label text; the viewer must be a TreeViewer with a
		// WorkbenchLabelProvider or the cast fails.
		WorkbenchLabelProvider lp = (WorkbenchLabelProvider)((TreeViewer)viewer).getLabelProvider();
		String str1 = lp.getText(obj1);
		String str2 = lp.getText(obj2);
		if(str1 == null) { str1 = ""; }
		if(str2 == null) { str2 = ""; }
		return str1.compareToIgnoreCase(str2);
	}
}

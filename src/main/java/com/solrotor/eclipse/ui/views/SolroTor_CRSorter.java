/*
 * Orders two elements by a key specific to their type only when both are the same of the three
 * types. Mixed or other pairs fall back to the ViewerSorter default.
 */
package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the CR view: servers by label, CRs by number, CR files by repository path.
 */
public class SolroTor_CRSorter extends ViewerSorter {

	public int compare(Viewer viewer, Object o1, Object o2) {
		if (o1 instanceof SolroTor_CR && o2 instanceof SolroTor_CR) {
			// Integer.compare avoids the overflow that subtracting two CR numbers could hit.
			return Integer.compare(((SolroTor_CR) o1).getNumber(), ((SolroTor_CR) o2).getNumber());
		}
		if (o1 instanceof SolroTor_Server && o2 instanceof SolroTor_Server) {
			return ((SolroTor_Server) o1).getLabel(o1).compareToIgnoreCase(((SolroTor_Server) o2).getLabel(o2));
		}
		if (o1 instanceof SolroTor_CRFile && o2 instanceof SolroTor_CRFile) {
			return fullName((SolroTor_CRFile) o1).compareToIgnoreCase(fullName((SolroTor_CRFile) o2));
		}
		return super.compare(viewer, o1, o2);
	}

	private static String fullName(SolroTor_CRFile file) {
		// An empty path gives the bare name, so a root file "a.txt" sorts as "a.txt" and one under
		// "src" as "src/a.txt", with no leading slash.
		return file.getPath().length() == 0 ? file.getName() : file.getPath() + "/" + file.getName();
	}
}

package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.ui.SolroTor_Constants;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Lightweight decorator (id com.solrotor.eclipse.ui.decorator) that marks checked-out files with
 * " [checked out]".
 */
public class SolroTor_Decorator extends LabelProvider implements ILightweightLabelDecorator {

	public static final String DECORATOR_ID = "com.solrotor.eclipse.ui.decorator";

	/**
	 * The instance the workbench uses; while the decorator is disabled, one that no viewer listens
	 * to, so that its refresh does nothing.
	 */
	public static SolroTor_Decorator getDecorator() {
		IBaseLabelProvider provider = PlatformUI.getWorkbench().getDecoratorManager().getBaseLabelProvider(DECORATOR_ID);
		return provider instanceof SolroTor_Decorator ? (SolroTor_Decorator) provider : new SolroTor_Decorator();
	}

	public void decorate(Object element, IDecoration decoration) {
		// Adapting lets elements that are not resources themselves, but adapt to IResource, be
		// decorated too.
		IResource resource = Adapters.adapt(element, IResource.class);
		// Only existing files in open projects are decorated; folders, projects and inaccessible
		// files keep their plain label.
		if (!(resource instanceof IFile) || !resource.isAccessible()) {
			return;
		}
		try {
			if (SolroTor_Constants.CHECKED_OUT_TAG.equals(resource.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME))) {
				decoration.addSuffix(" [checked out]");
			}
		} catch (CoreException e) {
			// the file went away meanwhile: nothing to decorate
		}
	}

	/** Redecorates every element. */
	public void refresh() {
		fire(new LabelProviderChangedEvent(this));
	}

	/** Redecorates one resource. */
	public void refresh(IResource resource) {
		// An event naming an element redecorates only that resource, not the whole tree.
		fire(new LabelProviderChangedEvent(this, resource));
	}

	private void fire(final LabelProviderChangedEvent event) {
		// A non-null current display means this is the UI thread, so listeners run at once. Other
		// threads post the event asynchronously and do not wait for it.
		if (Display.getCurrent() != null) {
			fireLabelProviderChanged(event);
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					fireLabelProviderChanged(event);
				}
			});
		}
	}
}

/*
 * Turns the attribute names from element 0 of the CR vector into labelled text fields in a
 * two-column grid. Each edit is copied into a parallel values array by index, and getValues
 * returns those values as a new Vector in the same order.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.SolroTor_ServerManager;

import java.util.Vector;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the Create CR wizard: one text field per CR attribute (the names in element 0 of the CR
 * vector), in the server's attribute order.
 */
public class SolroTor_CreateCRPage extends WizardPage {

	private Vector attributes;
	/**
	 * Parallel to attributes: values[i] holds the text typed for attributes.get(i).
	 */
	private String[] values;

	public SolroTor_CreateCRPage(Vector crVector, Vector serverVector) {
		super("CreateCRPage", "Create CR", null);
		attributes = (Vector) crVector.get(0);
		values = new String[attributes.size()];
		// Filled with "", so getValues yields empty strings rather than nulls for fields left
		// untouched.
		for (int i = 0; i < values.length; i++)
			values[i] = "";
		setDescription("New CR on " + SolroTor_ServerManager.buildName(serverVector));
	}

	public void createControl(Composite parent) {
		Composite com = new Composite(parent, SWT.NONE);
		com.setLayout(new GridLayout(2, false));
		for (int i = 0; i < values.length; i++) {
			new Label(com, SWT.NONE).setText(attributes.get(i) + ":");
			final Text text = new Text(com, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Final copy of i, so each listener writes into its own slot.
			final int index = i;
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					values[index] = text.getText();
				}
			});
		}
		setControl(com);
	}

	/** The attribute values typed, in attribute order. */
	public Vector getValues() {
		// A new Vector on each call; SolroTor_CreateGenCRPage appends the chosen user to it after
		// these values.
		Vector result = new Vector();
		for (int i = 0; i < values.length; i++)
			result.add(values[i]);
		return result;
	}
}

package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Page of the Create General CR wizard: the attribute fields of the Create CR page plus the user
 * the new CR is assigned to. Without a user list from the server only the current user is offered.
 */
public class SolroTor_CreateGenCRPage extends SolroTor_CreateCRPage {

	private Vector users;
	private String user;

	public SolroTor_CreateGenCRPage(Vector crVector, Vector users, Vector serverVector) {
		super(crVector, serverVector);
		setTitle("Create General CR");
		// With a null or empty list, only the user name from the server vector is offered, so
		// users.get(0) and the combo always have an entry.
		if (users == null || users.isEmpty()) {
			users = new Vector();
			users.add(serverVector.get(SolroTor_Server.VEC_USER_NAME_INDEX));
		}
		this.users = users;
		// The initial value equals the combo's preselected entry 0.
		user = (String) users.get(0);
	}

	public void createControl(Composite parent) {
		super.createControl(parent);
		// The superclass's control is a two-column grid, so the label and the combo form one more
		// row.
		Composite com = (Composite) getControl();
		new Label(com, SWT.NONE).setText("Assign to:");
		final Combo combo = new Combo(com, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (int i = 0; i < users.size(); i++)
			combo.add((String) users.get(i));
		combo.select(0);
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				user = combo.getText();
			}
		});
	}

	/** The attribute values in attribute order, then the user to assign the CR to. */
	public Vector getValues() {
		Vector result = super.getValues();
		// The user always comes last, after every attribute value.
		result.add(user);
		return result;
	}
}

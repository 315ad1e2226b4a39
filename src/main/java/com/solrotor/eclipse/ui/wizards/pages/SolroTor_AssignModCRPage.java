/*
 * Builds a form from the CR vector: element 0 names the attributes shown as text fields, and
 * element 1 lists the phases offered. Edits go straight into a copied attribute map and into
 * fields for the action, target user, target phase and modification info. The wizard reads these
 * through the getters. Radio buttons switch the action, and the user and phase combos are enabled
 * only for assigning.
 */
package com.solrotor.eclipse.ui.wizards.pages;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the Assign/Modify CR wizard: the CR's attributes for editing, the action (assign to a
 * user and phase, progress to the next phase, or only save the attributes) and the modification
 * info recorded with it.
 */
public class SolroTor_AssignModCRPage extends WizardPage {

	/**
	 * Codes returned by getCrActionType; the ATTRIBUTES_ONLY default matches the radio preselected
	 * in createControl.
	 */
	public static final int ASSIGN = 0;
	public static final int PROGRESS = 1;
	public static final int ATTRIBUTES_ONLY = 2;

	private Vector attributeNames;
	private HashMap attributes;
	private Vector users;
	private Vector phases;
	private int actionType = ATTRIBUTES_ONLY;
	private String toUser;
	private String toPhase;
	private String modInfo = "";
	private Combo userCombo;
	private Combo phaseCombo;

	public SolroTor_AssignModCRPage(SolroTor_CR cr, Vector crVector, Vector users, boolean assignPerms) {
		super("AssignModCRPage", "Assign/Modify CR " + cr.getName(), null);
		attributeNames = (Vector) crVector.get(0);
		// Attributes not on the form keep their values, so an untouched form equals the CR's map.
		attributes = new HashMap(cr.getAttributes());
		// Named attributes missing from the CR get "", so setText in createControl never receives
		// null.
		for (int i = 0; i < attributeNames.size(); i++)
			if (attributes.get(attributeNames.get(i)) == null)
				attributes.put(attributeNames.get(i), "");
		this.users = users;
		phases = new Vector((Vector) crVector.get(1));
		// With no phases from the server, the current phase is the only choice, so phases.get(0)
		// below and phaseCombo.select(0) always find an entry.
		if (phases.isEmpty())
			phases.add(cr.getCurrentPhase());
		// An empty user list leaves toUser null and the user combo empty.
		toUser = users.isEmpty() ? null : (String) users.get(0);
		toPhase = (String) phases.get(0);
		setDescription(assignPerms ? "Assign the CR to a user and phase, progress it or change its attributes."
				: "Assign the CR to yourself, progress it or change its attributes.");
	}

	public void createControl(Composite parent) {
		Composite com = new Composite(parent, SWT.NONE);
		com.setLayout(new GridLayout(2, false));

		for (int i = 0; i < attributeNames.size(); i++) {
			final String name = (String) attributeNames.get(i);
			new Label(com, SWT.NONE).setText(name + ":");
			final Text text = new Text(com, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setText((String) attributes.get(name));
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					attributes.put(name, text.getText());
				}
			});
		}

		createRadio(com, "Assign", ASSIGN);
		createRadio(com, "Progress", PROGRESS);
		// Only the last radio is preselected; setSelection fires no selection event, so actionType
		// keeps its initial ATTRIBUTES_ONLY.
		createRadio(com, "Modify attributes only", ATTRIBUTES_ONLY).setSelection(true);

		new Label(com, SWT.NONE).setText("User:");
		userCombo = new Combo(com, SWT.READ_ONLY | SWT.DROP_DOWN);
		userCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (int i = 0; i < users.size(); i++)
			userCombo.add((String) users.get(i));
		// On an empty list this select is ignored; otherwise it matches toUser's initial
		// users.get(0) until the user picks another entry.
		userCombo.select(0);
		userCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toUser = userCombo.getText();
			}
		});

		new Label(com, SWT.NONE).setText("Phase:");
		phaseCombo = new Combo(com, SWT.READ_ONLY | SWT.DROP_DOWN);
		phaseCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (int i = 0; i < phases.size(); i++)
			phaseCombo.add((String) phases.get(i));
		phaseCombo.select(0);
		phaseCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toPhase = phaseCombo.getText();
			}
		});

		new Label(com, SWT.NONE).setText("Modification info:");
		final Text info = new Text(com, SWT.BORDER);
		info.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		info.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				modInfo = info.getText();
			}
		});

		// This must run after both combos exist, since it dereferences them; for the default
		// action it disables both.
		updateAssignControls();
		setControl(com);
	}

	private Button createRadio(Composite com, String label, final int type) {
		final Button button = new Button(com, SWT.RADIO);
		button.setText(label);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		button.setLayoutData(data);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT radios also fire when deselected, so only the newly selected button updates
				// actionType.
				if (button.getSelection()) {
					actionType = type;
					updateAssignControls();
				}
			}
		});
		return button;
	}

	/** User and phase only matter when assigning. */
	private void updateAssignControls() {
		userCombo.setEnabled(actionType == ASSIGN);
		phaseCombo.setEnabled(actionType == ASSIGN);
	}

	/** ASSIGN, PROGRESS or ATTRIBUTES_ONLY. */
	public int getCrActionType() {
		return actionType;
	}

	/** Attribute name to value, as edited. */
	public HashMap getNewAttributes() {
		// A copy is returned, so changes made by the caller do not reach the page's map.
		return new HashMap(attributes);
	}

	public String getToUser() {
		return toUser;
	}

	public String getToPhase() {
		return toPhase;
	}

	public String getModInfo() {
		return modInfo;
	}
}

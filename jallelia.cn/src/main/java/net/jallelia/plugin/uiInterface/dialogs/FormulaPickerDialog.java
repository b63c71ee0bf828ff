/*
 * A single-selection list dialog that offers the entries of Constants.FORMULAS. create() sets the
 * title, message, selection mode and elements before the widgets exist, and createDialogArea adds
 * a one-column container holding an empty label below the standard list. After the user picks an
 * entry, getFormula reads the first selected element as a String.
 */
package net.jallelia.plugin.uiInterface.dialogs;

import net.jallelia.plugin.common.Constants;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class FormulaPickerDialog extends ElementListSelectionDialog {
	public FormulaPickerDialog(Shell parent, ILabelProvider renderer) {
		super(parent, renderer);
	}

	@Override
	public void create() {
		setTitle("频谱公式选择");
		setMessage("请选择频谱公式");
		setMultipleSelection(false);
		// The widgets read the title, message and elements while super.create() makes them.
		setElements(Constants.FORMULAS);
		super.create();
	}

	/**
	 * Casts element 0 of the selection to String, so it needs at least one selected entry and
	 * String entries in Constants.FORMULAS. An empty selection fails on the index and any other
	 * type fails on the cast.
	 */
	public String getFormula() {
		Object[] selected = this.getSelectedElements();
		String selectString = (String) selected[0];
		return selectString;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		final GridLayout layout = new GridLayout(1, false);
		// This replaces the layout data set two lines up, so the container fills and grabs space
		// in both directions.
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(layout);
		createSpacer(container);
		return area;
	}

	// empty spacer label
	private void createSpacer(Composite container) {
		// The empty label takes one row in the one-column grid, which leaves blank space under the
		// list.
		new Label(container, SWT.NONE);
		GridData dataSpacer = new GridData();
		dataSpacer.grabExcessHorizontalSpace = true;
		dataSpacer.horizontalAlignment = GridData.FILL;

	}


	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {

	}

	@Override
	protected void okPressed() {
		// Runs before super.okPressed, which closes the dialog and disposes its widgets.
		saveInput();
		super.okPressed();
	}
}

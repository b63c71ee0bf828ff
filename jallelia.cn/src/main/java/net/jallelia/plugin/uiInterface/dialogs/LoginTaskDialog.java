/*
 * A title-area dialog that asks for a login code in one bordered text field. When the user presses
 * OK, the field's text is copied into workerStr before the dialog closes and disposes the widget.
 * Callers read that copy afterwards through getWorkerStr, which stays null if the dialog was
 * cancelled.
 */
package net.jallelia.plugin.uiInterface.dialogs;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 登录码输入对话框
 */

public class LoginTaskDialog extends TitleAreaDialog {

	private Text txtWorkerStr;

	private String workerStr;

	public LoginTaskDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		// The title and message are set after super.create() because the title area's widgets only
		// exist once it has run.
		super.create();
		// Use custom title bar
		setTitle("Code");
		// INFORMATION puts the information icon next to the message.
		setMessage("请输入您的登录密码", IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		final GridLayout layout = new GridLayout(1, false);
		// This replaces the layout data set two lines up, so the container fills the dialog area
		// both ways.
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		container.setLayout(layout);
		createWorkerStr(container);
		return area;
	}

	private void createWorkerStr(Composite container) {
		// label
		Label lbtWorkerStr = new Label(container, SWT.NONE);
		lbtWorkerStr.setText("Code");
		// This GridData is attached to the text field, not the label, so the field stretches
		// across the single column and the label keeps its default size above it.
		GridData dataWorkerStr = new GridData();
		dataWorkerStr.grabExcessHorizontalSpace = true;
		dataWorkerStr.horizontalAlignment = GridData.FILL;

		// text
		txtWorkerStr = new Text(container, SWT.BORDER);
		txtWorkerStr.setLayoutData(dataWorkerStr);
	}


	@Override
	protected boolean isResizable() {
		return true;
	}

	// save content of the Text fields because they get disposed
	// as soon as the Dialog closes
	private void saveInput() {
		// The text is read here because the Text widget is disposed when the dialog closes.
		workerStr = txtWorkerStr.getText();
	}

	@Override
	protected void okPressed() {
		saveInput();
		super.okPressed();
	}

	/**
	 * Returns null until OK has been pressed, and the entered text, which may be empty,
	 * afterwards.
	 */
	public String getWorkerStr() {
		return workerStr;
	}

}

/*
 * Shows four coverage values read-only in a title-area dialog. The constructor takes the first
 * four strings of the results list in the order statement, branch, loop, strict condition.
 * createDialogArea then builds a two-column grid with one label and one disabled text field per
 * value. Pressing OK copies the field texts back into the string fields, and the getters return
 * those strings. Because the fields cannot be edited, the getters yield the constructor's values
 * whether or not OK was pressed.
 */
package net.jallelia.plugin.uiInterface.dialogs;

import java.util.ArrayList;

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
 * 覆盖率结果对话框
 * 以只读方式展示语句、分支、循环及严格条件覆盖率
 */
public class ResultDialog extends TitleAreaDialog {

	// data
	private Text txtStaCov;
	private Text txtBranCov;
	private Text txtLoopCov;
	private Text txtStrictConCov;

	// data bind
	private String staCov;

	private String branCov;

	private String loopCov;

	private String strictConCov;

	/**
	 * results must hold at least four entries or get throws IndexOutOfBoundsException, and entries
	 * past index 3 are ignored. A null entry only fails later, when SWT's Text.setText rejects
	 * null while the area is built.
	 */
	public ResultDialog(Shell parentShell, ArrayList<String> results) {
		super(parentShell);
		this.staCov = results.get(0);
		this.branCov = results.get(1);
		this.loopCov = results.get(2);
		this.strictConCov = results.get(3);
	}

	@Override
	public void create() {
		super.create();
		// Use custom title bar
		setTitle("Submit");
		// A null message leaves the message line under the title empty.
		setMessage(null);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Each create* method adds a label and then a text field, so with two columns each pair
		// fills one row, and the call order below sets the row order.
		final GridLayout layout = new GridLayout(2, false);
		GridData grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		// These hints ask for a container 250 wide and 450 high, and isResizable lets the user
		// enlarge the dialog from there.
		grid.widthHint = 250;
		grid.heightHint = 450;
		container.setLayoutData(grid);
		container.setLayout(layout);
		createStaCov(container);
		createBranCov(container);
		createLoopCov(container);
		createStrictConCov(container);
		return area;
	}

	private void createStaCov(Composite container) {
		Label lbtstaCov = new Label(container, SWT.NONE);
		lbtstaCov.setText("Statement Coverage");
		GridData datastaCov = new GridData();
		datastaCov.grabExcessHorizontalSpace = true;
		datastaCov.horizontalAlignment = GridData.FILL;
		// The preferred width is only 20, but FILL with grabbed space lets the field widen to fill
		// its column as the dialog grows.
		datastaCov.widthHint = 20;

		txtStaCov = new Text(container, SWT.BORDER);
		txtStaCov.setLayoutData(datastaCov);
		txtStaCov.setText(staCov);
		// A disabled field can be neither edited nor focused, so the text stays exactly the value
		// passed to the constructor.
		txtStaCov.setEnabled(false);
	}

	private void createBranCov(Composite container) {
		Label lbtbranCov = new Label(container, SWT.NONE);
		lbtbranCov.setText("Branch Coverage");
		GridData databranCov = new GridData();
		databranCov.grabExcessHorizontalSpace = true;
		databranCov.horizontalAlignment = GridData.FILL;
		databranCov.widthHint = 20;
		txtBranCov = new Text(container, SWT.BORDER);
		txtBranCov.setLayoutData(databranCov);
		txtBranCov.setText(branCov);
		txtBranCov.setEnabled(false);
	}

	private void createLoopCov(Composite container) {
		Label lbtloopCov = new Label(container, SWT.NONE);
		lbtloopCov.setText("Loop Coverage");
		GridData dataloopCov = new GridData();
		dataloopCov.grabExcessHorizontalSpace = true;
		dataloopCov.horizontalAlignment = GridData.FILL;
		dataloopCov.widthHint = 20;

		txtLoopCov = new Text(container, SWT.BORDER);
		txtLoopCov.setLayoutData(dataloopCov);
		txtLoopCov.setText(loopCov);
		txtLoopCov.setEnabled(false);
	}

	private void createStrictConCov(Composite container) {
		Label lbtstrictConCov = new Label(container, SWT.NONE);
		lbtstrictConCov.setText("Strict Condition Coverage");
		GridData datastrictConCov = new GridData();
		datastrictConCov.grabExcessHorizontalSpace = true;
		datastrictConCov.horizontalAlignment = GridData.FILL;
		datastrictConCov.widthHint = 20;

		txtStrictConCov = new Text(container, SWT.BORDER);
		txtStrictConCov.setLayoutData(datastrictConCov);
		txtStrictConCov.setText(strictConCov);
		txtStrictConCov.setEnabled(false);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	// save content of the Text fields because they get disposed
	// as soon as the Dialog closes
	private void saveInput() {
		// The fields are disabled, so this re-reads the same strings the constructor stored, just
		// before the widgets are disposed.
		staCov = txtStaCov.getText();
		branCov = txtBranCov.getText();
		loopCov = txtLoopCov.getText();
		strictConCov = txtStrictConCov.getText();
	}

	@Override
	protected void okPressed() {
		saveInput();
		super.okPressed();
	}

	public String getStaCov() {
		return staCov;
	}

	public String getBranCov() {
		return branCov;
	}

	public String getLoopCov() {
		return loopCov;
	}

	public String getStrictConCov() {
		return strictConCov;
	}

}

/*
 * A modal dialog that lists CaseObjects as radio buttons, each labelled with its script template
 * name. The first button starts selected, and a listener on each button records its list position
 * in selectedIndex when it becomes selected. getSelectedProjectName returns the list element at
 * that position. The dialog always has the title "Selection dialog" and opens at 450 by 300.
 */
package net.jallelia.plugin.uiInterface.dialogs;

import java.util.List;

import net.jallelia.plugin.resources.objectStructure.CaseObject;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectProjectDialog extends Dialog {
    /**
     * Held by reference as passed in, so getSelectedProjectName reads the list's contents at the
     * time of the call.
     */
    private List<CaseObject> projectNameList;
    /**
     * Starts at 0 to match the preselected first button, so if the user never clicks, the first
     * item is returned.
     */
    private int selectedIndex = 0;

    public SelectProjectDialog(Shell parentShell, List<CaseObject> projectNames) {
        super(parentShell);
        this.projectNameList = projectNames;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        for (int i = 0; i < projectNameList.size(); i++) {
            // A final copy is needed for capture by the anonymous listener, and each button keeps
            // its own value; the third button, for example, sets selectedIndex to 2.
            final int index = i;
            projectNameList.get(i).getName();
            String projectName = projectNameList.get(i).getScriptTemplateName();
            // Radio buttons that share the same parent composite deselect one another, so at most
            // one stays selected.
            final Button button = new Button(container, SWT.RADIO);
            button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            button.setText(projectName);
            if (i == 0) {
                button.setSelection(true);
            }
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Radio buttons also fire on deselection; only the button now selected sets
                    // the index.
                    if (button.getSelection())
                        selectedIndex = index;
                }
            });
        }
        return container;
    }

    public CaseObject getSelectedProjectName() {
        // With an empty list no buttons are created and get(0) throws IndexOutOfBoundsException.
        return projectNameList.get(selectedIndex);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Selection dialog");
    }

    @Override
    protected Point getInitialSize() {
        // The size is fixed regardless of how many radio buttons the list produces.
        return new Point(450, 300);
    }
}

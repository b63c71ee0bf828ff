/*
 * Builds an Eclipse view whose parent uses a StackLayout holding a prompt label and seven result
 * panels, one per result kind, and shows one of them at a time. createPartControl creates every
 * panel once, each a Table wrapped by a JFace TableViewer with a ResultContentProvider and a
 * kind-specific label provider. The programming, C++ and Python tables sit inside a GridLayout
 * composite under a summary label. Callers then pick a panel with a switchTo method, which makes
 * it the stack's top control and hands it the results as viewer input. The switch methods rely on
 * layout, which only createPartControl assigns, so they must run after it.
 */
package net.jallelia.plugin.views;

import java.util.List;

import net.jallelia.plugin.resources.objectStructure.ScoreResult;
import net.jallelia.plugin.resources.provider.AppiumResultLabelProvider;
import net.jallelia.plugin.resources.provider.DebuggingResultLabelProvider;
import net.jallelia.plugin.resources.provider.ProgrammingResultLabelProvider;
import net.jallelia.plugin.resources.provider.ResultContentProvider;
import net.jallelia.plugin.resources.provider.SeleniumResultLabelProvider;
import net.jallelia.plugin.resources.provider.TestingResultLabelProvider;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;
import org.json.JSONArray;

public class ResultView extends ViewPart {

	private Table tableTesting;
	private Table tableProgramming;
	private Table tableCpp;
	private Table tablePython;
	private Table tableDebugging;
	private Table tableSelenium;
	private Table tableAppium;
	/**
	 * Programming, C++ and Python results show as a composite with a summary label above the
	 * table, so the composite, not the table, becomes the stack's top control.
	 */
	private Composite programmingComp;
	private Label labelProgramming;
	private Composite cppComp;
	private Composite cppLabelComp;
	private Label labelCpp;
	private Composite pythonComp;
	private Label labelpython;
	/**
	 * Each viewer wraps the table of the same kind and is created right after that table.
	 */
	private TableViewer tableViewerTesting;
	private TableViewer tableViewerProgramming;
	private TableViewer tableViewerSelenium;
	private TableViewer tableViewerAppium;
	private TableViewer tableViewerCpp;
	private TableViewer tableViewerPython;
	private TableViewer tableViewerDebugging;
	/**
	 * Returned by getMessage; no method of this class reassigns it.
	 */
	private String message = "Initial message";

	/**
	 * Stack layout of parent; its topControl is the only child shown, and each switch method
	 * replaces it.
	 */
	private StackLayout layout;
	/**
	 * Prompt shown before any results exist, and the focus target of setFocus.
	 */
	private Label label;
	/**
	 * Kept so the create methods can add their controls to it and refresh can lay it out again.
	 */
	private Composite parent;

	/**
	 * Passing the focus request to label
	 */
	public void setFocus() {
		label.setFocus();
	}

	/**
	 * Repaints pending areas of the testing table and re-reads the programming viewer's input. It
	 * then lays out parent again, which is what makes a topControl change from a switch method
	 * visible, since those methods don't lay out parent themselves.
	 */
	public void refresh() {
		tableTesting.update();
		tableViewerProgramming.refresh();
		parent.update();
		parent.layout();

	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		// Stored first because every create method below adds its controls to this field.
		this.parent = parent;
		StackLayout layout = new StackLayout();
		parent.setLayout(layout);
		// Created as the first stacked child; the stack shows no child until topControl is set.
		label = new Label(parent, SWT.READ_ONLY);
		label.setText("Please  use  \"JalleLia  ->  Run\"  to  run  the  program  and  get  the  result.  ");
		createProgrammingView();
		createTestingView();
		createCppView();
		createPythonView();
		createDebuggingView();
		createSeleniumView();
		createAppiumView();
		// Must be assigned before switchToDefaultView, which writes layout.topControl; the create
		// methods don't use this field.
		this.layout = layout;
		// After creating all the views, let a default one on top

		switchToDefaultView();
	}

	/**
	 * Builds the C++ panel: a GridLayout composite with a 16-point summary label over a
	 * four-column table.
	 */
	private void createCppView() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		GridLayout gridLayout = new GridLayout();
		cppComp = new Composite(parent, SWT.SINGLE);

		cppComp.setLayoutData(gridData);
		cppComp.setLayout(gridLayout);
		labelCpp = new Label(cppComp, SWT.NONE);
		// Each label gets its own Font; the dispose listener frees it together with the label,
		// since SWT fonts hold native resources that garbage collection doesn't release.
		labelCpp.setFont(new Font(Display.getCurrent(), "\u7039\u5b29\u7d8b", 16, SWT.NONE));
		labelCpp.addDisposeListener(e -> labelCpp.getFont().dispose());
		// The long blank text gives the label a wide preferred size at first layout, leaving room
		// for the summary text that switchToCppView sets later without laying out again.
		labelCpp.setText("                                                                                                                                                                                                        ");
		tableCpp = new Table(cppComp, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tableCpp.setHeaderVisible(true);
		tableCpp.setLayoutData(gridData);
		tableCpp.setLinesVisible(true);
		String tableHeaderCpp[] = { "Project", "Testcase", "Result", "Message" };
		for (int i = 0; i < tableHeaderCpp.length; i++) {
			TableColumn tableColumn = new TableColumn(tableCpp, SWT.NONE);
			tableColumn.setText(tableHeaderCpp[i]);
			// Index 3 is the Message column, widened to 400; the other three columns take 160.
			if (i == 3) {
				tableColumn.setWidth(400);
			} else {
				tableColumn.setWidth(160);
			}
		}
		tableViewerCpp = new TableViewer(tableCpp);
		tableViewerCpp.setContentProvider(new ResultContentProvider());
		// C++ rows use the same label provider as the programming and Python tables.
		tableViewerCpp.setLabelProvider(new ProgrammingResultLabelProvider());
	}

	/**
	 * Builds the Appium panel as a bare three-column table placed straight into the stack. Unlike
	 * the other panels, its input is a List of ScoreResult, not a JSONArray.
	 */
	private void createAppiumView() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		tableAppium = new Table(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tableAppium.setHeaderVisible(true);
		tableAppium.setLayoutData(gridData);
		tableAppium.setLinesVisible(true);
		String tableHeaderTesting[] = { "Name", "Score", "Time" };
		for (int i = 0; i < tableHeaderTesting.length; i++) {
			TableColumn tableColumn = new TableColumn(tableAppium, SWT.NONE);
			tableColumn.setText(tableHeaderTesting[i]);
			tableColumn.setWidth(135);
		}
		tableViewerAppium = new TableViewer(tableAppium);
		tableViewerAppium.setContentProvider(new ResultContentProvider());
		tableViewerAppium.setLabelProvider(new AppiumResultLabelProvider());
		
	}
	
	/**
	 * Builds the Python panel in the same shape as the C++ panel, but with a five-column table.
	 */
	private void createPythonView(){
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		GridLayout gridLayout = new GridLayout();
		pythonComp = new Composite(parent, SWT.SINGLE);

		pythonComp.setLayoutData(gridData);
		pythonComp.setLayout(gridLayout);
		labelpython = new Label(pythonComp, SWT.NONE);
		labelpython.setFont(new Font(Display.getCurrent(), "\u7039\u5b29\u7d8b", 16, SWT.NONE));
		labelpython.addDisposeListener(e -> labelpython.getFont().dispose());
		// Blank placeholder text reserving label width for the summary set in switchToPythonView.
		labelpython.setText("                                                                                                                                                                                                        ");
		tablePython = new Table(pythonComp, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tablePython.setHeaderVisible(true);
		tablePython.setLayoutData(gridData);
		tablePython.setLinesVisible(true);
		String tableHeaderPython[] = { "Project","Class", "Method", "Result", "Message" };
		for (int i = 0; i < tableHeaderPython.length; i++) {
			TableColumn tableColumn = new TableColumn(tablePython, SWT.NONE);
			tableColumn.setText(tableHeaderPython[i]);
			// Index 4 is Message and gets 400; the four columns before it get 160 each.
			if (i == 4) {
				tableColumn.setWidth(400);
			} else {
				tableColumn.setWidth(160);
			}
		}
		tableViewerPython = new TableViewer(tablePython);
		tableViewerPython.setContentProvider(new ResultContentProvider());
		tableViewerPython.setLabelProvider(new ProgrammingResultLabelProvider());
	}
	
	/**
	 * Builds the testing panel as a bare four-column coverage table placed directly in the stack,
	 * with every column 135 wide.
	 */
	private void createTestingView() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		tableTesting = new Table(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tableTesting.setHeaderVisible(true);
		tableTesting.setLayoutData(gridData);
		tableTesting.setLinesVisible(true);
		String tableHeaderTesting[] = { "Name", "Line Coverage", "Branch Coverage", "Method Coverage" };
		for (int i = 0; i < tableHeaderTesting.length; i++) {
			TableColumn tableColumn = new TableColumn(tableTesting, SWT.NONE);
			tableColumn.setText(tableHeaderTesting[i]);
			tableColumn.setWidth(135);
		}
		tableViewerTesting = new TableViewer(tableTesting);
		tableViewerTesting.setContentProvider(new ResultContentProvider());
		tableViewerTesting.setLabelProvider(new TestingResultLabelProvider());
	}

	/**
	 * Builds the debugging panel as a bare five-column table; at 260 per column it asks for 1300
	 * pixels of width in total.
	 */
	private void createDebuggingView() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		tableDebugging = new Table(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tableDebugging.setHeaderVisible(true);
		tableDebugging.setLayoutData(gridData);
		tableDebugging.setLinesVisible(true);
		String tableHeaderDebugging[] = { "Name", "Total Test Cases", "Initial Failed Test Cases",
				"Now Failed Test Cases", "Score" };
		for (int i = 0; i < tableHeaderDebugging.length; i++) {
			TableColumn tableColumn = new TableColumn(tableDebugging, SWT.NONE);
			tableColumn.setText(tableHeaderDebugging[i]);
			tableColumn.setWidth(260);
		}
		tableViewerDebugging = new TableViewer(tableDebugging);
		tableViewerDebugging.setContentProvider(new ResultContentProvider());
		tableViewerDebugging.setLabelProvider(new DebuggingResultLabelProvider());
	}
	
	/**
	 * Builds the programming panel; a verticalSpacing of 20 separates the summary label from the
	 * table below it.
	 */
	private void createProgrammingView() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 20;
		programmingComp = new Composite(parent, SWT.SINGLE);
		programmingComp.setLayoutData(gridData);
		programmingComp.setLayout(gridLayout);
		// The label fills the composite's width, so, unlike the C++ and Python labels, it needs no
		// blank placeholder text to leave room for the summary.
		GridData labelGridData = new GridData();
		labelGridData.horizontalAlignment = GridData.FILL;
		labelProgramming = new Label(programmingComp, SWT.NONE);

		labelProgramming.setFont(new Font(Display.getCurrent(), "", 14, SWT.NONE));
		labelProgramming.addDisposeListener(e -> labelProgramming.getFont().dispose());

		labelProgramming.setLayoutData(labelGridData);
		tableProgramming = new Table(programmingComp, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tableProgramming.setHeaderVisible(true);

		tableProgramming.setLayoutData(gridData);
		tableProgramming.setLinesVisible(true);
		String tableHeaderProgramming[] = { "Project", "Class", "Method", "Result", "Message" };
		for (int i = 0; i < tableHeaderProgramming.length; i++) {
			TableColumn tableColumn = new TableColumn(tableProgramming, SWT.NONE);
			tableColumn.setText(tableHeaderProgramming[i]);
			// All five columns share a width of 160, including Message.
			tableColumn.setWidth(160);
		}
		tableViewerProgramming = new TableViewer(tableProgramming);
		tableViewerProgramming.setContentProvider(new ResultContentProvider());
		tableViewerProgramming.setLabelProvider(new ProgrammingResultLabelProvider());
	}

	/**
	 * Builds the Selenium panel as a bare three-column table, each column 135 wide.
	 */
	private void createSeleniumView() {
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		tableSelenium = new Table(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.READ_ONLY);
		tableSelenium.setHeaderVisible(true);
		tableSelenium.setLayoutData(gridData);
		tableSelenium.setLinesVisible(true);
		String tableHeaderTesting[] = { "Name", "Score", "Status" };
		for (int i = 0; i < tableHeaderTesting.length; i++) {
			TableColumn tableColumn = new TableColumn(tableSelenium, SWT.NONE);
			tableColumn.setText(tableHeaderTesting[i]);
			tableColumn.setWidth(135);
		}
		tableViewerSelenium = new TableViewer(tableSelenium);
		tableViewerSelenium.setContentProvider(new ResultContentProvider());
		tableViewerSelenium.setLabelProvider(new SeleniumResultLabelProvider());
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Raises the testing table and makes content its viewer input; redraw, update and refresh
	 * repaint the rows right away rather than at the next paint.
	 */
	public void switchToTestingView(JSONArray content) {
		layout.topControl = tableTesting;
		tableTesting.setFocus();
		tableViewerTesting.setInput(content);

		tableTesting.redraw();
		tableTesting.update();
		tableViewerTesting.refresh();
	}

	public void switchToDebuggingView(JSONArray content) {
		layout.topControl = tableDebugging;
		tableDebugging.setFocus();
		tableViewerDebugging.setInput(content);

		tableDebugging.redraw();
		tableDebugging.update();
		tableViewerDebugging.refresh();
	}

	/**
	 * Shows the programming panel and writes a summary counted from content. Each element must be
	 * a JSONArray whose index 3, the Result column, holds the result string.
	 */
	public void switchToProgrammingView(JSONArray content) {
		layout.topControl = programmingComp;
		programmingComp.setFocus();
		tableViewerProgramming.setInput(content);
		int sucessCount = 0;
		int failCount = 0;
		// Only "1" and "0" are counted, so other values appear in Total but in neither count; for
		// results "1", "0" and "x" the label reads Total : 3, Success : 1, Fail : 1.
		for (int i = 0; i < content.length(); i++) {
			JSONArray item = content.getJSONArray(i);
			String result = item.getString(3);
			if (result.equals("1"))
				sucessCount++;
			else if (result.equals("0"))
				failCount++;
		}
		labelProgramming.setText("Total : " + content.length() + "    Success : " + sucessCount + "    Fail : "
				+ failCount);
	}

	/**
	 * Result is read from index 2, matching the Result column of the four-column C++ table.
	 */
	public void switchToCppView(JSONArray content) {
		layout.topControl = cppComp;
		cppComp.setFocus();
		tableViewerCpp.setInput(content);
		int success = 0;
		int fail = 0;
		int unknown = 0;
		// Any value other than "1" or "0" counts as Unknown, so the three counts always add up to
		// Total; for "1", "1" and "skip" it shows Total : 3, Succeed : 2, Fail : 0, Unknown : 1.
		for(int i=0; i<content.length(); i++){
			JSONArray item = content.getJSONArray(i);
			String result = item.getString(2);
			if(result.equals("1")) success++;
			else if(result.equals("0")) fail++;
			else unknown++;
		}
		String t = "Total : " + content.length() + "    Succeed : " + success + "    Fail : " + fail
				+ "    Unknown : " + unknown;
		labelCpp.setText(t);
	}
	
	/**
	 * Same counting as the C++ view, but the result comes from index 3, the Result column of the
	 * five-column Python table.
	 */
	public void switchToPythonView(JSONArray content) {
		layout.topControl = pythonComp;
		pythonComp.setFocus();
		tableViewerPython.setInput(content);
		int success = 0;
		int fail = 0;
		int unknown = 0;
		for(int i=0; i<content.length(); i++){
			JSONArray item = content.getJSONArray(i);
			String result = item.getString(3);
			if(result.equals("1")) success++;
			else if(result.equals("0")) fail++;
			else unknown++;
		}
		String t = "Total : " + content.length() + "    Succeed : " + success + "    Fail : " + fail
				+ "    Unknown : " + unknown;
		labelpython.setText(t);
	}

	/**
	 * Raises the Selenium table with content as input and repaints it at once.
	 */
	public void switchToSeleniumView(JSONArray content) {
		layout.topControl = tableSelenium;
		tableSelenium.setFocus();
		tableViewerSelenium.setInput(content);

		tableSelenium.redraw();
		tableSelenium.update();
		tableViewerSelenium.refresh();
	}
	
	/**
	 * Raises the Appium table with a List of ScoreResult as input, then repaints it at once.
	 */
	public void switchToAppiumView(List<ScoreResult> content) {
		layout.topControl = tableAppium;
		tableAppium.setFocus();
		tableViewerAppium.setInput(content);

		tableAppium.redraw();
		tableAppium.update();
		tableViewerAppium.refresh();
	}

	

	/**
	 * Brings back the prompt label; createPartControl calls it so the prompt is what shows first.
	 */
	public void switchToDefaultView() {
		layout.topControl = label;
		label.setFocus();
	}

	/**
	 * cppLabelComp is only stored and returned by this accessor pair; no panel of this view is
	 * built inside it.
	 */
	public Composite getCppLabelComp() {
		return cppLabelComp;
	}

	public void setCppLabelComp(Composite cppLabelComp) {
		this.cppLabelComp = cppLabelComp;
	}
}

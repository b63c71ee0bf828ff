package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.jallelia.plugin.actions.task.SubmitAction;
import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.common.AnnotationType;
import net.jallelia.plugin.projectprocessor.impl.DebuggingProjectProcessor;
import net.jallelia.plugin.resources.objectStructure.Statement;
import net.jallelia.plugin.resources.objectStructure.StatementPosition;
import net.jallelia.plugin.resources.sbfl.Json2Statement;
import net.jallelia.plugin.resources.sbfl.formula.FormulaFactory;
import net.jallelia.plugin.resources.sbfl.formula.Ochiai;
import net.jallelia.plugin.resources.sbfl.formula.Tarantula;
import net.jallelia.plugin.uiInterface.dialogs.FormulaPickerDialog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Run on a Debug Testing task: the MidValue sample (fault on line 13; 7 tests, 2 failing, both and 1
 * passing test run line 13) graded with the chosen formula, its lines ranked and coloured.
 */
public class DebuggingTest {

	/**
	 * JUnit Jupiter creates a new instance for each test by default, so the page is looked up
	 * again for every test.
	 */
	private final IWorkbenchPage page = TestSupport.window().getActivePage();

	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		// closeAllEditors(false) drops unsaved changes without prompting, so no save dialog blocks
		// the UI thread.
		page.closeAllEditors(false);
		TestSupport.hideResultView();
		TestSupport.reset();
	}

	@Test
	public void chosenFormulaRanksTheFaultFirstAndColoursIt() throws Exception {
		IProject project = importMidValue("1");
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, project.getFile("src/midvalue/MidValue.java"));
		// The formula is picked only through the dialog, so the assertion on
		// FormulaFactory.formulaChoice shows the dialog's choice was taken.
		JSONObject result = process(project, "Tarantula");
		assertEquals("Tarantula", FormulaFactory.formulaChoice);
		// Every value arrives as a string; with the fault still present both failing tests still
		// fail, so curFail equals initFail and the score is 0.0.
		assertEquals(Map.of("caseName", "MidValue", "totalTest", "7", "initFail", "2", "curFail", "2", "score", "0.0"),
				result.getJSONObject("score").toMap());
		JSONObject first = result.getJSONObject("content").getJSONObject("colorInfor").getJSONArray("MidValue")
				.getJSONObject(0);
		assertEquals("13 return y;", first.getInt("line") + " " + first.getString("content").trim());
		assertEquals(new Tarantula().calSusp(1, 2, 4, 0), first.getDouble("suspiciousness"), 1e-6);
		assertEquals(List.of(13), reddestLines(editor));

		first = process(project, "Ochiai").getJSONObject("content").getJSONObject("colorInfor").getJSONArray("MidValue")
				.getJSONObject(0);
		assertEquals(13, first.getInt("line"));
		assertEquals(new Ochiai().calSusp(1, 2, 4, 0), first.getDouble("suspiciousness"), 1e-6);
	}

	@Test
	public void fixingTheFaultScoresTheFailuresOfTheFirstRunNowFixed() throws Exception {
		IProject project = importMidValue("1");
		process(project, "Ochiai");
		IFile file = project.getFile("src/midvalue/MidValue.java");
		String source = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// The regex finds the return that follows "x < z) {" and swaps y for x, keeping the
		// matched prefix through $1; force true writes the file even if the workspace copy is out
		// of sync.
		file.setContents(new ByteArrayInputStream(source.replaceFirst("(x < z\\) \\{\\s+return )y", "$1x")
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
		JSONObject score = process(project, "Ochiai").getJSONObject("score");
		// initFail stays 2 from the first run and curFail drops to 0, so every first-run failure
		// now passes and the score is 100.0.
		assertEquals("2 0 100.0", score.getString("initFail") + " " + score.getString("curFail") + " "
				+ score.getString("score"));
	}

	@Test
	public void runAsksFormulaSubmitsScoreShowsRowAndColoursEditor() throws Exception {
		IProject project = importMidValue("2");
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, project.getFile("src/midvalue/MidValue.java"));
		// The full action runs with the robot answering dialogs; its texts must include the
		// formula dialog's title and the one-of-one success summary.
		DialogRobot robot = TestSupport.run(new DialogRobot(), new SubmitAction(), "Submit");
		assertTrue(robot.all().contains("频谱公式选择") && robot.all().contains("提交 1 项, 成功 1 项。"), robot.all());
		List<JSONObject> scores = TestSupport.records("scores");
		// The last scores record is the one this run sent; comparing the whole map means an extra
		// or missing key also fails.
		assertEquals(Map.of("score", "0.0", "caseId", "301", "taskId", "3", "workerId", "2"),
				scores.get(scores.size() - 1).toMap());
		// The result table is the first five-column table with rows found anywhere under the main
		// shell.
		Table table = TestSupport.controls(TestSupport.window().getShell(), Table.class).stream()
				.filter(t -> t.getColumnCount() == 5 && t.getItemCount() > 0).findFirst().get();
		List<String> row = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			row.add(table.getItem(0).getText(i));
		}
		assertEquals(List.of("MidValue", "7", "2", "2", "0.0"), row);
		assertEquals(List.of(13), reddestLines(editor));
	}

	/** A failing test covering two classes counts once: ef=1, ep=1 for the line both tests run. */
	@Test
	public void testCoveringTwoClassesCountsOnce() throws Exception {
		// Setting the static choice directly selects Ochiai without opening the picker.
		FormulaFactory.formulaChoice = "Ochiai";
		JSONObject result = new JSONObject("{proName: P, classes: [{className: T, testCases: [{methodName: a, success: 0},"
				+ " {methodName: b, success: 1}]}]}");
		// Test a covers entry 0 of both A and B, but it is a single failing test, so A's line must
		// count it once.
		JSONObject coverage = new JSONObject("{A: {'T : a': [0], 'T : b': [0]}, B: {'T : a': [0]}}");
		JSONObject graph = new JSONObject("{graphs: [{graphName: A, blocks: [{blockNo: 0, statements: [{content: x, Sline: 1,"
				+ " Spos: 0, Eline: 1, Epos: 1}]}]}]}");
		// For A's first statement, failing test a and passing test b both run it and no other
		// tests exist, giving the counts 1, 1, 0, 0.
		Statement line = new Json2Statement(result, coverage, graph).mergeStatementByFile().get("A").get(0);
		assertEquals(new Ochiai().calSusp(1, 1, 0, 0), line.getSuspiciousness(), 1e-6);
	}

	/** An infinite score is kept, and scores are rounded the same under a comma-decimal locale. */
	@Test
	public void statementKeepsInfiniteScoresAndRoundsInAnyLocale() throws Exception {
		StatementPosition at = new StatementPosition(1, 0, 1);
		assertEquals(Double.POSITIVE_INFINITY, new Statement("A", "x", Double.POSITIVE_INFINITY, at).getSuspiciousness());
		// Switches to a locale that writes a decimal comma; finally restores the old default even
		// when the assertion fails, so later tests keep their locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// Rounded to six places: 0.12345678 becomes 0.123457, even under the comma locale.
			assertEquals(0.123457, new Statement("A", "x", 0.12345678, at).getSuspiciousness());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/**
	 * Logs in as the given worker on task 3, then imports that worker's MidValue case.
	 */
	private static IProject importMidValue(String workerId) throws Exception {
		TestSupport.loginAs("3", workerId);
		return TestSupport.importCase("3", workerId, "MidValue");
	}

	/** Runs the processor, picking the formula in its FormulaPickerDialog once the list is filled. */
	private JSONObject process(IProject project, String formula) throws Exception {
		// The timer is set before process starts, because the processor blocks on the modal picker
		// and the timer fires inside that dialog's event loop.
		Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					List<Table> lists = TestSupport.controls(shell, Table.class);
					// A shell is used only when its data is a FormulaPickerDialog and its first
					// table already lists four formulas.
					if (shell.getData() instanceof FormulaPickerDialog && !lists.isEmpty() && lists.get(0).getItemCount() == 4) {
						for (int i = 0; i < 4; i++) {
							// If no row matches the formula name, nothing is selected and OK is
							// still pressed.
							if (lists.get(0).getItem(i).getText().equals(formula)) {
								lists.get(0).setSelection(i);
							}
						}
						// OK is pressed by sending a Selection event to the button's listeners
						// instead of a real click.
						TestSupport.controls(shell, Button.class).stream().filter(b -> b.getText().equals("OK"))
								.findFirst().get().notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				// No filled picker yet, so it tries again in 200 ms; it keeps doing so until a
				// picker appears.
				display.timerExec(200, this);
			}
		});
		return new DebuggingProjectProcessor(page).process(project, ActionMode.SUBMIT);
	}

	/**
	 * Returns the 1-based lines of the annotations of the first AnnotationType, in the model's
	 * iteration order.
	 */
	private static List<Integer> reddestLines(ITextEditor editor) throws Exception {
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		List<Integer> lines = new ArrayList<>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation a = it.next();
			if (a.getType().equals(AnnotationType.ANNOTATION_TYPES[0])) {
				lines.add(document.getLineOfOffset(model.getPosition(a).getOffset()) + 1);
			}
		}
		return lines;
	}
}

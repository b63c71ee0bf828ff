/*
 * Runs ProgramingProjectProcessor on the Calculator sample, directly and through SubmitAction. The
 * direct runs check the score and the content rows. Each row holds the case, the test class, the
 * method, 1 or 0 for pass or fail, and the failure message. The Submit run checks the scores
 * record, the summary label and the result table.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.jallelia.plugin.actions.task.SubmitAction;
import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.impl.ProgramingProjectProcessor;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Run on a Java Programming task: the Calculator sample's JUnit tests, its score and rows. */
public class ProgrammingTest {

	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		TestSupport.reset();
		TestSupport.hideResultView();
	}

	@Test
	public void sampleRowsAndScore() throws Exception {
		TestSupport.loginAs("2", "1");
		IProject project = TestSupport.importCase("2", "1", "Calculator");
		JSONObject result = new ProgramingProjectProcessor().process(project, ActionMode.SUBMIT);
		// Two of the four test methods pass, so the score is 50.0.
		assertEquals("50.0", result.getJSONObject("score").getString("score"));
		// Comparing the JSON text makes row order matter; the expected rows are in method-name
		// order.
		assertEquals(new JSONArray(List.of(
				List.of("Calculator", "calculator.CalculatorTest", "add", "1", ""),
				List.of("Calculator", "calculator.CalculatorTest", "divideByZero", "0",
						"Expected exception: java.lang.ArithmeticException"),
				List.of("Calculator", "calculator.CalculatorTest", "multiply", "0", "expected:<6> but was:<0>"),
				List.of("Calculator", "calculator.CalculatorTest", "subtract", "1", ""))).toString(),
				result.getJSONArray("content").toString());
	}

	@Test
	public void caseWithoutTestMethodScoresZero() throws Exception {
		TestSupport.loginAs("2", "1");
		IProject project = TestSupport.importCase("2", "1", "Calculator");
		// Without the test class there are no test methods; the score must be 0.0 and content
		// empty.
		project.getFile("test/calculator/CalculatorTest.java").delete(true, null);
		JSONObject result = new ProgramingProjectProcessor().process(project, ActionMode.SUBMIT);
		assertEquals("0.0", result.getJSONObject("score").getString("score"));
		assertEquals(0, result.getJSONArray("content").length());
	}

	@Test
	public void runSubmitsScoreAndShowsEachTest() throws Exception {
		TestSupport.loginAs("2", "2");
		TestSupport.importCase("2", "2", "Calculator");
		DialogRobot robot = TestSupport.run(new DialogRobot(), new SubmitAction(), "Submit");
		assertTrue(robot.all().contains("提交 1 项, 成功 1 项。"), robot.all());
		List<JSONObject> scores = TestSupport.records("scores");
		JSONObject score = scores.get(scores.size() - 1);
		// Read as taskId/caseId/workerId/score from the last scores record, which this run sent.
		assertEquals("2/201/2/50.0", score.getString("taskId") + "/" + score.getString("caseId") + "/"
				+ score.getString("workerId") + "/" + score.getString("score"));
		// The summary label can be anywhere under the main shell; it must show 4 tests, 2 passing
		// and 2 failing.
		assertTrue(TestSupport.controls(TestSupport.window().getShell(), Label.class).stream()
				.anyMatch(l -> l.getText().equals("Total : 4    Success : 2    Fail : 2")));
		Table table = TestSupport.controls(TestSupport.window().getShell(), Table.class).stream()
				.filter(t -> t.getColumnCount() == 5 && t.getItemCount() > 0).findFirst().get();
		// Row 2 is multiply; column 2 holds the method name and column 4 the failure message.
		assertEquals("multiply expected:<6> but was:<0>", table.getItem(2).getText(2) + " " + table.getItem(2).getText(4));
	}
}

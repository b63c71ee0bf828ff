/*
 * Tests the Selenium case type, first through SubmitAction and then with SeleniumProcessor called
 * directly. The first test logs in as task 4 worker 1, imports LoginPage, runs Submit and waits
 * for the "Submit" job. It then checks the console, the nodes record stored for case 401 and the
 * score row in the result view. The other two tests run the processor on worker 2's case: once
 * with an extra class whose element lookup fails, and once with a rule that has no gradepoints.
 * caught reduces a node array to the names of the touched gradepoints for comparison.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.actions.task.SubmitAction;
import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.impl.SeleniumProcessor;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.views.ResultView;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Selenium sample (task 4, case LoginPage): its WebDriver test drives a local page in Chromium,
 * and the case's rule names the elements (checkpoints) and grades the ops (gradepoints, one of five
 * not reached).
 */
public class SeleniumTest {

	/**
	 * Resetting both before and after means each test starts with no projects and no auth file,
	 * whatever a failed test left behind.
	 */
	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void runUploadsCaughtNodesAndShowsTheScore() throws Exception {
		TestSupport.loginAs("4", "1");
		TestSupport.importCase("4", "1", "LoginPage");
		DialogRobot robot = TestSupport.run(new DialogRobot(), new SubmitAction(), "Submit");
		assertTrue(robot.all().contains("提交 1 项, 成功 1 项。"), robot.all());
		List<String> consoles = new ArrayList<>();
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			consoles.add(console.getName());
		}
		assertTrue(consoles.contains("Jallelia.Selenium"), consoles.toString());
		JSONObject record = null;
		// This keeps the last record whose caseId is 401, so older records in the store are passed
		// over; if none matches, record stays null and the next line throws.
		for (JSONObject r : TestSupport.records("nodes")) {
			record = r.getString("caseId").equals("401") ? r : record;
		}
		assertEquals("selenium", record.getString("type"));
		// Four of the five gradepoints are reached, so only those four names are listed.
		assertEquals("[fill-user, fill-password, press-login, read-welcome]", caught(new JSONArray(record.getString("nodes"))));
		ResultView view = (ResultView) TestSupport.window().getActivePage().findView("net.jallelia.plugin.views.resultview");
		// layout is private; reflection reads its top control, which is the table holding the
		// result row.
		Field layout = ResultView.class.getDeclaredField("layout");
		layout.setAccessible(true);
		TableItem row = ((Table) ((StackLayout) layout.get(view)).topControl).getItem(0);
		// The score 80.00 is 100 × 4 / 5 touched gradepoints.
		assertEquals("LoginPage 80.00 OK", row.getText(0) + " " + row.getText(1) + " " + row.getText(2));
	}

	/** A second test method that fails on a missing element: its error is the run's exitError. */
	@Test
	public void processorNamesOpsByCheckpointsAndKeepsTheTestsError() throws Exception {
		TestSupport.loginAs("4", "2");
		// The file is written before importCase, so refreshLocal brings it into the project.
		File src = new File(TestSupport.caseDir("4", "2"), "LoginPage/src/Missing.java");
		Files.writeString(src.toPath(), "public class Missing { public static void find(org.openqa.selenium.WebDriver d) {"
				+ " d.findElement(org.openqa.selenium.By.id(\"nowhere\")); } }");
		IProject project = TestSupport.importCase("4", "2", "LoginPage");
		JSONObject result = new SeleniumProcessor(TestSupport.window()).process(project, ActionMode.SUBMIT);

		// The failing class leaves the score unchanged: it is still 4 of 5 gradepoints.
		assertEquals(80.0, result.getDouble("score"));
		assertEquals("[fill-user, fill-password, press-login, read-welcome]", caught(result.getJSONArray("catchNode")));
		assertTrue(result.getString("exitError").startsWith("no such element"), result.getString("exitError"));
		List<String> ops = new ArrayList<>();
		// Each log entry holds an ops array, and each op is flattened to "el.op arg". optString
		// gives "" when arg is missing, hence the trailing space in "login.click ".
		for (Object log : result.getJSONArray("logs")) {
			for (Object op : ((JSONObject) log).getJSONArray("ops")) {
				ops.add(((JSONObject) op).getString("el") + "." + ((JSONObject) op).getString("op") + " "
						+ ((JSONObject) op).optString("arg"));
			}
		}
		// the frame's paragraph has no checkpoint: it gets a generated id
		assertTrue(ops.containsAll(List.of("gen-id-2.getText ", "user.sendKeys alice", "pass.sendKeys secret",
				"login.click ", "welcome.getText ")), ops.toString());
	}

	/** A rule without gradepoints grades nothing: score 0 and no caught nodes. */
	@Test
	public void ruleWithoutGradepointsScoresZero() throws Exception {
		TestSupport.loginAs("4", "2");
		// The rule file is stored DES-encrypted, so the empty rule "{}" is encrypted the same way
		// to overwrite LoginPage.mt.
		Files.writeString(new File(TestSupport.caseDir("4", "2"), "LoginPage.mt").toPath(), EncryptionUtil.encryptDES("{}"));
		IProject project = TestSupport.importCase("4", "2", "LoginPage");
		JSONObject result = new SeleniumProcessor(TestSupport.window()).process(project, ActionMode.SUBMIT);
		// Score and node count are joined into one string, so a single assertion shows both on
		// failure.
		assertEquals("0.0 0", result.getDouble("score") + " " + result.getJSONArray("catchNode").length());
	}

	/** Names of the caught nodes whose gradepoint was touched. */
	private static String caught(JSONArray nodes) {
		List<String> names = new ArrayList<>();
		for (Object node : nodes) {
			// Every node must be a gradepoint; any other category fails the test.
			assertEquals("gradepoint", ((JSONObject) node).getString("category"));
			if (((JSONObject) node).getBoolean("ifCatch")) {
				names.add(((JSONObject) node).getString("nodeName"));
			}
		}
		// List.toString gives the "[a, b]" form that the expected strings use.
		return names.toString();
	}
}

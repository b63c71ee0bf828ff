/*
 * Drives the Submit action on an Appium case from start to finish and checks what each layer kept:
 * the dialog texts, the Appium console, the result view row, the per-case counter files under
 * lib/.metadata/.data, and the report, upload and node records. The first two tests count the
 * records already present before running, then compare against those counts, so records from
 * earlier runs don't matter. One test replaces Main with one that throws. Another breaks the
 * launch configuration and checks that the launch listeners end as they were.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jallelia.plugin.actions.task.SubmitAction;
import net.jallelia.plugin.actions.task.Utility;
import net.jallelia.plugin.views.ResultView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JalleLia > Run on an Appium task as a user runs it, against the task server replacement. */
public class AppiumRunTest {

	/**
	 * Both annotations make the reset run before and after every test, so a test that fails midway
	 * still has the reset run after it.
	 */
	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Each call builds a new DialogRobot, so the texts it returns are only those of this run.
	 */
	private static DialogRobot run() {
		return TestSupport.run(new DialogRobot(), new SubmitAction(), "upload");
	}

	/**
	 * Resolves the path against the project's folder on disk and trims the content, so a trailing
	 * newline in a counter file doesn't break the equality checks.
	 */
	private static String read(IProject project, String path) throws Exception {
		return Files.readString(new File(project.getLocation().toFile(), path).toPath()).trim();
	}

	@Test
	public void sampleIsGradedAndReportedThenTheReportModified() throws Exception {
		TestSupport.loginAs("5", "2");
		IProject project = TestSupport.importCase("5", "2", "AppiumDemo");
		// Taken before the run; the new records are then found by index from these counts, e.g.
		// the new report is at index reports.
		int reports = TestSupport.records("reports").size();
		int nodes = TestSupport.records("nodes").size();
		int zips = TestSupport.uploads("appium").size();

		DialogRobot robot = run();
		// The selection dialog must be the first recorded text, and "Submit success" must appear
		// somewhere in the texts.
		assertTrue(robot.all().startsWith("Selection dialog"), robot.all());
		assertTrue(robot.all().contains("Submit success"), robot.all());
		String console = "";
		// Searches every console for the one named Appium; if none exists, console stays empty and
		// the next assertion fails with that empty text as its message.
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (c.getName().equals("Appium")) {
				console = ((TextConsole) c).getDocument().get();
			}
		}
		assertTrue(console.contains("Note saved"), console);
		// tableAppium is private in ResultView, so it is read by reflection from the open result
		// view.
		Field field = ResultView.class.getDeclaredField("tableAppium");
		field.setAccessible(true);
		TableItem row = ((Table) field.get(TestSupport.window().getActivePage()
				.findView("net.jallelia.plugin.views.resultview"))).getItem(0);
		// Row 0 holds the case name and the score to two decimals; 66.67 agrees with the report's
		// 66.66666666666667, i.e. two of the three nodes listed below were caught.
		assertEquals("AppiumDemo 66.67", row.getText(0) + " " + row.getText(1));
		// The time must be a positive whole number of milliseconds with no leading zero, so "0 ms"
		// fails.
		assertTrue(row.getText(2).matches("[1-9]\\d* ms"), row.getText(2));
		assertEquals("1", read(project, "lib/.metadata/.data/.total-AppiumDemo"));
		assertEquals("1", read(project, "lib/.metadata/.data/.success-AppiumDemo"));
		// The table shows the same number that the .time file holds, followed by " ms".
		assertEquals(row.getText(2), read(project, "lib/.metadata/.data/.time-AppiumDemo") + " ms");

		List<JSONObject> created = TestSupport.records("reports");
		assertEquals(reports + 1, created.size());
		JSONObject report = created.get(reports);
		// A first report carries no reportId; the second run below must send one.
		assertFalse(report.has("reportId"), report.toString());
		assertEquals("501 5 66.66666666666667", report.getString("caseId") + " " + report.getString("taskId") + " "
				+ report.getString("score"));
		assertEquals(zips + 1, TestSupport.uploads("appium").size());
		JSONObject node = TestSupport.records("nodes").get(nodes);
		assertEquals("appium", node.getString("type"));
		JSONArray caught = new JSONArray(node.getString("nodes"));
		String catches = "";
		for (int i = 0; i < caught.length(); i++) {
			JSONObject n = caught.getJSONObject(i);
			catches += n.getString("nodeName") + "=" + n.getBoolean("ifCatch") + ";";
		}
		// The string is built in record order, so both the node names and their order are checked
		// along with each catch flag.
		assertEquals("enter a title=true;save the note=true;delete the note=false;", catches);

		// A second run on the same case adds another report record and raises the success counter
		// from 1 to 2.
		robot = run();
		assertTrue(robot.all().contains("Submit success"), robot.all());
		List<JSONObject> modified = TestSupport.records("reports");
		assertEquals(reports + 2, modified.size());
		// The id in reports.json under the key "2_501" must be the reportId that the second report
		// sends.
		String reportId = new JSONObject(Files.readString(TestSupport.store().resolve("reports.json")))
				.getString("2_501");
		assertEquals(reportId, modified.get(reports + 1).getString("reportId"));
		assertEquals("2", read(project, "lib/.metadata/.data/.success-AppiumDemo"));
	}

	@Test
	public void mainWritingToStderrFailsTheRun() throws Exception {
		TestSupport.loginAs("5", "1");
		IProject project = TestSupport.importCase("5", "1", "AppiumDemo");
		// Replaces Main with a class that throws on start; refreshLocal makes the workspace see
		// the change before the run builds it.
		Files.writeString(new File(project.getLocation().toFile(), "src/com/jallelia/Main.java").toPath(),
				"package com.jallelia;\npublic class Main {\n\tpublic static void main(String[] args) {\n"
						+ "\t\tthrow new IllegalStateException(\"no device\");\n\t}\n}\n");
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		int reports = TestSupport.records("reports").size();

		DialogRobot robot = run();
		assertTrue(robot.all().contains("Appium script can't run successfully"), robot.all());
		// No report is sent, yet the total counter still reaches 1 and no success file is created.
		assertEquals(reports, TestSupport.records("reports").size());
		assertEquals("1", read(project, "lib/.metadata/.data/.total-AppiumDemo"));
		assertFalse(new File(project.getLocation().toFile(), "lib/.metadata/.data/.success-AppiumDemo").exists());
	}

	@Test
	public void launchThatCannotStartLeavesTheLaunchListenersAsTheyWere() throws Exception {
		TestSupport.loginAs("5", "3");
		IProject project = TestSupport.importCase("5", "3", "AppiumDemo");
		// Removing the main type name leaves a launch configuration that can't start.
		ILaunchConfigurationWorkingCopy main = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfiguration(project.getFile("Main.launch")).getWorkingCopy();
		main.removeAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME);
		main.doSave();
		// Starting the debug UI bundle and pumping events for a second lets it register its own
		// launch listeners before the snapshot is taken.
		Platform.getBundle("org.eclipse.debug.ui").start();
		TestSupport.processEvents(1000);
		Set<Object> before = launchListeners();

		DialogRobot robot = run();
		assertTrue(robot.all().contains("Appium script can't run successfully"), robot.all());
		Set<Object> after = launchListeners();
		// Passes only if every listener from before is still there and no remaining listener is a
		// class nested in Utility.
		assertTrue(after.containsAll(before) && after.stream().noneMatch(l -> l.getClass().getEnclosingClass() == Utility.class),
				after.toString());
	}

	/**
	 * Reads the launch manager's private fListeners by reflection and copies the listeners into a
	 * new set, so the snapshot can be compared with a later one.
	 */
	private static Set<Object> launchListeners() throws Exception {
		Object manager = DebugPlugin.getDefault().getLaunchManager();
		Field field = manager.getClass().getDeclaredField("fListeners");
		field.setAccessible(true);
		return new HashSet<>(Arrays.asList(((ListenerList<?>) field.get(manager)).getListeners()));
	}
}

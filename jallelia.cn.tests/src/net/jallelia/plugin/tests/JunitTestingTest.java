/*
 * Covers the Junit Testing task in two ways. A full Submit run on the Triangle sample checks the
 * result row, the coverage annotations in the open editor, the nodes record, the uploaded zip and
 * the encrypted submit.mt. Direct calls to the coverage utilities use hand-written input.
 * OpencloverRunUtil.parseXML writes coverage.json, project.json and color.json under
 * target/mcnode/result, and JcovRunUtil.CalculateNode turns the first two into score strings.
 * Other tests check a failed build, a result folder with no files, and a Maven project path that
 * contains a space.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.jallelia.plugin.actions.task.SubmitAction;
import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.impl.TestingProjectProcessor;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.jacoco.JacocoRunUtil;
import net.jallelia.plugin.util.jcov.JcovRunUtil;
import net.jallelia.plugin.util.openclover.OpencloverRunUtil;
import net.jallelia.plugin.views.ResultView;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A "Junit Testing" task: coverage of the Triangle sample by OpenClover, run from the JalleLia menu. */
public class JunitTestingTest {

	/**
	 * Also used below to strip the file prefix from node names, e.g. SRC + ":12:true" becomes
	 * "12:true".
	 */
	private static final String SRC = "src/main/java/triangle/Triangle.java";

	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		// Closes editors without saving before and after every test, so an editor from one test
		// never stays open for the next.
		TestSupport.window().getActivePage().closeAllEditors(false);
		TestSupport.reset();
	}

	@Test
	public void runMeasuresCoverageColoursTheEditorAndUploads() throws Exception {
		TestSupport.loginAs("1", "1");
		IProject project = TestSupport.importCase("1", "1", "Triangle");
		ITextEditor editor = (ITextEditor) IDE.openEditor(TestSupport.window().getActivePage(), project.getFile(SRC));
		DialogRobot robot = TestSupport.run(new DialogRobot(), new SubmitAction(), "Submit");
		assertTrue(robot.all().contains("提交 1 项, 成功 1 项"), robot.all());

		// the tests run classify(2,2,2) and (2,2,3): line 7 and 15 never run, 6 and 12 take one way only
		Field table = ResultView.class.getDeclaredField("tableTesting");
		table.setAccessible(true);
		TableItem row = ((Table) table.get(TestSupport.window().getActivePage()
				.findView("net.jallelia.plugin.views.resultview"))).getItem(0);
		// The columns are case, statement, branch and condition coverage: 5 of 7 lines ran
		// (71.43), 4 of 6 branch outcomes were taken (66.67), 1 of 3 conditions was caught
		// (33.33).
		assertEquals("Triangle 71.43 66.67 33.33",
				row.getText(0) + " " + row.getText(1) + " " + row.getText(2) + " " + row.getText(3));

		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		Map<Integer, String> colours = new TreeMap<>();
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
			Annotation a = it.next();
			// The prefix "net.jallelia.coverage." is 22 characters long, so substring(22) leaves
			// partial, missed or covered.
			if (a.getType().startsWith("net.jallelia.coverage.")) {
				// The TreeMap sorts by line; a second coverage annotation on the same line would
				// replace the first.
				colours.put(document.getLineOfOffset(model.getPosition(a).getOffset()) + 1, a.getType().substring(22));
			}
		}
		assertEquals("{6=partial, 7=missed, 9=covered, 10=covered, 12=partial, 13=covered, 15=missed}",
				colours.toString());

		List<JSONObject> records = TestSupport.records("nodes");
		// The last nodes record is the one this run sent.
		JSONObject record = records.get(records.size() - 1);
		assertEquals("101 junit", record.getString("caseId") + " " + record.getString("type"));
		// The uploaded zip is named by the record's uploadId followed by "_Triangle.zip".
		assertTrue(TestSupport.uploads("answers").contains(record.getString("uploadId") + "_Triangle.zip"));
		JSONArray nodes = new JSONArray(record.getString("nodes"));
		TreeSet<String> caught = new TreeSet<>();
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			if (node.getBoolean("ifCatch")) {
				// Only caught nodes are kept, as "category location" strings that the TreeSet
				// sorts as text.
				caught.add(node.getString("category") + " " + node.getString("nodeName").replace(SRC + ":", ""));
			}
		}
		// 16 nodes are 7 lines, 6 branch outcomes and 3 conditions; the 10 caught are 5 lines, 4
		// branches and 1 condition, matching the row's percentages.
		assertEquals(16, nodes.length());
		assertEquals("[branch 12:true, branch 6:false, branch 9:false, branch 9:true, condition 9, line 10, line 12, "
				+ "line 13, line 6, line 9]", caught.toString());

		// submit.mt holds DES-encrypted JSON; decrypted, it must give the same three percentages
		// and all 16 nodes under runResult.catchNode.
		String submit = Files.readString(project.getLocation().append("jallelia/submit.mt").toFile().toPath());
		JSONObject submitted = new JSONObject(EncryptionUtil.decryptDES(submit));
		assertEquals("71.43 66.67 33.33 16", submitted.getJSONObject("coverage").getString("statement_coverage") + " "
				+ submitted.getJSONObject("coverage").getString("branch_coverage") + " "
				+ submitted.getJSONObject("coverage").getString("condition_coverage") + " "
				+ submitted.getJSONObject("runResult").getJSONArray("catchNode").length());
	}

	@Test
	public void buildFailureGivesRunFailureNotTheLastReport() throws Exception {
		TestSupport.loginAs("1", "2");
		IProject project = TestSupport.importCase("1", "2", "Triangle");
		File dir = project.getLocation().toFile();
		FileUtil.writeContentToFile(dir + "/target/site/clover/clover.xml", "<coverage><project><file path=\"" + dir
				+ "/" + SRC + "\"><line num=\"7\" count=\"1\" type=\"stmt\"/></file></project></coverage>");
		FileUtil.writeContentToFile(dir + "/" + SRC, "package triangle; class Triangle {");
		JSONObject content = new TestingProjectProcessor(TestSupport.window().getActivePage())
				.process(project, ActionMode.SUBMIT).getJSONObject("contentJson");
		assertEquals("FAILURE run failure", content.getString("status") + " " + content.getString("statement_coverage"));
		assertEquals(0, content.getJSONArray("catchNode").length());
	}

	@Test
	public void missingTemplateGivesRunFailure() throws Exception {
		// The folder is new and empty, so neither coverage.json nor project.json exists, and
		// CalculateNode returns four "run failure" strings.
		String result = Files.createTempDirectory("mcnode") + "/";
		assertEquals("[run failure, run failure, run failure, run failure]", Arrays.toString(JcovRunUtil.CalculateNode(
				JcovRunUtil.CatchJson(result + "coverage.json"), JcovRunUtil.CatchObject(result + "project.json"))));
	}

	@Test
	public void mavenRunsTakeAProjectFolderWithASpace() throws Exception {
		// The path contains a space in "my cases".
		Path dir = Files.createTempDirectory("maven").resolve("my cases/Tree");
		FileUtil.writeContentToFile(dir + "/pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId>"
				+ "<artifactId>tree</artifactId><version>1</version><packaging>pom</packaging>"
				+ "<properties><maven.install.skip>true</maven.install.skip></properties></project>");
		FileUtil.writeContentToFile(dir + "/.mvn/settings.xml", "<settings/>");
		FileUtil.writeContentToFile(dir + "/target/old.txt", "");
		// The assertion below expects this call to have run mvn clean, which deletes target along
		// with old.txt.
		JacocoRunUtil.execSSH(dir.toString());
		assertFalse(Files.exists(dir.resolve("target")), "mvn clean ran on the project");
		// the jcov plugin can't be had here: the build fails and says so
		assertEquals("FAILURE", JcovRunUtil.initialSSH(dir.toString()));
	}

	@Test
	public void parseXmlCountsOnlyCodeUnderTest() throws Exception {
		Path dir = Files.createTempDirectory("clover");
		String file = "<file path=\"" + dir + "/src/A.java\">";
		FileUtil.writeContentToFile(dir + "/target/site/clover/clover.xml", "<coverage><project><package>" + file
				+ "<line num=\"3\" count=\"2\" type=\"method\"/><line num=\"4\" count=\"2\" type=\"stmt\"/>"
				+ "<line num=\"4\" truecount=\"2\" falsecount=\"0\" type=\"cond\"/>"
				+ "<line num=\"4\" truecount=\"1\" falsecount=\"1\" type=\"cond\"/><line num=\"5\" count=\"0\" type=\"stmt\"/>"
				+ "<line num=\"6\" count=\"1\" type=\"stmt\"/><line num=\"6\" truecount=\"1\" falsecount=\"1\" type=\"cond\"/>"
				+ "</file></package></project><testproject><package>" + file.replace("A.java", "ATest.java")
				+ "<line num=\"9\" count=\"0\" type=\"stmt\"/></file></package></testproject></coverage>");
		OpencloverRunUtil.parseXML(dir + "/");
		String result = dir + "/target/mcnode/result/";
		String[] score = JcovRunUtil.CalculateNode(JcovRunUtil.CatchJson(result + "coverage.json"),
				JcovRunUtil.CatchObject(result + "project.json"));
		assertEquals("[66.67, 83.33, 66.67]", Arrays.toString(Arrays.copyOf(score, 3)));
		StringBuilder colours = new StringBuilder();
		JSONArray colour = new JSONArray(Files.readString(Path.of(result + "color.json")));
		for (int i = 0; i < colour.length(); i++) {
			JSONObject c = colour.getJSONObject(i);
			colours.append(c.getString("filePath") + ":" + c.getInt("lineNumber") + "=" + c.getString("color") + " ");
		}
		assertEquals("src/A.java:4=" + OpencloverRunUtil.PARTIAL + " src/A.java:5=" + OpencloverRunUtil.MISSED
				+ " src/A.java:6=" + OpencloverRunUtil.COVERED + " ", colours.toString());
	}
}

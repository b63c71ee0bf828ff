/*
 * Runs a project's JUnit tests one at a time in a JaCoCo-instrumenting class loader and records
 * which source lines each test executed. It then builds one graph per source file, with one block
 * per line of code, and passes test results, per-test coverage and graphs to Json2Statement, which
 * yields per-file suspiciousness statements for coloring editors. process first asks for a formula
 * on the UI thread and ends by scoring the run against the failure count saved on the first run.
 * Results build up in results across calls on one instance and are handed to the static listener
 * and to every open editor.
 */
package net.jallelia.plugin.projectprocessor.impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;
import net.jallelia.plugin.resources.objectStructure.Statement;
import net.jallelia.plugin.resources.sbfl.EditorColorListener;
import net.jallelia.plugin.resources.sbfl.Json2Statement;
import net.jallelia.plugin.resources.sbfl.formula.FormulaFactory;
import net.jallelia.plugin.uiInterface.dialogs.FormulaPickerDialog;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.jacoco.JacocoClassLoader;
import net.jallelia.plugin.util.test.JunitRunUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.jacoco.core.analysis.ICounter;
import org.jacoco.core.analysis.ISourceFileCoverage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Debug Testing：按所选频谱公式，由各测试方法的行覆盖计算语句可疑度并为编辑器着色；
 * 得分为首次评测时失败的测试中现已修复的比例
 */
public class DebuggingProjectProcessor implements ProjectProcessor {

	/**
	 * Shared by all instances, so each run registers the same listener object with the page.
	 */
	private static final EditorColorListener COLOR_LISTENER = new EditorColorListener();

	/**
	 * May be null; the formula dialog then uses the active shell and no editors are colored.
	 */
	private final IWorkbenchPage page;

	/** 本次运行中各案例的结果，交给 EditorColorListener */
	private final JSONArray results = new JSONArray();

	public DebuggingProjectProcessor(IWorkbenchPage page) {
		this.page = page;
	}

	@Override
	public JSONObject process(IProject project, ActionMode mode) throws Exception {
		// Blocks until the dialog closes; cancelling keeps the previous formula.
		chooseFormula();
		ClassLoader projectLoader = JunitRunUtil.buildAndLoad(project);
		// Each entry is {class name, method name}; the covered list below is indexed in this same
		// order.
		List<String[]> tests = JunitRunUtil.getTests(project, projectLoader);
		Set<String> testClasses = new HashSet<>();
		for (String[] test : tests) {
			testClasses.add(test[0]);
		}
		// Test classes load without instrumentation, so only code under test yields coverage.
		JacocoClassLoader loader = new JacocoClassLoader(projectLoader, testClasses);
		// 每个测试执行到的行：图名 -> 行号
		List<Map<String, JSONArray>> covered = new ArrayList<>();
		JSONArray classes = new JSONArray();
		// Current class group; a new one starts whenever the class name differs from the previous
		// test's, so tests of one class must be consecutive to share a group.
		JSONObject testCases = null;
		int curFail = 0;
		Collection<ISourceFileCoverage> files;
		try {
			for (String[] test : tests) {
				String message;
				try {
					// null means the test passed; any message, or a thrown Throwable's text,
					// counts as a failure.
					message = JunitRunUtil.runTest(loader, test[0], test[1]);
				} catch (Throwable e) {
					message = String.valueOf(e);
				}
				if (message != null) {
					curFail++;
				}
				if (testCases == null || !testCases.getString("className").equals(test[0])) {
					testCases = new JSONObject().put("className", test[0]).put("testCases", new JSONArray());
					classes.put(testCases);
				}
				testCases.getJSONArray("testCases")
						.put(new JSONObject().put("methodName", test[1]).put("success", message == null ? 1 : 0));
				Map<String, JSONArray> lines = new HashMap<>();
				// collect returns lines hit since the previous collect and then resets, so each
				// map holds this test's coverage only; files whose classes are not yet loaded are
				// absent.
				for (ISourceFileCoverage file : loader.collect()) {
					JSONArray hit = new JSONArray();
					// getFirstLine is -1 for files without line information, which the line > 0
					// guard skips.
					for (int line = file.getFirstLine(); line > 0 && line <= file.getLastLine(); line++) {
						int status = file.getLine(line).getStatus();
						if (status == ICounter.FULLY_COVERED || status == ICounter.PARTLY_COVERED) {
							hit.put(line);
						}
					}
					lines.put(graphName(file), hit);
				}
				covered.add(lines);
			}
			// A final collect after the last test: its hits are empty, but it lists every loaded
			// file with line statuses, used below only to tell code lines from empty ones.
			files = loader.collect();
		} finally {
			// Stops the JaCoCo runtime even when a test run or collect throws.
			loader.shutdown();
		}

		// 每个源文件一个图，每个有代码的行一个块；每个测试都列在每个图的覆盖中
		IJavaProject javaProject = JavaCore.create(project);
		JSONArray graphs = new JSONArray();
		JSONObject coverage = new JSONObject();
		for (ISourceFileCoverage file : files) {
			IType type = javaProject.findType(file.getPackageName().replace('/', '.'),
					file.getName().replace(".java", ""));
			// Files with no matching type in the project, or only a binary form, are left out of
			// graphs and coverage.
			if (type == null || type.getCompilationUnit() == null) {
				continue;
			}
			// The -1 limit keeps trailing empty lines, so source[line - 1] matches JaCoCo's
			// 1-based line numbers for CR, LF or CRLF endings.
			String[] source = type.getCompilationUnit().getSource().split("\r\n|\r|\n", -1);
			String graph = graphName(file);
			JSONArray blocks = new JSONArray();
			// Capped by the source length in case the file on disk has fewer lines than the
			// compiled class.
			for (int line = file.getFirstLine(); line > 0 && line <= Math.min(file.getLastLine(), source.length); line++) {
				if (file.getLine(line).getStatus() != ICounter.EMPTY) {
					String content = source[line - 1].trim();
					// Spos is the 1-based column of the first non-blank character: for "    x =
					// 1;" content is "x = 1;", indexOf gives 4, Spos 5 and Epos 5 + 6 - 1 = 10.
					int spos = source[line - 1].indexOf(content) + 1;
					JSONObject statement = new JSONObject().put("content", content).put("Sline", line).put("Spos", spos)
							.put("Eline", line).put("Epos", spos + content.length() - 1);
					blocks.put(new JSONObject().put("blockNo", line).put("statements", new JSONArray().put(statement)));
				}
			}
			graphs.put(new JSONObject().put("graphName", graph).put("blocks", blocks));
			JSONObject byTest = new JSONObject();
			for (int i = 0; i < tests.size(); i++) {
				// Keyed "class : method"; a test that ran before this file's classes were loaded
				// gets an empty array.
				byTest.put(tests.get(i)[0] + " : " + tests.get(i)[1], covered.get(i).getOrDefault(graph, new JSONArray()));
			}
			coverage.put(graph, byTest);
		}
		JSONObject testResult = new JSONObject().put("proName", project.getName()).put("classes", classes);
		Json2Statement json2Statement = new Json2Statement(testResult, coverage, new JSONObject().put("graphs", graphs));
		JSONObject colorInfor = new JSONObject();
		for (Map.Entry<String, ArrayList<Statement>> e : json2Statement.mergeStatementByFile().entrySet()) {
			// Statements are put in their natural order before serialization.
			Collections.sort(e.getValue());
			JSONArray statements = new JSONArray();
			for (Statement statement : e.getValue()) {
				statements.put(statement.toJSON());
			}
			colorInfor.put(e.getKey(), statements);
		}

		int initFail = initFail(project, curFail);
		// Example: initFail 4 and curFail 1 give 75.0, and curFail above initFail clamps to 0. On
		// the first run initFail equals curFail, so the score is 100 with no failures and 0
		// otherwise.
		double score = initFail == 0 ? (curFail == 0 ? 100 : 0) : 100.0 * Math.max(0, initFail - curFail) / initFail;
		JSONObject scoreJson = new JSONObject().put("caseName", project.getName())
				.put("totalTest", String.valueOf(tests.size())).put("initFail", String.valueOf(initFail))
				.put("curFail", String.valueOf(curFail)).put("score", String.valueOf(score));
		JSONObject result = new JSONObject().put("score", scoreJson)
				.put("content", new JSONObject().put("colorInfor", colorInfor));
		// Kept across runs on this instance; colorEditors hands the whole array to the listener.
		results.put(result);
		colorEditors();
		return result;
	}

	/** 图名：源文件名（不含 .java）-包名，Statement 取 "-" 之前的部分为文件名 */
	private static String graphName(ISourceFileCoverage file) {
		// JaCoCo package names use '/', so Foo.java in com/x gives "Foo-com/x" and the default
		// package gives "Foo-".
		return file.getName().replace(".java", "") + "-" + file.getPackageName();
	}

	/** 首次评测时失败的测试数，记在项目的 jallelia/ 目录中 */
	private static int initFail(IProject project, int curFail) throws Exception {
		// The first run writes curFail and returns it, and later runs parse the stored number, so
		// deleting the file resets the baseline; a non-numeric file makes parseInt throw.
		File file = new File(project.getLocation().toFile(), "jallelia/initFail");
		if (file.exists()) {
			return Integer.parseInt(Files.readString(file.toPath()).trim());
		}
		FileUtil.writeContentToFile(file.getPath(), String.valueOf(curFail));
		return curFail;
	}

	private void chooseFormula() {
		// syncExec runs the dialog on the UI thread and blocks the caller until it closes.
		Display.getDefault().syncExec(() -> {
			FormulaPickerDialog dialog = new FormulaPickerDialog(
					page != null ? page.getWorkbenchWindow().getShell() : Display.getDefault().getActiveShell(),
					new LabelProvider());
			// Preselects the current choice; only OK with a selection replaces it.
			dialog.setInitialSelections(FormulaFactory.formulaChoice);
			if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
				FormulaFactory.formulaChoice = (String) dialog.getFirstResult();
			}
		});
	}

	/** 已打开的编辑器现在着色，之后激活的由监听器着色 */
	private void colorEditors() {
		Display.getDefault().syncExec(() -> {
			// Static setter, so the listener sees the results of this instance's runs.
			EditorColorListener.setJSONArray(results);
			if (page != null) {
				page.addPartListener(COLOR_LISTENER);
				for (IEditorReference reference : page.getEditorReferences()) {
					// false leaves editors that were never restored untouched; the part listener
					// colors those once they are activated.
					IEditorPart editor = reference.getEditor(false);
					if (editor != null) {
						EditorColorListener.changeTopPart(editor);
					}
				}
			}
		});
	}
}

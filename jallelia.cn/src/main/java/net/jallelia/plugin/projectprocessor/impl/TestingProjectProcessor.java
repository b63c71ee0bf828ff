/*
 * Measures a project's test coverage by running an external coverage command chosen by operating
 * system and Maven availability, then reading the generated result files. readScore parses the
 * run's XML output and computes statement, branch and condition coverage from coverage and
 * template JSON. It writes an encrypted submission to jallelia/submit.mt inside the project and
 * marks lines in open editors with colored annotations. The run's status string, or "Environment"
 * when no usable Maven is found, goes into both the submission and the returned object.
 */
package net.jallelia.plugin.projectprocessor.impl;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;
import net.jallelia.plugin.util.draw.ColorInfo;
import net.jallelia.plugin.util.draw.JsonTool;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.http.NetworkUtil;
import net.jallelia.plugin.util.jcov.JcovRunUtil;
import net.jallelia.plugin.util.jcov.SystemUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;
import net.jallelia.plugin.util.openclover.OpencloverRunUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestingProjectProcessor implements ProjectProcessor {

	private JalleliaLogger logger = LoggerFactory.getLogger();

	/**
	 * Static, so every instance shares it, and setTestClasses replaces it for all of them.
	 */
	private static Map<String, Class<?>> testClasses = new Hashtable<>();
	private IWorkbenchPage page;

	public TestingProjectProcessor(IWorkbenchPage page) {
		this.page = page;
	}

	public static Map<String, Class<?>> getTestClasses() {
		return testClasses;
	}

	public static void setTestClasses(Map<String, Class<?>> testClasses) {
		TestingProjectProcessor.testClasses = testClasses;
	}

	@Override
	public JSONObject process(IProject curPro, ActionMode mode) throws Exception {
		String curLoc = curPro.getLocation().toString();
		logger.debug("!!!!!!!!!!!!" + curLoc);
		String curName = curPro.getName();
		logger.debug("Finding project " + curName + " at location " + curLoc);
		// The project location with a trailing "/" is the base for every result and submission
		// path.
		String curPath = curLoc + "/";
		String opencloverRun = "";
		if (NetworkUtil.getOSName().startsWith("windows")) {
			if (SystemUtil.checkWindowsMaven()) {
				opencloverRun = OpencloverRunUtil.execCMD(curLoc);
			} else {
				opencloverRun = "Environment";
			}
		} else {
			// checkUnixMaven is called again for each branch; results 1, 2 and 0 each pick a
			// different command, and any other value gives "Environment".
			if (SystemUtil.checkUnixMaven() == 1) {
				opencloverRun = OpencloverRunUtil.execSSH(curLoc);
			} else if (SystemUtil.checkUnixMaven() == 2) {
				opencloverRun = OpencloverRunUtil.execSSH2(curLoc);
			} else if (SystemUtil.checkUnixMaven() == 0) {
				opencloverRun = OpencloverRunUtil.execSSH3(curLoc);
			} else {
				opencloverRun = "Environment";
			}
		}

		JSONObject processDataJson = readScore(curPath, opencloverRun);

		return processDataJson;

	}

	private JSONObject readScore(String Path, String Status) throws Exception {
		String jalleliaPath = Path + "jallelia/";
		JSONObject scoreJson = new JSONObject();
		JSONObject submitJson = new JSONObject();
		JSONObject coverage = new JSONObject();
		submitJson.put("coverage", coverage);
		JSONObject formattedCoverageJson = new JSONObject();
		submitJson.put("runResult", formattedCoverageJson);
		JSONArray contentArray = new JSONArray();
		JSONObject contentJson = new JSONObject();
		String[] score = new String[3];

		// split drops trailing empty strings, so "/ws/demo/" gives ["", "ws", "demo"] and the case
		// name "demo".
		String[] dirs = Path.split("/");
		String caseName = "";
		caseName = dirs[dirs.length - 1];
		contentJson.put("caseName", caseName);

		logger.debug("!!!!!!!!!!!!!!! + " + caseName);
		String coveragePath = Path + "/target/mcnode/result/coverage.json";
		String templatePath = Path + "/target/mcnode/result/project.json";

		OpencloverRunUtil.parseXML(Path);

		JSONArray catchNode = JcovRunUtil.CatchJson(coveragePath);
		JSONObject TemplateNode = JcovRunUtil.CatchObject(templatePath);
		// Three strings in order: statement, branch, condition coverage.
		score = JcovRunUtil.CalculateNode(catchNode, TemplateNode);
		contentJson.put("statement_coverage", score[0]);
		contentJson.put("branch_coverage", score[1]);
		contentJson.put("condition_coverage", score[2]);
		contentJson.put("catchNode", catchNode);
		contentJson.put("status", Status);
		coverage.put("statement_coverage", score[0]);
		coverage.put("branch_coverage", score[1]);
		coverage.put("condition_coverage", score[2]);
		formattedCoverageJson.put("catchNode", catchNode);
		formattedCoverageJson.put("status", Status);

		contentArray.put(contentJson);
		logger.debug(submitJson.toString());

		// The submission holds only coverage, catchNode and status, DES-encrypted; FileWriter
		// throws if the jallelia directory does not exist.
		String submitContent = EncryptionUtil.encryptDES(submitJson.toString());

		File submitFile = new File(jalleliaPath + "submit.mt");
		FileWriter fw = new FileWriter(submitFile);
		fw.write(submitContent);
		fw.close();
		JSONObject processDataJson = new JSONObject();
		// scoreJson is never filled, so "score" is an empty object; "content" wraps the same
		// contentJson in an array.
		processDataJson.put("score", scoreJson);
		processDataJson.put("contentJson", contentJson);
		processDataJson.put("content", contentArray);

		logger.debug("draw");
		String colorPath = Path + "/target/mcnode/result/color.json";
		ArrayList<ColorInfo> colorInfos = JsonTool.toJson(colorPath);
		// A failed draw for one entry is printed, and the remaining entries are still drawn.
		for (ColorInfo colorInfo : colorInfos) {
			try {
				draw(colorInfo);
			} catch (PartInitException e) {

				e.printStackTrace();
			}
		}
		return processDataJson;
	}

	/**
	 * Annotates every open editor whose input tooltip contains the file path; getEditor(true)
	 * restores the editor if needed, and errors are printed per editor.
	 */
	private void draw(ColorInfo colorInfo) throws PartInitException {
		String filePath = colorInfo.getFilePath();
		IEditorReference[] references = page.getEditorReferences();
		for (IEditorReference r : references) {
			if (r.getEditorInput().getToolTipText().contains(filePath)) {
				try {
					addAnnotation((ITextEditor) r.getEditor(true), colorInfo.getLineNumber(), colorInfo.getColor());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void addAnnotation(ITextEditor editor, int lineNumber, String color) throws BadLocationException {
		IDocumentProvider provider = editor.getDocumentProvider();
		IDocument document = provider.getDocument(editor.getEditorInput());
		IAnnotationModel model = provider.getAnnotationModel(editor.getEditorInput());
		model.connect(document);
		try {
			lineNumber = lineNumber - 1;
			if (document.getLineLength(lineNumber) != 0) {
				Annotation annotation = new Annotation(color, false, "");
				Position position = new Position(getCharNumber(document, lineNumber), document.getLineLength(lineNumber));
				model.addAnnotation(annotation, position);
			}
		} finally {
			model.disconnect(document);
		}
	}

	/**
	 * Sums the lengths of the lines before lineNumber, delimiters included. For example, lines
	 * "abcdefghij\n" and "abcde\n" give line index 2 an offset of 11 + 6 = 17.
	 */
	private int getCharNumber(IDocument document, int lineNumber) throws BadLocationException {
		int sum = 0;
		for (int i = 0; i < lineNumber; i++) {
			sum += document.getLineLength(i);
		}
		return sum;
	}
}

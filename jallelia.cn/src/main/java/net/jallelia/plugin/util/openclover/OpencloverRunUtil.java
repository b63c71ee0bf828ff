/*
 * Four launchers build the same Maven goals for cmd, env-located mvn, a fixed mvn path, or a login
 * shell. All of them go through one runner, which streams output to the console and turns the
 * outcome into a status string. The runner deletes any earlier report first, so parseXML reads
 * coverage from the latest run only. After a failed run it writes empty JSON.
 */
package net.jallelia.plugin.util.openclover;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.jallelia.plugin.resources.objectStructure.CaughtNode;
import net.jallelia.plugin.util.file.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 用 OpenClover 统计案例项目的测试覆盖：Maven 插桩后运行测试（测试失败也出报告），
 * parseXML 再把 XML 报告转成 target/mcnode/result/ 下的 coverage.json、project.json 与 color.json。
 */
public class OpencloverRunUtil {

	/**
	 * A goal is this prefix plus its name, e.g. the prefix followed by setup, so the trailing
	 * colon is required.
	 */
	private static final String PLUGIN = "org.openclover:clover-maven-plugin:4.5.2:";
	/**
	 * The path is relative to the project folder; run deletes it and parseXML reads it.
	 */
	private static final String REPORT = "target/site/clover/clover.xml";
	private static final String RESULT = "target/mcnode/result/";

	/** 编辑器标注类型（plugin.xml 中声明）：已覆盖、有判定未走全、未执行 */
	public static final String COVERED = "net.jallelia.coverage.covered";
	public static final String PARTIAL = "net.jallelia.coverage.partial";
	public static final String MISSED = "net.jallelia.coverage.missed";

	/**
	 * mvn 的参数：用项目的 .mvn/settings.xml，清理后插桩、运行测试、生成 XML 报告
	 */
	private static List<String> goals(String filepath, String separator) {
		// -B keeps Maven in batch mode so it never waits for input. separator builds the settings
		// path for the target OS: filepath C:\p with a backslash gives C:\p\.mvn\settings.xml.
		return Arrays.asList("-B", "-f", filepath, "-s", filepath + separator + ".mvn" + separator + "settings.xml",
				"clean", PLUGIN + "setup", "test", PLUGIN + "clover", "-Dmaven.test.failure.ignore=true",
				"-Dmaven.clover.generateHtml=false");
	}

	public static String execCMD(String filepath) {
		List<String> command = new ArrayList<>(Arrays.asList("cmd", "/c", "mvn"));
		command.addAll(goals(filepath, "\\"));
		return run(filepath, command);
	}

	public static String execSSH(String filepath) {
		List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/env", "mvn"));
		command.addAll(goals(filepath, "/"));
		return run(filepath, command);
	}

	public static String execSSH2(String filepath) {
		List<String> command = new ArrayList<>(Arrays.asList("/usr/local/bin/mvn"));
		command.addAll(goals(filepath, "/"));
		return run(filepath, command);
	}

	/**
	 * 最后一试：在用户的登录 shell 中运行 mvn（PATH 可能只在登录配置里设置）
	 */
	public static String execSSH3(String filepath) {
		// Falls back to /bin/sh when SHELL is unset.
		String shell = System.getenv("SHELL") == null ? "/bin/sh" : System.getenv("SHELL");
		StringBuilder line = new StringBuilder("mvn");
		for (String arg : goals(filepath, "/")) {
			// Each argument is single-quoted, and an embedded quote becomes '\'' (close, escaped
			// quote, reopen), so a path with spaces or quotes reaches mvn as one argument; it's
			// becomes 'it'\''s'.
			line.append(" '").append(arg.replace("'", "'\\''")).append("'");
		}
		// The whole command is passed as a single -c string, which is why the quoting above is
		// needed.
		return run(filepath, Arrays.asList(shell, "-l", "-c", line.toString()));
	}

	/**
	 * 先删去上次的报告，免得读到旧的覆盖。成功时返回命令；输出含 "BUILD FAILURE" 或无法启动时返回
	 * "FAILURE"；找不到 mvn（退出码 127）时返回 "Environment"。
	 */
	private static String run(String filepath, List<String> command) {
		// delete just returns false when no report exists, and that result is ignored.
		new File(filepath, REPORT).delete();
		// On success the result is the command joined with single spaces.
		String cloverRun = String.join(" ", command);
		try {
			// Merging stderr into stdout lets one reader drain both streams, so the process cannot
			// stall on a full error pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// Once set, FAILURE stays even if later lines look fine; the loop keeps reading so
				// the whole log is echoed.
				if (line.contains("BUILD FAILURE"))
					cloverRun = "FAILURE";
				System.out.println(line);
			}
			bufferedReader.close();
			// 127 is the shell's exit code for a command not found, and it overrides FAILURE. Any
			// other exit code leaves the result as read from the output.
			if (process.waitFor() == 127)
				cloverRun = "Environment";
		} catch (IOException e) {
			cloverRun = "FAILURE";
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			cloverRun = "FAILURE";
		}
		return cloverRun;
	}

	/**
	 * 读 path 下的 OpenClover 报告（只取被测代码，不取测试代码），节点名为“相对项目的文件路径:行号”：
	 * line 每个语句行一个；branch 每个判定的 true、false 各一个；condition 每个判定一个，真假都走到才算覆盖。
	 * 权重均为 1。color.json 给每个语句行一种标注类型。没有报告（构建失败、未运行）时三个文件都为空。
	 */
	public static void parseXML(String path) throws Exception {
		// The canonical form lets the report's file paths be relativized against the project even
		// through symbolic links or .. segments.
		File project = new File(path).getCanonicalFile();
		File report = new File(project, REPORT);
		JSONArray coverage = new JSONArray();
		JSONArray nodes = new JSONArray();
		JSONArray colors = new JSONArray();
		if (report.exists()) {
			// Only the first project element is read; its file elements hold the line entries.
			Element root = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report)
					.getElementsByTagName("project").item(0);
			NodeList files = root.getElementsByTagName("file");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				// Example: project /w/calc and file /w/calc/src/calculator/Calculator.java give
				// src/calculator/Calculator.java; backslashes become slashes so names agree across
				// systems.
				String filePath = project.toPath()
						.relativize(new File(file.getAttribute("path")).getCanonicalFile().toPath()).toString()
						.replace('\\', '/');
				// 语句行是否执行过，按行号排列
				Map<Integer, Boolean> executed = new TreeMap<>();
				// Lines with at least one decision that did not take both outcomes; this set is
				// used only to pick colors.
				Set<Integer> partial = new HashSet<>();
				// Number of decisions met so far on each line.
				Map<Integer, Integer> conds = new HashMap<>();
				NodeList lines = file.getElementsByTagName("line");
				for (int j = 0; j < lines.getLength(); j++) {
					Element line = (Element) lines.item(j);
					int num = Integer.parseInt(line.getAttribute("num"));
					if (line.getAttribute("type").equals("stmt")) {
						// Merging with logical or marks a line as executed if any statement entry
						// on it has a positive count.
						executed.merge(num, count(line, "count"), Boolean::logicalOr);
					} else if (line.getAttribute("type").equals("cond")) {
						// 同一行的第二个判定起加上序号
						int k = conds.merge(num, 1, Integer::sum);
						String name = filePath + ":" + num + (k > 1 ? "#" + k : "");
						boolean t = count(line, "truecount");
						boolean f = count(line, "falsecount");
						addNode(coverage, nodes, "branch", name + ":true", t);
						addNode(coverage, nodes, "branch", name + ":false", f);
						// truecount 3 and falsecount 0 give branch true caught, branch false not
						// caught, and condition not caught.
						addNode(coverage, nodes, "condition", name, t && f);
						if (!(t && f))
							partial.add(num);
					}
				}
				for (Map.Entry<Integer, Boolean> e : executed.entrySet()) {
					addNode(coverage, nodes, "line", filePath + ":" + e.getKey(), e.getValue());
					// A line that never ran is MISSED even if it has a decision; a decision line
					// with no stmt entry gets no color at all.
					String color = !e.getValue() ? MISSED : partial.contains(e.getKey()) ? PARTIAL : COVERED;
					colors.put(new JSONObject().put("filePath", filePath).put("lineNumber", e.getKey()).put("color", color));
				}
			}
		}
		// The three files are written even without a report, holding empty arrays and an empty
		// node list.
		String resultPath = project.getPath() + "/" + RESULT;
		FileUtil.writeContentToFile(resultPath + "coverage.json", coverage.toString());
		FileUtil.writeContentToFile(resultPath + "project.json", new JSONObject().put("nodes", nodes).toString());
		FileUtil.writeContentToFile(resultPath + "color.json", colors.toString());
	}

	private static boolean count(Element line, String attribute) {
		// A missing attribute reads as an empty string, and parseInt then throws
		// NumberFormatException, which parseXML passes on to its caller.
		return Integer.parseInt(line.getAttribute(attribute)) > 0;
	}

	private static void addNode(JSONArray coverage, JSONArray nodes, String category, String name, boolean caught) {
		// JSONObject builds this entry from CaughtNode's getters, so its keys follow those getter
		// names.
		coverage.put(new JSONObject(new CaughtNode(category, caught, name)));
		// coverage and nodes grow together, so the nth node names the nth coverage entry.
		nodes.put(new JSONObject().put("name", name).put("weight", 1));
	}
}

/*
 * Scores an Appium case project against its encrypted rule. process finds the rule in the
 * logged-in worker's case folder, decrypts it into gradepoints and reads the run log the script
 * left in the project. It marks each gradepoint hit by any logged op, then hands the gradepoints
 * and the rule's nodes to NodeUtil to get the caught nodes. The score is built from the touched
 * count; when there are no gradepoints it is 0.
 */
package net.jallelia.plugin.projectprocessor.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.resources.objectStructure.CaughtNode;
import net.jallelia.plugin.resources.objectStructure.ScoreResult;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.http.KiBugUtil;
import net.jallelia.plugin.util.http.NodeUtil;
import net.jallelia.plugin.util.http.ValidationUtil;
import net.jallelia.webtest._Gradepoint;
import net.jallelia.webtest._Op;

import org.eclipse.core.resources.IProject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按案例的评分规则（案例目录中的 &lt;项目名&gt;.mt）为 Appium 脚本的运行记录评分，与 Selenium 相同：
 * 运行记录 jallelia/.jallelia-&lt;项目名&gt; 每行一个操作「元素id \t 操作 \t 参数」，参数可无；
 * 规则的每个评分点 {el, op, name, arg} 被某个操作命中即算覆盖，得分 = 100 × 覆盖数 / 评分点数。
 */
public class AppiumProcessor {

	public ScoreResult process(IProject project, String projectName) throws Exception {
		String token = ValidationUtil.isLogin().getToken();
		// The rule is named after the project, for example LoginPage.mt in the case folder.
		String rulePath = KiBugUtil.getCaseDir(token) + "/" + projectName + ".mt";
		if (!new File(rulePath).exists()) {
			throw new Exception("未找到评分规则 " + rulePath);
		}
		// A missing rule fails above; an undecryptable or non-JSON rule throws here.
		JSONObject rule = new JSONObject(EncryptionUtil
				.decryptDES_UTF8(new String(Files.readAllBytes(Paths.get(rulePath)), StandardCharsets.UTF_8)));

		List<_Gradepoint> gradepoints = new ArrayList<>();
		JSONArray jsonGradepoints = rule.optJSONArray("gradepoints");
		// A rule without gradepoints leaves the list empty, so no line is checked and the score is
		// 0.
		for (int i = 0; jsonGradepoints != null && i < jsonGradepoints.length(); i++) {
			JSONObject gp = jsonGradepoints.getJSONObject(i);
			gradepoints.add(new _Gradepoint(gp.getString("el"), gp.getString("op"), gp.getString("name"),
					gp.isNull("arg") ? null : gp.getString("arg")));
		}

		// 脚本没有留下运行记录时，没有操作
		File log = new File(project.getLocation().toString() + "/jallelia/.jallelia-" + projectName);
		List<String> lines = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)
				: new ArrayList<String>();
		int touched = 0;
		for (_Gradepoint gp : gradepoints) {
			for (String line : lines) {
				// Limit 3 keeps any tabs inside the argument; a line with fewer than two fields
				// matches nothing.
				String[] parts = line.split("\t", 3);
				// A missing argument is passed as "".
				if (parts.length >= 2 && gp.check(new _Op(parts[0], parts[1], parts.length == 3 ? parts[2] : ""))) {
					// touched stays on the gradepoint object, which is handed to
					// NodeUtil.getCatchNode below.
					gp.touched = true;
				}
			}
			if (gp.touched) {
				touched++;
			}
		}

		List<CaughtNode> nodeList = new ArrayList<>();
		JSONArray caught = NodeUtil.getCatchNode(gradepoints, NodeUtil.ruleToNode(rule));
		for (int i = 0; i < caught.length(); i++) {
			JSONObject node = caught.getJSONObject(i);
			nodeList.add(new CaughtNode(node.getString("category"), node.getBoolean("ifCatch"),
					node.getString("nodeName")));
		}
		// For example, 4 of 5 touched gives 100 × 4 / 5 = 80.0; the 100d makes the division
		// floating point.
		double score = gradepoints.isEmpty() ? 0 : 100d * touched / gradepoints.size();
		return new ScoreResult(projectName, score, nodeList);
	}
}

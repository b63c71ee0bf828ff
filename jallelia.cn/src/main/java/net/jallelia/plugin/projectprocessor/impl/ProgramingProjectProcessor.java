/*
 * Builds the project and runs each discovered JUnit test method in turn, returning one row per
 * test plus a pass percentage; a Throwable from a run is recorded as that test's failure message.
 */
package net.jallelia.plugin.projectprocessor.impl;

import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;
import net.jallelia.plugin.util.test.JunitRunUtil;

import org.eclipse.core.resources.IProject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java Programming：运行案例的 JUnit 测试，得分为通过的测试方法所占百分比
 */
public class ProgramingProjectProcessor implements ProjectProcessor {

	@Override
	public JSONObject process(IProject project, ActionMode mode) throws Exception {
		ClassLoader loader = JunitRunUtil.buildAndLoad(project);
		JSONArray content = new JSONArray();
		int passed = 0;
		for (String[] test : JunitRunUtil.getTests(project, loader)) {
			String message;
			try {
				message = JunitRunUtil.runTest(loader, test[0], test[1]);
			} catch (Throwable e) {
				message = String.valueOf(e);
			}
			if (message == null) {
				passed++;
			}
			// Row layout: project, class, method, "1" or "0", then the failure message or an empty
			// string.
			content.put(new JSONArray().put(project.getName()).put(test[0]).put(test[1])
					.put(message == null ? "1" : "0").put(message == null ? "" : message));
		}
		// No tests scores 0; 3 of 4 passing gives 75.0.
		double score = content.length() == 0 ? 0 : 100.0 * passed / content.length();
		JSONObject result = new JSONObject();
		result.put("score", new JSONObject().put("score", String.valueOf(score)));
		result.put("content", content);
		return result;
	}
}

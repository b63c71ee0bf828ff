/*
 * Converts between a rule's gradepoints and node JSON. ruleToNode builds a template of named,
 * weighted nodes, and getCatchNode pairs each _Gradepoint with its template node's category to
 * report whether it was touched.
 */
package net.jallelia.plugin.util.http;

import java.util.List;

import net.jallelia.plugin.resources.objectStructure.CaughtNode;
import net.jallelia.webtest._Gradepoint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评分点与覆盖节点之间的转换
 */
public class NodeUtil {

	/**
	 * 规则的评分点转为节点模板 {"nodes":[{"name","category","weight"}]}，规则为空时没有节点
	 */
	public static JSONObject ruleToNode(JSONObject rule) {
		JSONArray nodes = new JSONArray();
		JSONArray gradepoints = rule == null ? null : rule.optJSONArray("gradepoints");
		if (gradepoints != null) {
			// One category applies to every node of the rule, "gradepoint" when unset.
			String category = rule.optString("category", "gradepoint");
			for (int i = 0; i < gradepoints.length(); i++) {
				JSONObject gp = gradepoints.getJSONObject(i);
				JSONObject node = new JSONObject();
				node.put("name", gp.getString("name"));
				node.put("category", category);
				// A missing weight defaults to 1; a gradepoint without a name throws
				// JSONException.
				node.put("weight", gp.optDouble("weight", 1));
				nodes.put(node);
			}
		}
		JSONObject template = new JSONObject();
		template.put("nodes", nodes);
		return template;
	}

	/**
	 * 每个评分点一个 CaughtNode，touched 即为 ifCatch
	 */
	public static JSONArray getCatchNode(List<_Gradepoint> gradepoints, JSONObject node) {
		JSONArray nodes = node.getJSONArray("nodes");
		JSONArray caught = new JSONArray();
		for (_Gradepoint gp : gradepoints) {
			String category = "gradepoint";
			for (int i = 0; i < nodes.length(); i++) {
				// No break, so with duplicate names the last match sets the category; no match
				// keeps "gradepoint".
				if (nodes.getJSONObject(i).getString("name").equals(gp.name)) {
					category = nodes.getJSONObject(i).getString("category");
				}
			}
			// JSONObject's bean constructor turns the CaughtNode's public getters into keys.
			caught.put(new JSONObject(new CaughtNode(category, gp.touched, gp.name)));
		}
		return caught;
	}
}

/*
 * Fetches the logged-in worker's Appium cases from the server. getCaseDetailList stores the
 * trimmed login code in the shared static workerStr and posts it to getCaseDetailList. Each data
 * entry becomes a CaseObject, and a response without success true throws with the server's
 * message.
 */
package net.jallelia.auth;

import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.resources.objectStructure.CaseObject;
import net.jallelia.plugin.util.http.HttpUtil;
import net.jallelia.plugin.util.http.ValidationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已登录的工作者及其 Appium 案例
 */
public class Authentication {

	/** 当前工作者的登录码 */
	public static String workerStr;

	/**
	 * 从服务器取当前工作者的 Appium 案例详情（含报告编号），并记下其登录码
	 */
	public static List<CaseObject> getCaseDetailList() throws Exception {
		// workerStr is set before the request, so it holds the code even if the request then
		// fails.
		workerStr = ValidationUtil.isLogin().getToken().trim();
		JSONObject response = new JSONObject(HttpUtil.post(HttpUtil.BASE_URL + "getCaseDetailList", "code", workerStr));
		// optBoolean gives false when success is missing, which also throws.
		if (!response.optBoolean("success")) {
			throw new Exception(response.optString("message", "获取案例失败"));
		}
		List<CaseObject> cases = new ArrayList<>();
		JSONArray data = response.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			cases.add(new CaseObject(data.getJSONObject(i)));
		}
		return cases;
	}
}

/*
 * Reads fields from server replies using opt getters on top of a lenient parse, so malformed or
 * null input gives defaults (false, empty string, -1, "{}" or an empty map) instead of throwing.
 */
package net.jallelia.plugin.util.http;

import java.util.HashMap;

import net.jallelia.plugin.resources.objectStructure.CaseObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析任务服务器的应答。登录应答与 selectCases 选出的案例列表都带有 timeStatus：
 * 0 未开始，1 进行中，2 已结束。
 */
public class JsonDecoderUtil {

	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			return new JSONObject();
		}
	}

	public static boolean getLoginSuccess(String json) {
		return parse(json).optBoolean("success");
	}

	public static String getTaskErrorMessage(String json) {
		return parse(json).optString("message");
	}

	public static String getTaskName(String json) {
		return parse(json).optString("taskName");
	}

	/**
	 * 格式为 yyyy-MM-dd HH:mm:ss.S
	 */
	public static String getTaskBeginTime(String json) {
		return parse(json).optString("beginTime");
	}

	public static String getTaskEndTime(String json) {
		return parse(json).optString("endTime");
	}

	public static int getTaskTimeStatus(String json) {
		// -1 marks a missing or non-numeric status, outside the 0 to 2 range.
		return parse(json).optInt("timeStatus", -1);
	}

	/**
	 * 从案例列表应答中选出任务的案例信息
	 */
	public static String selectCases(String json) {
		JSONObject data = parse(json).optJSONObject("data");
		// Returns "{}" when the reply has no data object.
		return data == null ? "{}" : data.toString();
	}

	public static String getCaseType(String json) {
		return parse(json).optString("caseType");
	}

	/**
	 * 案例名到案例的映射
	 */
	public static HashMap<String, CaseObject> getCases(String json) {
		HashMap<String, CaseObject> cases = new HashMap<>();
		JSONArray array = parse(json).optJSONArray("cases");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				CaseObject caseObject = new CaseObject(array.getJSONObject(i));
				// Keyed by name; a later case with a duplicate name replaces the earlier one.
				cases.put(caseObject.getName(), caseObject);
			}
		}
		return cases;
	}

	/**
	 * 状态码是否表示该标志；0 表示没有发送
	 */
	public static boolean getFlag(int code, String flag) {
		// Only this flag is known, and it matches status 200; any other flag, and code 0, yields
		// false.
		if ("upload_success".equals(flag)) {
			return code == 200;
		}
		return false;
	}
}

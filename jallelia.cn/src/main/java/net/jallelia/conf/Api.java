/*
 * Sends an Appium case's report to the server as a form post. uploadReport posts without a report
 * id and returns the id the server assigns; modifyReport posts the same fields plus that id. Both
 * go through report, which throws IOException unless the response status is 200.
 */
package net.jallelia.conf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jallelia.plugin.resources.objectStructure.ScoreResult;
import net.jallelia.plugin.util.http.HttpUtil;

import org.json.JSONObject;

/**
 * Appium 案例的报告：首次提交时创建，之后修改同一份
 */
public class Api {

	public static final String UPLOAD_REPORT = HttpUtil.BASE_URL + "uploadReport";
	public static final String MODIFY_REPORT = HttpUtil.BASE_URL + "modifyReport";

	/**
	 * @return 服务器给出的报告编号
	 */
	public static String uploadReport(String caseId, String applicationId, long runTime, ScoreResult result,
			String archiveUrl, String monitorUrl, String logUrl, String taskId, String workerStr) throws Exception {
		return report(UPLOAD_REPORT, null, caseId, applicationId, runTime, result, archiveUrl, monitorUrl, logUrl,
				taskId, workerStr).getString("reportId");
	}

	public static void modifyReport(String reportId, String caseId, String applicationId, long runTime,
			ScoreResult result, String archiveUrl, String monitorUrl, String logUrl, String taskId, String workerStr)
			throws Exception {
		report(MODIFY_REPORT, reportId, caseId, applicationId, runTime, result, archiveUrl, monitorUrl, logUrl, taskId,
				workerStr);
	}

	/**
	 * 报告编号为 null 时创建报告，否则修改该报告
	 */
	private static JSONObject report(String url, String reportId, String caseId, String applicationId, long runTime,
			ScoreResult result, String archiveUrl, String monitorUrl, String logUrl, String taskId, String workerStr)
			throws IOException {
		// The form is a flat list of alternating names and values, turned into a String array for
		// HttpUtil.post. It is wrapped in an ArrayList because Arrays.asList has a fixed size and
		// reportId may be appended. A null result sends score 0.
		List<String> form = new ArrayList<>(Arrays.asList("caseId", caseId, "applicationId", applicationId, "runTime",
				String.valueOf(runTime), "score", String.valueOf(result == null ? 0 : result.getScore()), "archiveUrl", archiveUrl,
				"monitorUrl", monitorUrl, "logUrl", logUrl, "taskId", taskId, "workerStr", workerStr));
		if (reportId != null) {
			form.add("reportId");
			form.add(reportId);
		}
		JSONObject response = new JSONObject(HttpUtil.post(url, form.toArray(new String[0])));
		// optInt gives 0 when status is missing, so that case fails too.
		if (response.optInt("status") != 200) {
			throw new IOException("报告提交失败: " + response.optString("message"));
		}
		return response;
	}
}

/*
 * Reads case fields from a JSON object with optString, so missing keys become empty strings;
 * runTime and the report fields can be updated after construction.
 */
package net.jallelia.plugin.resources.objectStructure;

import org.json.JSONObject;

/**
 * 任务中的一个案例，由服务器的案例列表或 Appium 案例详情解析而来
 */
public class CaseObject {

	private String caseId;
	private String id;
	private String name;
	private String applicationId;
	private String scriptTemplateName;
	private String reportId;
	private boolean hasReported;
	/**
	 * Not read from JSON; stays 0 until setRunTime is called.
	 */
	private long runTime;

	public CaseObject(JSONObject json) {
		this.caseId = json.optString("caseId");
		// Falls back to caseId when the JSON has no id.
		this.id = json.optString("id", caseId);
		this.name = json.optString("name");
		this.applicationId = json.optString("applicationId");
		// Falls back to the case name when no template name is given.
		this.scriptTemplateName = json.optString("scriptTemplateName", name);
		this.reportId = json.optString("reportId");
		this.hasReported = json.optBoolean("hasReported");
	}

	public String getCaseId() {
		return caseId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getScriptTemplateName() {
		return scriptTemplateName;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public boolean isHasReported() {
		return hasReported;
	}

	public void setHasReported(boolean hasReported) {
		this.hasReported = hasReported;
	}

	/**
	 * 已提交过报告：服务器标记过，或已有报告编号
	 */
	public boolean checkHasReported() {
		// True if either source says so; a null or empty reportId alone does not count.
		return hasReported || (reportId != null && !reportId.isEmpty());
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}
}

package net.jallelia.conf;

import net.jallelia.plugin.resources.objectStructure.ScoreResult;

public class Api {

	private static final String TODO = "Run for an \"Appium\" task (issue 8)";

	public static String uploadReport(String caseId, String applicationId, long runTime, ScoreResult result,
			String archiveUrl, String monitorUrl, String logUrl, String taskId, String workerStr) throws Exception {
		throw new UnsupportedOperationException(TODO);
	}

	public static void modifyReport(String reportId, String caseId, String applicationId, long runTime,
			ScoreResult result, String archiveUrl, String monitorUrl, String logUrl, String taskId, String workerStr)
			throws Exception {
		throw new UnsupportedOperationException(TODO);
	}
}

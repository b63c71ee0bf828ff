package net.jallelia.auth;

import java.util.List;

import net.jallelia.plugin.resources.objectStructure.CaseObject;

public class Authentication {

	public static String workerStr;

	public static List<CaseObject> getCaseDetailList() throws Exception {
		throw new UnsupportedOperationException("Run for an \"Appium\" task (issue 8)");
	}
}

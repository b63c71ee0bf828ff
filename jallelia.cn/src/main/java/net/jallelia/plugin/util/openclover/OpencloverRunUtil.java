package net.jallelia.plugin.util.openclover;

public class OpencloverRunUtil {

	private static final String TODO = "Run for a \"Junit Testing\" task (issue 4)";

	public static String execCMD(String filepath) {
		throw new UnsupportedOperationException(TODO);
	}

	public static String execSSH(String filepath) {
		throw new UnsupportedOperationException(TODO);
	}

	public static String execSSH2(String filepath) {
		throw new UnsupportedOperationException(TODO);
	}

	public static String execSSH3(String filepath) {
		throw new UnsupportedOperationException(TODO);
	}

	public static void parseXML(String path) {
		throw new UnsupportedOperationException(TODO);
	}
}

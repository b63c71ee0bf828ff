/*
 * Probes the machine for a usable Java and Maven by launching each command and treating exit
 * status 0 as success. Output is thrown away. A command that cannot start, or an interrupted wait,
 * counts as absent. For Unix, Maven found on PATH is preferred over a file at the fixed path.
 */
package net.jallelia.plugin.util.jcov;

import java.io.File;
import java.io.IOException;

import net.jallelia.plugin.util.http.NetworkUtil;

/**
 * 检查本机的 Java 与 Maven 环境
 */
public class SystemUtil {

	/**
	 * 命令能否运行并以 0 退出
	 */
	private static boolean runs(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// waitFor has no timeout, so the call blocks for as long as the command runs.
			return process.waitFor() == 0;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static boolean checkJava() {
		return runs("java", "-version");
	}

	public static boolean checkWindowsMaven() {
		// The OS test comes first, so cmd is never launched on other systems.
		return NetworkUtil.getOSName().startsWith("windows") && runs("cmd", "/c", "mvn", "-v");
	}

	/**
	 * @return 1 可运行 /usr/bin/env mvn，2 存在 /usr/local/bin/mvn，0 都没有
	 */
	public static int checkUnixMaven() {
		if (runs("/usr/bin/env", "mvn", "-v")) {
			return 1;
		}
		// This only checks that the file exists, not that it runs; a broken binary still gives 2.
		if (new File("/usr/local/bin/mvn").exists()) {
			return 2;
		}
		return 0;
	}
}

/*
 * Keeps login state in the auth file and wraps login calls to the server, turning connection
 * failures into fixed return values instead of exceptions.
 */
package net.jallelia.plugin.util.http;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.jallelia.plugin.common.AuthToken;
import net.jallelia.plugin.common.Constants;

/**
 * 登录状态与登录校验
 */
public class ValidationUtil {

	/**
	 * 读取认证文件，未登录时返回 null
	 */
	public static AuthToken isLogin() throws IOException {
		File file = new File(Constants.AUTH_FILE);
		if (!file.exists()) {
			return null;
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		// The file needs an int on line one and the token on line two; fewer lines count as logged
		// out, and a non-numeric first line throws NumberFormatException.
		if (lines.size() < 2) {
			return null;
		}
		return new AuthToken(Integer.parseInt(lines.get(0).trim()), lines.get(1).trim());
	}

	/**
	 * @return 服务器的应答，无法连接时为 "CONNECTION_FAILED"
	 */
	public static String validateLogin(String url, String code) {
		try {
			// HTTP error replies still return their body here; only a failed connection yields the
			// marker.
			return HttpUtil.post(url, "code", code);
		} catch (IOException e) {
			return "CONNECTION_FAILED";
		}
	}

	/**
	 * @return 任务的案例列表，无法连接时为空串
	 */
	public static String getTaskCaseJson(String url, String token) {
		try {
			return HttpUtil.post(url, "code", token);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void Logout() {
		// Logging out means deleting the file, which isLogin then reports as null.
		new File(Constants.AUTH_FILE).delete();
	}
}

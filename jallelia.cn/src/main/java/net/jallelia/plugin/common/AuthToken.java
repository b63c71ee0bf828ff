/*
 * Immutable pair of the login mode number and the login code.
 */
package net.jallelia.plugin.common;

/**
 * 认证文件中的登录信息
 */
public class AuthToken {

	private int userMode;

	private String token;

	public AuthToken(int userMode, String token) {
		this.userMode = userMode;
		this.token = token;
	}

	public int getUserMode() {
		return userMode;
	}

	public String getToken() {
		return token;
	}
}

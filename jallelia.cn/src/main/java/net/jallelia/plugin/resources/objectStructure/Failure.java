/*
 * Mutable holder for one test failure's message, null until set.
 */
package net.jallelia.plugin.resources.objectStructure;

/**
 * 测试失败的信息
 */
public class Failure {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

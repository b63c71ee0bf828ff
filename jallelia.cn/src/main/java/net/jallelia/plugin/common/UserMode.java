/*
 * Login mode whose ordinal is written to the auth file; TASK is 0, the value the tests write.
 */
package net.jallelia.plugin.common;

/**
 * 登录模式，以序号写入认证文件
 */
public enum UserMode {
	TASK
}

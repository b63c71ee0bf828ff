/*
 * Paths and constants shared across the plug-in; the file paths all sit under .jallelia in the
 * user's home directory.
 */
package net.jallelia.plugin.common;

import java.io.File;

/**
 * 插件使用的路径与常量
 */
public class Constants {

	public static final String SEPARATOR = File.separator;

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** 插件在用户目录下的根目录 */
	public static final String JALLELIA_ROOT_PATH = System.getProperty("user.home") + "/.jallelia";

	/** 第一行为登录模式，第二行为登录码 */
	public static final String AUTH_FILE = JALLELIA_ROOT_PATH + "/auth";

	/** 教程标记 */
	public static final String TUTOR_FILE = JALLELIA_ROOT_PATH + "/tutor";

	/** 案例目录为 DOWNLOAD_PATH + taskId + "/" + workerId */
	public static final String DOWNLOAD_PATH = JALLELIA_ROOT_PATH + "/download/";

	/** 频谱公式 */
	public static final String[] FORMULAS = { "Jaccard", "Tarantula", "Ochiai", "Naishi2" };
}

/*
 * Immutable value for one entry read from color.json: a project-relative file path, a line number
 * and the color label.
 */
package net.jallelia.plugin.util.draw;

/**
 * color.json 中的一项：文件（相对项目的路径）、行号与标注类型
 */
public class ColorInfo {

	private String filePath;
	private int lineNumber;
	private String color;

	public ColorInfo(String filePath, int lineNumber, String color) {
		this.filePath = filePath;
		this.lineNumber = lineNumber;
		this.color = color;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getColor() {
		return color;
	}
}

/*
 * Loads color.json into a list of ColorInfo values.
 */
package net.jallelia.plugin.util.draw;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonTool {

	/**
	 * 读取 color.json：[{filePath, lineNumber, color}]，文件不存在时为空
	 */
	public static ArrayList<ColorInfo> toJson(String path) throws IOException {
		ArrayList<ColorInfo> colorInfos = new ArrayList<>();
		File file = new File(path);
		if (!file.exists()) {
			return colorInfos;
		}
		// Reads the whole file as UTF-8; anything other than a JSON array throws JSONException.
		JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			// getString and getInt throw when an entry lacks a key, so one bad entry fails the
			// whole read.
			colorInfos.add(new ColorInfo(item.getString("filePath"), item.getInt("lineNumber"), item.getString("color")));
		}
		return colorInfos;
	}
}

/*
 * Sends POST requests to the task server and reads the reply as UTF-8 text. Form fields go through
 * post, and files go through postFile as a raw body with the fields in the query string; both end
 * in send. The typed methods build the endpoint from BASE_URL, parse the reply as JSON and pick
 * out status, uploadId or other fields, so a non-JSON reply surfaces as JSONException.
 */
package net.jallelia.plugin.util.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.jallelia.plugin.util.file.CompressFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与任务服务器的上传与查询。表单参数以 POST 发送，文件以请求体发送，服务器以 JSON 应答，
 * 其中 status 为状态码（见 JsonDecoderUtil.getFlag）。
 */
public class HttpUtil {

	public static final String BASE_URL = "http://api.taskserver.example/api/dev/plugin/";

	/**
	 * 以表单 POST，参数为 名称、值 交替
	 */
	public static String post(String url, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		// Reads pairs two at a time; an odd trailing name is ignored and a null value is sent as
		// an empty string, so ("a", "1", "b", null) becomes a=1&b=.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		return send(url, "application/x-www-form-urlencoded; charset=UTF-8",
				form.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 以请求体 POST 一个文件，参数放在查询串中
	 */
	public static String postFile(String url, File file, String... params) throws IOException {
		StringBuilder query = new StringBuilder(url);
		for (int i = 0; i + 1 < params.length; i += 2) {
			// The first pair opens the query with '?' and later ones use '&', so url must not
			// already carry a query string.
			query.append(i == 0 ? '?' : '&').append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// Reads the whole file into memory and sends it with a zip content type, whatever the file
		// holds.
		return send(query.toString(), "application/zip", Files.readAllBytes(file.toPath()));
	}

	private static String send(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 10 s to connect, 60 s to read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		// Status 400 or above reads the error body instead, so server errors still return text; a
		// null error stream gives an empty string.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * 插件的最新版本号
	 */
	public static String getVersion() throws IOException {
		// String.valueOf keeps the version as text whether the server sends a number or a string.
		return String.valueOf(new JSONObject(post(BASE_URL + "getVersion")).get("version"));
	}

	/**
	 * 上传 resultPath + caseName 中最新的答案压缩包
	 * @return {jsonResponse: 状态码, uploadId}
	 */
	public static JSONObject submitAnswers(String taskId, String workerId, String resultPath, String caseName)
			throws IOException {
		File latest = null;
		// resultPath and caseName are joined directly, so resultPath needs its trailing separator;
		// a missing folder gives null here.
		File[] zips = new File(resultPath + caseName).listFiles((dir, name) -> name.endsWith(".zip"));
		if (zips != null) {
			for (File zip : zips) {
				// Keeps the zip with the newest modification time.
				if (latest == null || zip.lastModified() > latest.lastModified()) {
					latest = zip;
				}
			}
		}
		if (latest == null) {
			throw new IOException("No answer found in " + resultPath + caseName);
		}
		JSONObject response = new JSONObject(postFile(BASE_URL + "submitAnswers", latest, "taskId", taskId,
				"workerId", workerId, "caseName", caseName));
		JSONObject data = new JSONObject();
		data.put("jsonResponse", response.getInt("status"));
		// optInt yields 0 when the reply has no uploadId.
		data.put("uploadId", response.optInt("uploadId"));
		return data;
	}

	public static int submitScore(String workerId, String caseId, String taskId, double score) throws IOException {
		// The score is sent as Double text, for example 75.0.
		return new JSONObject(post(BASE_URL + "submitScore", "workerId", workerId, "caseId", caseId, "taskId", taskId,
				"score", String.valueOf(score))).getInt("status");
	}

	public static int caughtNode(String caseId, String uploadId, String type, JSONArray nodes) throws IOException {
		// The node array is sent as its JSON text in one form field.
		return new JSONObject(post(BASE_URL + "caughtNode", "caseId", caseId, "uploadId", uploadId, "type", type,
				"nodes", nodes.toString())).getInt("status");
	}

	/**
	 * 压缩并上传 stuPath + folder（操作记录与编辑器备份）
	 */
	public static int submitRecords(String taskId, String workerId, String stuPath, String caseName, String folder)
			throws IOException {
		// A temporary file holds the archive and is deleted in finally whether or not the upload
		// succeeds.
		File zip = File.createTempFile("records", ".zip");
		try {
			CompressFileUtil.zip(stuPath + folder, zip.getAbsolutePath());
			return new JSONObject(postFile(BASE_URL + "submitRecords", zip, "taskId", taskId, "workerId", workerId,
					"caseName", caseName, "type", folder)).getInt("status");
		} finally {
			zip.delete();
		}
	}

	/**
	 * @return {uploadId, signature}，signature 为压缩包的下载地址
	 */
	public static JSONObject submitAppiumProjectZip(String zipPath, String taskId, String workerId,
			String projectName, String type) throws IOException {
		JSONObject response = new JSONObject(postFile(BASE_URL + "submitAppiumProjectZip", new File(zipPath),
				"taskId", taskId, "workerId", workerId, "projectName", projectName, "type", type));
		JSONObject data = new JSONObject();
		// getInt and getString throw if the reply lacks uploadId or signature.
		data.put("uploadId", response.getInt("uploadId"));
		data.put("signature", response.getString("signature"));
		return data;
	}
}

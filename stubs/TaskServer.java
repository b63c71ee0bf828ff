/*
 * Stand-in for the JalleLia task server, which can't be had here. It is a small working
 * replacement with only the calls the plug-in makes, computed from the data folder and each request
 * (no canned answers). Runs and tests point the plug-in's URLs at it with the JVM's
 * http.proxyHost/http.proxyPort; the URLs in the plug-in stay as they are.
 *
 *   java -cp json.jar stubs/TaskServer.java serve PORT DATA_DIR STORE_DIR
 *   java -cp json.jar stubs/TaskServer.java code TASK_ID WORKER_ID DATA_DIR [CASE_ROOT]
 *
 * "code" prints the login code of a task's worker (DES/ECB/PKCS5Padding, upper-case hex, the format
 * of the plug-in's EncryptionUtil) and, given CASE_ROOT (the plug-in's download folder), copies the
 * task's case projects and rules there as a worker downloads them from the task page.
 *
 * Data: DATA_DIR/server.json {"version"}; DATA_DIR/tasks/*.json one task each {"id", "name",
 * "caseType", "begin", "end" (yyyy-MM-dd HH:mm:ss.S), "workers": [...], "cases": [{"caseId",
 * "name", ...}]}; DATA_DIR/cases/NAME/ a case project; DATA_DIR/rules/NAME.json a case's rule,
 * delivered DES-encrypted as NAME.mt (NAME: the case's scriptTemplateName if it has one, else its name).
 * Store: uploads under STORE_DIR/<kind>/<uploadId>_<name>.zip; scores, caught nodes and reports are
 * appended to STORE_DIR/<kind>.jsonl; report ids of Appium cases are kept in STORE_DIR/reports.json.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TaskServer {

	private static final String KEY = "jallelia";
	private static final String PREFIX = "/api/dev/plugin/";

	private final Path data;
	private final Path store;

	TaskServer(Path data, Path store) throws IOException {
		this.data = data;
		this.store = store;
		Files.createDirectories(store);
	}

	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && args[0].equals("serve")) {
			TaskServer server = new TaskServer(Paths.get(args[2]), Paths.get(args[3]));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
			http.createContext("/", server::handle);
			http.start();
			System.out.println("Task server replacement on 127.0.0.1:" + args[1]);
		} else if (args.length >= 4 && args[0].equals("code")) {
			TaskServer server = new TaskServer(Paths.get(args[3]), Files.createTempDirectory("store"));
			JSONObject task = server.task(args[1]);
			if (task == null || !task.getJSONArray("workers").toList().contains(args[2])) {
				System.err.println("No worker " + args[2] + " in task " + args[1]);
				System.exit(1);
			}
			if (args.length > 4) {
				server.deliver(task, Paths.get(args[4], args[1], args[2]));
			}
			System.out.println(crypt(Cipher.ENCRYPT_MODE, args[1] + "_" + args[2]));
		} else {
			System.err.println("usage: serve PORT DATA_DIR STORE_DIR | code TASK_ID WORKER_ID DATA_DIR [CASE_ROOT]");
			System.exit(2);
		}
	}

	static String crypt(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.US_ASCII))));
		if (mode == Cipher.ENCRYPT_MODE) {
			StringBuilder sb = new StringBuilder();
			for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		}
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
	}

	/** Copies the task's case projects and encrypted rules into the worker's case folder. */
	void deliver(JSONObject task, Path caseDir) throws Exception {
		for (Object o : task.getJSONArray("cases")) {
			// an Appium case's project is its script template
			String name = ((JSONObject) o).optString("scriptTemplateName", ((JSONObject) o).getString("name"));
			Path source = data.resolve("cases").resolve(name);
			if (Files.isDirectory(source)) {
				try (Stream<Path> files = Files.walk(source)) {
					for (Path p : (Iterable<Path>) files::iterator) {
						Path target = caseDir.resolve(name).resolve(source.relativize(p).toString());
						if (Files.isDirectory(p)) {
							Files.createDirectories(target);
						} else {
							Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
			Path rule = data.resolve("rules").resolve(name + ".json");
			if (Files.exists(rule)) {
				Files.createDirectories(caseDir);
				Files.writeString(caseDir.resolve(name + ".mt"),
						crypt(Cipher.ENCRYPT_MODE, Files.readString(rule, StandardCharsets.UTF_8)));
			}
		}
	}

	JSONObject task(String id) throws IOException {
		Path file = data.resolve("tasks").resolve(id + ".json");
		return Files.exists(file) ? new JSONObject(Files.readString(file, StandardCharsets.UTF_8)) : null;
	}

	/** 0 not begun, 1 running, 2 ended, from the task's begin and end against the clock. */
	static int timeStatus(JSONObject task) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		Date now = new Date();
		if (now.before(format.parse(task.getString("begin")))) {
			return 0;
		}
		return now.after(format.parse(task.getString("end"))) ? 2 : 1;
	}

	/** The task of a login code whose worker belongs to it, or null. */
	JSONObject taskOfCode(String code) {
		try {
			String[] parts = crypt(Cipher.DECRYPT_MODE, code.trim()).split("_");
			JSONObject task = task(parts[0]);
			if (task != null && task.getJSONArray("workers").toList().contains(parts[1])) {
				task.put("workerId", parts[1]);
				return task;
			}
		} catch (Exception e) {
			// not a code of this server
		}
		return null;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			if ("application/x-www-form-urlencoded".equals(contentType(exchange))) {
				params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			}
			answer = path.startsWith(PREFIX) ? answer(path.substring(PREFIX.length()), params, body) : null;
			if (answer == null) {
				answer = new JSONObject().put("status", 404).put("message", "no such call: " + path);
			}
		} catch (Exception e) {
			answer = new JSONObject().put("status", 500).put("message", String.valueOf(e));
		}
		System.out.println(exchange.getRequestURI().getPath() + " -> " + answer);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	JSONObject answer(String call, Map<String, String> p, byte[] body) throws Exception {
		switch (call) {
		case "getVersion":
			return new JSONObject().put("version", new JSONObject(Files.readString(data.resolve("server.json"))).get("version"));
		case "login": {
			JSONObject task = taskOfCode(p.getOrDefault("code", ""));
			if (task == null) {
				return new JSONObject().put("success", false).put("message", "登录码无效");
			}
			return new JSONObject().put("success", true).put("taskName", task.getString("name"))
					.put("beginTime", task.getString("begin")).put("endTime", task.getString("end"))
					.put("timeStatus", timeStatus(task));
		}
		case "getCaseList": {
			JSONObject task = taskOfCode(p.getOrDefault("code", ""));
			if (task == null) {
				return new JSONObject().put("success", false).put("message", "登录码无效");
			}
			JSONObject selected = new JSONObject().put("taskName", task.getString("name"))
					.put("caseType", task.getString("caseType")).put("timeStatus", timeStatus(task))
					.put("cases", task.getJSONArray("cases"));
			return new JSONObject().put("success", true).put("data", selected);
		}
		case "getCaseDetailList": {
			JSONObject task = taskOfCode(p.getOrDefault("code", ""));
			if (task == null) {
				return new JSONObject().put("success", false).put("message", "登录码无效");
			}
			JSONObject reports = reports();
			JSONArray details = new JSONArray();
			for (Object o : task.getJSONArray("cases")) {
				JSONObject c = new JSONObject(o.toString());
				String key = task.getString("workerId") + "_" + c.getString("caseId");
				c.put("hasReported", reports.has(key));
				c.put("reportId", reports.optString(key, ""));
				details.put(c);
			}
			return new JSONObject().put("success", true).put("data", details);
		}
		case "submitAnswers":
			return upload("answers", p, "caseName", body);
		case "submitRecords":
			return upload("records", p, "caseName", body);
		case "submitAppiumProjectZip": {
			JSONObject answer = upload("appium", p, "projectName", body);
			if (answer.getInt("status") == 200) {
				answer.put("signature", "http://api.taskserver.example/files/appium/" + answer.getInt("uploadId") + "_"
						+ p.get("projectName") + ".zip?expires=" + (System.currentTimeMillis() / 1000 + 3600));
			}
			return answer;
		}
		case "submitScore":
			Double.parseDouble(p.get("score"));
			return record("scores", p, "workerId", "caseId", "taskId", "score");
		case "caughtNode":
			new JSONArray(p.get("nodes"));
			return record("nodes", p, "caseId", "uploadId", "type", "nodes");
		case "uploadReport": {
			JSONObject answer = record("reports", p, "caseId", "taskId", "workerStr");
			if (answer.getInt("status") == 200) {
				JSONObject task = taskOfCode(p.get("workerStr"));
				JSONObject reports = reports();
				String reportId = String.valueOf(reports.length() + 1);
				reports.put(task.getString("workerId") + "_" + p.get("caseId"), reportId);
				Files.writeString(store.resolve("reports.json"), reports.toString());
				answer.put("reportId", reportId);
			}
			return answer;
		}
		case "modifyReport": {
			if (!reports().toMap().containsValue(p.getOrDefault("reportId", ""))) {
				return new JSONObject().put("status", 404).put("message", "no report " + p.get("reportId"));
			}
			return record("reports", p, "reportId", "caseId", "taskId", "workerStr");
		}
		default:
			return null;
		}
	}

	JSONObject reports() throws IOException {
		Path file = store.resolve("reports.json");
		return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
	}

	/** Number of uploads stored so far, so upload ids keep increasing across restarts. */
	int uploads() throws IOException {
		int count = 0;
		for (String kind : new String[] { "answers", "records", "appium" }) {
			Path dir = store.resolve(kind);
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					count += (int) files.count();
				}
			}
		}
		return count;
	}

	/** 403 unless the task and its worker exist (or the code is a worker's); 400 when a value is missing. */
	JSONObject check(Map<String, String> p, String... required) throws Exception {
		for (String name : required) {
			if (p.getOrDefault(name, "").isEmpty()) {
				return new JSONObject().put("status", 400).put("message", "missing " + name);
			}
		}
		boolean known = p.containsKey("workerStr") ? taskOfCode(p.get("workerStr")) != null : true;
		if (p.containsKey("taskId")) {
			JSONObject task = task(p.get("taskId"));
			known &= task != null
					&& (!p.containsKey("workerId") || task.getJSONArray("workers").toList().contains(p.get("workerId")));
		}
		return known ? null : new JSONObject().put("status", 403).put("message", "unknown task or worker");
	}

	JSONObject upload(String kind, Map<String, String> p, String nameParam, byte[] body) throws Exception {
		JSONObject refused = check(p, "taskId", "workerId", nameParam);
		if (refused != null) {
			return refused;
		}
		if (body.length < 4 || body[0] != 'P' || body[1] != 'K') {
			return new JSONObject().put("status", 400).put("message", "not a zip");
		}
		int uploadId = uploads() + 1;
		Path dir = Files.createDirectories(store.resolve(kind));
		Files.write(dir.resolve(uploadId + "_" + p.get(nameParam) + ".zip"), body);
		return new JSONObject().put("status", 200).put("uploadId", uploadId);
	}

	JSONObject record(String kind, Map<String, String> p, String... required) throws Exception {
		JSONObject refused = check(p, required);
		if (refused != null) {
			return refused;
		}
		Files.writeString(store.resolve(kind + ".jsonl"), new JSONObject(p).toString() + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return new JSONObject().put("status", 200);
	}

	static String contentType(HttpExchange exchange) {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		return type == null ? "" : type.split(";")[0].trim();
	}

	static Map<String, String> parse(String form) {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}

package net.jallelia.plugin.tests;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.util.file.FileUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.json.JSONObject;

/**
 * What the tests share: the task server replacement that tools/test.sh started, its data and
 * uploads, the case folder, and running the plug-in's actions as the workbench does.
 */
public class TestSupport {

	public static Path data() {
		// Both paths come from system properties set when the tests are launched. Paths.get throws
		// a NullPointerException when a property is unset.
		return Paths.get(System.getProperty("jallelia.stub.data"));
	}

	public static Path store() {
		return Paths.get(System.getProperty("jallelia.stub.store"));
	}

	/**
	 * The replacement's "code" command: the worker's login code, with the task's case projects
	 * and rules put in the case folder as the worker downloads them.
	 */
	public static String deliver(String taskId, String workerId) throws Exception {
		// Classpath for the child JVM: the jar or folder org.json was loaded from, because
		// TaskServer.java needs it.
		String json = new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Runs TaskServer.java as a single-file source program. Its stderr goes to this process's
		// stderr, so its failures show in the test output.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				json, data().resolve("../TaskServer.java").toString(), "code", taskId, workerId, data().toString(),
				Constants.DOWNLOAD_PATH).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Reads all of stdout before waitFor, so a full pipe cannot stall the child. The code is
		// that output, trimmed.
		String code = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		// A non-zero exit throws instead of returning a partial or empty code.
		if (p.waitFor() != 0) {
			throw new IllegalStateException("no code for " + taskId + "_" + workerId);
		}
		return code;
	}

	public static File caseDir(String taskId, String workerId) {
		// DOWNLOAD_PATH is joined without a separator, so it must end with one. For example,
		// DOWNLOAD_PATH + "4/2".
		return new File(Constants.DOWNLOAD_PATH + taskId + "/" + workerId);
	}

	/** Logged in as LoginAction leaves it: the mode ordinal and the code in the auth file. */
	public static String loginAs(String taskId, String workerId) throws Exception {
		String code = deliver(taskId, workerId);
		// Same two-line layout as LoginAction.writeToken: the mode ordinal, a newline, then the
		// code.
		FileUtil.writeContentToFile(Constants.AUTH_FILE, "0\n" + code);
		return code;
	}

	/** Imports the case project from the case folder into the workspace under its name. */
	public static IProject importCase(String taskId, String workerId, String caseName) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		File dir = new File(caseDir(taskId, workerId), caseName);
		IProjectDescription description = workspace
				.loadProjectDescription(new org.eclipse.core.runtime.Path(dir.getAbsolutePath() + "/.project"));
		IProject project = workspace.getRoot().getProject(description.getName());
		// A project already in the workspace under that name is reused. It is still opened and
		// refreshed.
		if (!project.exists()) {
			project.create(description, null);
		}
		project.open(null);
		// The refresh makes files written to disk after creation visible, such as a test's extra
		// source file.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/** Removes every project from the workspace (their files stay) and the auth file. */
	public static void reset() throws Exception {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// NEVER_DELETE_PROJECT_CONTENT keeps the case folders on disk so later tests can
			// import them again. FORCE removes projects that are out of sync.
			project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
		}
		// The result of delete is ignored, because there may be no auth file yet.
		new File(Constants.AUTH_FILE).delete();
	}

	/** The replacement's records of one kind (scores, nodes, reports), oldest first. */
	public static List<JSONObject> records(String kind) throws Exception {
		List<JSONObject> records = new ArrayList<>();
		Path file = store().resolve(kind + ".jsonl");
		// A missing file means no record of that kind yet, so the list is empty.
		if (Files.exists(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				records.add(new JSONObject(line));
			}
		}
		return records;
	}

	/** The uploads of one kind (answers, records, appium) received by the replacement. */
	public static List<String> uploads(String kind) throws Exception {
		List<String> names = new ArrayList<>();
		// listFiles returns null when the kind's folder does not exist yet.
		File[] files = store().resolve(kind).toFile().listFiles();
		if (files != null) {
			for (File f : files) {
				names.add(f.getName());
			}
		}
		return names;
	}

	public static IWorkbenchWindow window() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Runs an action of the JalleLia menu as the workbench does, with the robot answering its dialogs, waits for the job it
	 * starts (when named) and gives the UI a second; returns the robot with what the dialogs showed.
	 */
	public static DialogRobot run(DialogRobot robot, IWorkbenchWindowActionDelegate action, String job) {
		// The robot starts before the action so it can answer dialogs opened during run. The
		// finally block stops it even when the action throws.
		robot.start();
		try {
			action.init(window());
			action.run(null);
			if (job != null) {
				// Waits at most 600000 ms, that is 10 minutes, for the named job.
				waitForJob(job, 600000);
			}
			processEvents(1000);
		} finally {
			robot.stop();
		}
		return robot;
	}

	/** Keeps the UI running for a while, so asynchronous dialogs and listeners get their turn. */
	public static void processEvents(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// When the queue is empty it sleeps 20 ms instead of spinning. This must run on the UI
			// thread.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early.
					return;
				}
			}
		}
	}

	/** Waits, with the UI running, until no job of that name is left (at most the given time). */
	private static void waitForJob(String name, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Gives the job 300 ms to get scheduled. Otherwise it might not be found yet, and the wait
		// would end at once.
		processEvents(300);
		while (System.currentTimeMillis() < end) {
			boolean running = false;
			for (Job job : Job.getJobManager().find(null)) {
				// find(null) returns every job; the job is matched by name alone.
				running |= job.getName().equals(name);
			}
			if (!running) {
				break;
			}
			processEvents(200);
		}
		// Lets dialogs that the job posted with asyncExec open.
		processEvents(500);
	}

	/** The visible controls of one kind in a shell, e.g. the result view's tables in window().getShell(). */
	public static <T extends Control> List<T> controls(Composite shell, Class<T> kind) {
		List<T> found = new ArrayList<>();
		collect(shell, kind, found);
		return found;
	}

	private static <T extends Control> void collect(Composite parent, Class<T> kind, List<T> found) {
		for (Control c : parent.getChildren()) {
			// isVisible also takes the ancestors into account, but hidden composites are still
			// walked.
			if (kind.isInstance(c) && c.isVisible()) {
				found.add(kind.cast(c));
			}
			if (c instanceof Composite) {
				collect((Composite) c, kind, found);
			}
		}
	}

	/** Closes the result view, so the next test finds it on its prompt. */
	public static void hideResultView() {
		IWorkbenchPage page = window().getActivePage();
		IViewPart view = page.findView("net.jallelia.plugin.views.resultview");
		if (view != null) {
			page.hideView(view);
		}
	}
}

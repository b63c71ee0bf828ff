/*
 * Runs the Selenium test methods of an Eclipse Java project and grades them against a per-case
 * rule. process loads an encrypted rule and turns it into a node. runProject then builds the
 * project and loads each static method that takes one WebDriver through a class loader made from
 * the project's runtime classpath. Each such method runs with its own Context, which holds
 * checkpoints built from the rule. The operations recorded in all contexts are matched against the
 * rule's gradepoints, and the share touched becomes the score. Plugin messages and test output go
 * to one shared "Jallelia.Selenium" console through three colored streams set up in the
 * constructor.
 */
package net.jallelia.plugin.projectprocessor.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.common.AuthToken;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.http.KiBugUtil;
import net.jallelia.plugin.util.http.NodeUtil;
import net.jallelia.plugin.util.http.ValidationUtil;
import net.jallelia.webtest.Context;
import net.jallelia.webtest.Locator;
import net.jallelia.webtest.Proxies;
import net.jallelia.webtest.TestCase;
import net.jallelia.webtest._Checkpoint;
import net.jallelia.webtest._Gradepoint;
import net.jallelia.webtest._Op;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeleniumProcessor implements ProjectProcessor {
	/**
	 * Static, so one history builds up across all instances until clearScoreHistory replaces it;
	 * each successful process call appends one entry.
	 */
	public static JSONArray scoreHistory = new JSONArray();
	public static void clearScoreHistory() {
		scoreHistory = new JSONArray();
	}

	/**
	 * Print streams over the console's message streams: plugin messages in blue, test stdout in
	 * the default color, and test stderr in red.
	 */
	private PrintStream jallelia;
	private PrintStream stdout;
	private PrintStream stderr;

	public SeleniumProcessor(IWorkbenchWindow window) {
		// The array order (plugin, stdout, stderr) decides which stream gets which color.
		OutputStream[] stream = getConsoleStreams("Jallelia.Selenium", window);
		jallelia = new PrintStream(stream[0]);
		stdout = new PrintStream(stream[1]);
		stderr = new PrintStream(stream[2]);
	}

	@Override
	public JSONObject process(IProject proj, ActionMode mode) throws Exception {

		// The project name is also the case name, used to find the rule file.
		String caseName = proj.getName();
		// rule is null when loading fails; runProject then runs the tests with no checkpoints or
		// gradepoints, so the score is 0.
		JSONObject rule = getRule(caseName);
		JSONObject node = NodeUtil.ruleToNode(rule);
		jallelia.println("Running: " + caseName);
		// Closed or non-Java projects return null and add no history entry.
		if (proj.isOpen() && proj.hasNature(JavaCore.NATURE_ID)) {
			IJavaProject javaProject = JavaCore.create(proj);
			JSONObject result = runProject(javaProject, rule, node, stdout, stderr);

			JSONObject scoreHistoryEntry = new JSONObject();
			scoreHistoryEntry.put("proj", caseName);
			// runProject stores the score as a double and getLong truncates it, so 66.67 is
			// recorded as 66.
			scoreHistoryEntry.put("score", result.getLong("score"));
			scoreHistoryEntry.put("date", new Date().toString());
			scoreHistory.put(scoreHistoryEntry);

			return result;
		} else {
			System.err.println("Project is not JavaProject: " + caseName);

			return null;
		}
	}

	/**
	 * Reads caseDir(token) + "/" + caseName + ".mt", decrypts it as DES UTF-8 text and parses it
	 * as JSON; any failure inside the try is printed and yields null, while exceptions from the
	 * login check propagate.
	 */
	private JSONObject getRule(String caseName) throws Exception {
		AuthToken auth = ValidationUtil.isLogin();
		String workerStr = auth.getToken();
		
		try {
			String ruleStr = EncryptionUtil
					.decryptDES_UTF8(readFile(KiBugUtil.getCaseDir(workerStr) + "/" + caseName + ".mt"));
			JSONObject rule = new JSONObject(ruleStr);
			return rule;
		} catch (Exception e) {
			e.printStackTrace();
			jallelia.println("Error: failed to load judging rules for " + caseName);	
			return null;
		}
	}
	
	/**
	 * The streams are created on the calling thread, but setting colors and showing the console
	 * view run on the UI thread via syncExec, which blocks until done.
	 */
	private IOConsoleOutputStream[] getConsoleStreams(String name, IWorkbenchWindow window) {
		final MessageConsole con = getConsole("Jallelia.Selenium");
		final IOConsoleOutputStream jallelia = con.newMessageStream();
		final IOConsoleOutputStream stdout = con.newMessageStream();
		final IOConsoleOutputStream stderr = con.newMessageStream();
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					jallelia.setColor(Display.getDefault().getSystemColor(SWT.COLOR_BLUE));
					stdout.setColor(null);
					stderr.setColor(Display.getDefault().getSystemColor(SWT.COLOR_RED));
					((IConsoleView)window.getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW))
							.display(con);
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		});
		return new IOConsoleOutputStream[] { jallelia, stdout, stderr };
	}

	/**
	 * Reuses a registered console with exactly this name, cast to MessageConsole, otherwise
	 * creates and registers one, so repeated constructions share one console.
	 */
	private MessageConsole getConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}

	private JSONObject runProject(IJavaProject proj, JSONObject rule, JSONObject node, PrintStream out, PrintStream err)
			throws MalformedURLException, CoreException, ClassNotFoundException, NoSuchMethodException,
			SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Gradepoints are built once and shared by all tests, while checkpoints are rebuilt for
		// each test because their locators use that test's class loader.
		LinkedList<Context> ctxs = new LinkedList<>();
		List<_Gradepoint> gradepoints = new LinkedList<_Gradepoint>();
		JSONArray jsonGradepoints;
		if (rule != null) {
			jsonGradepoints = rule.has("gradepoints") ? rule.getJSONArray("gradepoints") : new JSONArray();
			for (int i = 0; i != jsonGradepoints.length(); i++) {
				gradepoints.add(createGradepoint(jsonGradepoints.getJSONObject(i)));
			}
		}
		for (TestCase c : getTests(proj)) {
			Context ctx = new Context();
			if (rule != null) {
				JSONArray checkpoints = rule.has("checkpoints") ? rule.getJSONArray("checkpoints") : new JSONArray();
				for (int i = 0; i != checkpoints.length(); i++) {
					ctx.checkpoints.add(createCheckpoint(checkpoints.getJSONObject(i), c));
				}
			}

			// Test output is redirected to the console streams only while each test runs; the
			// previous streams are put back afterwards.
			PrintStream oldOut = System.out;
			PrintStream oldErr = System.err;
			System.setOut(out);
			System.setErr(err);
			// Any exception thrown here is dropped; test errors are reported only through
			// ctx.exitError.
			try {
				Proxies.execute(c.m, c.ld, ctx);
			} catch (Exception e) {
			}
			System.setOut(oldOut);
			System.setErr(oldErr);

			if (ctx.exitError != null) {
				// Cuts the trace at the first reflective-call frame so only the frames above it
				// are printed and stored.
				ctx.exitError = masqueradeStackTrace(ctx.exitError, "jdk.internal.reflect.NativeMethodAccessorImpl");
				ctx.exitError.printStackTrace(err);
			}
			// push adds at the front, so ctxs ends up in reverse test order, and the logs array
			// follows that order.
			ctxs.push(ctx);
		}

		// A gradepoint counts once if any op in any test matches it.
		for (_Gradepoint gp : gradepoints) {
			for (Context ctx : ctxs) {
				for (_Op op : ctx.ops) {
					if (gp.check(op))
						gp.touched = true;
				}
			}
		}
		JSONArray catchNode = NodeUtil.getCatchNode(gradepoints, node);
		int numOfTouched = 0;
		for (_Gradepoint gp : gradepoints) {
			if (gp.touched)
				++numOfTouched;
			else
				System.out.println("untouched: " + gp.toString());
		}

		JSONObject result = new JSONObject();
		result.put("proj", proj.getProject().getName());
		// For example, 3 of 4 gradepoints touched gives 75.0; with no gradepoints the score is 0.
		result.put("score", gradepoints.isEmpty() ? 0d : 100d * numOfTouched / gradepoints.size());
		result.put("logs", new JSONArray());
		result.put("catchNode", catchNode);

		for (Context ctx : ctxs) {
			JSONObject ctxJson = new JSONObject();
			JSONArray ops = new JSONArray();
			for (_Op op : ctx.ops) {
				JSONObject opJson = new JSONObject();
				opJson.put("el", op.el);
				opJson.put("op", op.name);
				if (op.arg != null)
					opJson.put("arg", op.arg);
				ops.put(opJson);
			}
			ctxJson.put("ops", ops);
			if (ctx.exitError != null) {
				ctxJson.put("exitError", ctx.exitError.getMessage());
				ctxJson.put("stack", ctx.exitError.getStackTrace());

				// With several failing tests these top-level keys are overwritten each time, so
				// they end up holding the last failing context in ctxs order, which is the
				// earliest failing test.
				result.put("exitError", ctx.exitError.getMessage());
				result.put("stack", ctx.exitError.getStackTrace());
			}

			result.getJSONArray("logs").put(ctxJson);
		}

		return result;
	}

	/**
	 * Keeps frames from the top down to, but not including, the first frame of terminateAtClass;
	 * if none matches, the whole trace stays. Mutates and returns the same throwable.
	 */
	private Throwable masqueradeStackTrace(Throwable th, String terminateAtClass) {
		LinkedList<StackTraceElement> traces = new LinkedList<>();
		for (StackTraceElement trace : th.getStackTrace()) {
			if (trace.getClassName().equals(terminateAtClass))
				break;
			traces.add(trace);
		}
		th.setStackTrace(traces.toArray(new StackTraceElement[traces.size()]));
		return th;
	}

	private TestCase[] getTests(IJavaProject proj) throws CoreException {
		List<TestCase> ret = new ArrayList<>();
		// Triggers a build so the class files match the sources; if the class loader can't be
		// made, an empty array is returned.
		proj.getProject().build(0, null);
		ClassLoader loader;
		try {
			loader = getProjectClassLoader(proj);
		} catch (MalformedURLException e) {
			return new TestCase[] {};
		}
		for (IPackageFragment pkg : proj.getPackageFragments()) {
			proj.getProject().build(0, null);
			for (ICompilationUnit cu : pkg.getCompilationUnits()) {
				// getTypes yields only top-level types, so nested classes are not scanned; types
				// that fail to load are printed and skipped.
				for (IType type : cu.getTypes()) {
					Class<?> test = null;
					try {
						test = loader.loadClass(type.getFullyQualifiedName());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					if (test != null) {
						for (Method method : test.getDeclaredMethods()) {
							if (hasTestSignature(proj, method)) {
								ret.add(new TestCase(method, loader));
							}
						}
					}
				}
			}
		}
		System.out.println("cases size" +ret.size());
		TestCase[] cases = new TestCase[ret.size()];
		return ret.toArray(cases);
	}

	/**
	 * One file URL per default runtime classpath entry; the parent loader is the one that loaded
	 * the IJavaProject implementation class.
	 */
	private ClassLoader getProjectClassLoader(IJavaProject proj) throws CoreException, MalformedURLException {
		String[] classPathEntries = JavaRuntime.computeDefaultRuntimeClassPath(proj);
		List<URL> urlList = new ArrayList<URL>();
		for (int i = 0; i < classPathEntries.length; i++) {
			String entry = classPathEntries[i];
			IPath path = new Path(entry);
			URL url = path.toFile().toURI().toURL();
			urlList.add(url);
		}
		ClassLoader parentClassLoader = proj.getClass().getClassLoader();
		URL[] urls = urlList.toArray(new URL[urlList.size()]);
		ClassLoader classLoader = new URLClassLoader(urls, parentClassLoader);

		return classLoader;
	}

	/**
	 * A test is any static method with exactly one parameter named org.openqa.selenium.WebDriver;
	 * return type and visibility are not checked. Comparing by name means this code needs no
	 * WebDriver class of its own.
	 */
	private boolean hasTestSignature(IJavaProject proj, Method method) {
		Class<?>[] params = method.getParameterTypes();
		boolean acceptsWebDriver = params.length == 1 && "org.openqa.selenium.WebDriver".equals(params[0].getName());
		boolean isStatic = (method.getModifiers() & Modifier.STATIC) != 0;
		if (acceptsWebDriver && isStatic) {
			return true;
		}
		return false;
	}

	private Locator createLocator(JSONObject json, TestCase c)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException, ClassNotFoundException {
		String method = json.getString("method");
		String arg = json.getString("arg");
		return new Locator(method, arg, c.ld);
	}

	/**
	 * url and from are optional, and absent or JSON null gives null; el and locator are required
	 * and throw JSONException when missing.
	 */
	private _Checkpoint createCheckpoint(JSONObject json, TestCase c)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException, ClassNotFoundException, JSONException {
		String url = json.has("url") && !json.isNull("url") ? json.getString("url") : null;
		String el = json.getString("el");
		String from = json.has("from") && !json.isNull("from") ? json.getString("from") : null;
		Locator locator = createLocator(json.getJSONObject("locator"), c);
		return new _Checkpoint(url, el, from, locator);
	}

	/**
	 * el, op and name are required; arg is optional and becomes null when absent or JSON null.
	 */
	private _Gradepoint createGradepoint(JSONObject json) {
		String el = json.getString("el");
		String op = json.getString("op");
		String name = json.getString("name");
		String arg = json.has("arg") && !json.isNull("arg") ? json.getString("arg") : null;
		return new _Gradepoint(el, op, name, arg);
	}

	/**
	 * Reads the whole file in the platform default charset; an IOException becomes unchecked, so
	 * getRule's catch handles it.
	 */
	private String readFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

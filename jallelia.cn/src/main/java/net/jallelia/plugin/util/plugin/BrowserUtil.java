/*
 * Opens a URL in a browser created by the workbench browser support, then can maximize or minimize
 * the workbench window whose active part has the browser's title. The five-argument createBrowser
 * sets the window mode to maximized and passes everything to the six-argument one. That overload
 * gets the browser from getBrowser, opens the URL and then resizes every matching window.
 */
package net.jallelia.plugin.util.plugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class BrowserUtil {
	/**
	 * These window-mode values are compared in the six-argument createBrowser. Any value other
	 * than NORMAL_WINDOW or MAXIMIZED_WINDOW falls through to the minimize branch.
	 */
	public static final int MAXIMIZED_WINDOW = 0; // 最大化
	public static final int NORMAL_WINDOW = 1; // 不变
	public static final int MINIMIZED_WINDOW = 2; // 最小化
	
	/**
	 * 创建浏览器窗口（最大化）
	 * @param browserMode
	 * @param id
	 * @param title
	 * @param tooltip
	 * @param url
	 * @throws PartInitException
	 * @throws MalformedURLException
	 */
	public static void createBrowser(int browserMode, String id, String title, String tooltip, String url) throws PartInitException, MalformedURLException {
		createBrowser(browserMode, id, title, tooltip, MAXIMIZED_WINDOW, url);
	}
	
	/**
	 * 创建浏览器窗口
	 * @param browserMode
	 * @param id
	 * @param title
	 * @param tooltip
	 * @param windowMode
	 * @param url
	 * @throws PartInitException
	 * @throws MalformedURLException
	 */
	public static void createBrowser(int browserMode, String id, String title, String tooltip, int windowMode, String url) throws PartInitException, MalformedURLException {
		IWebBrowser browser = getBrowser(browserMode, id, title, tooltip);
		// new URL throws MalformedURLException for a malformed string, and by then the browser has
		// already been created.
		browser.openURL(new URL(url));
		// NORMAL_WINDOW returns after the URL is opened and before any window lookup, so all
		// windows keep their size.
		if (windowMode == NORMAL_WINDOW) return;
		// 找到标题匹配的窗口并调整其大小
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (IWorkbenchWindow window : windows) {	
			// A window counts only if it has an active page and an active part, and that part's
			// title equals the given title exactly. Every matching window is resized, not just the
			// first.
			if (window.getActivePage() != null && window.getActivePage().getActivePart() != null
					&& window.getActivePage().getActivePart().getTitle().equals(title)) {
				if (windowMode == MAXIMIZED_WINDOW) {
					ActionFactory.IWorkbenchAction maximizeAction = ActionFactory.MAXIMIZE.create(window);
					maximizeAction.run();
				} else {
					ActionFactory.IWorkbenchAction minimizeAction = ActionFactory.MINIMIZE.create(window);
					minimizeAction.run();
				}
			}
		}
	}
	
	private static IWebBrowser getBrowser(int browserMode, String id, String title, String tooltip) throws PartInitException {
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		IWebBrowser browser = support.createBrowser(browserMode, id, title, tooltip);
		return browser;
	}
}

/*
 * Every message gets a bracketed level tag. Errors are also recorded as an ERROR status in the
 * plug-in log whenever Activator.getDefault() returns an instance.
 */
package net.jallelia.plugin.util.logger;

import net.jallelia.plugin.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * 日志：debug 与 info 输出到控制台，error 同时写入 Eclipse 错误日志
 */
public class JalleliaLogger {

	public void debug(String message) {
		System.out.println("[DEBUG] " + message);
	}

	public void info(String message) {
		System.out.println("[INFO] " + message);
	}

	public void error(Object error) {
		System.err.println("[ERROR] " + error);
		Activator plugin = Activator.getDefault();
		// When getDefault gives null, the error reaches only standard error.
		if (plugin != null) {
			// A Throwable becomes the status exception so its stack trace is logged; any other
			// object is logged only through its string form.
			Throwable t = error instanceof Throwable ? (Throwable) error : null;
			plugin.getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, String.valueOf(error), t));
		}
	}
}

/*
 * Every caller shares the single JalleliaLogger created when the class loads.
 */
package net.jallelia.plugin.util.logger;

public class LoggerFactory {

	private static JalleliaLogger logger = new JalleliaLogger();

	public static JalleliaLogger getLogger() {
		return logger;
	}
}

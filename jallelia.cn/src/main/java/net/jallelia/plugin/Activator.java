/*
 * Keeps the running plug-in instance in a static field that start sets and stop clears, so
 * getDefault returns null outside that span.
 */
package net.jallelia.plugin;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * 插件的激活类，控制插件的生命周期
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "jallelia.cn";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}

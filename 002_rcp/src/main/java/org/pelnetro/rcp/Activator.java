/*
 * Keeps the running plug-in in a static field from start to stop, so getDefault returns it, and
 * returns null before start and after stop.
 */
package org.pelnetro.rcp;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class: its preference store holds the program's settings (RCPSettings).
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.pelnetro.rcp";

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}
}

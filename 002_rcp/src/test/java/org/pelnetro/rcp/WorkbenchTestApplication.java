/*
 * Equinox application that starts the program's own workbench and, once start-up is done, runs the
 * JUnit *Test classes of the org.pelnetro.rcp.tests fragment on the UI thread, then closes the
 * workbench. Results go to the file named by pelnetro.test.result: a line with the test and
 * failure counts, followed by each failure's header and trace.
 */
package org.pelnetro.rcp;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The program's workbench (its advisors and start-up) that runs the *Test classes of the test
 * fragment on the UI thread once started, writes the result to -Dpelnetro.test.result and closes.
 * -Dpelnetro.test=Name[,Name#method...] runs only the named classes (simple or full name).
 */
public class WorkbenchTestApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		final Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
				public void postStartup() {
					super.postStartup();
					// Posted with asyncExec so the tests run from the event loop after
					// post-start-up returns. The workbench is closed even when running them
					// throws.
					display.asyncExec(() -> {
						try {
							runTests();
						} catch (Throwable e) {
							e.printStackTrace();
						}
						PlatformUI.getWorkbench().close();
					});
				}
			});
		} finally {
			display.dispose();
		}
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}

	private void runTests() throws Exception {
		String filter = System.getProperty("pelnetro.test", "");
		JUnitCore junit = new JUnitCore();
		junit.addListener(new RunListener() {
			public void testStarted(org.junit.runner.Description d) {
				System.out.println("[workbench test] " + d.getDisplayName());
			}
		});
		List<Failure> failures = new ArrayList<Failure>();
		int run = 0;
		for (Class<?> c : testClasses()) {
			// With no filter, the split gives one empty name, which matches every class, so each
			// class runs once. A filter such as StartupTest#theToolBarsVerificationShowsItsMessage
			// matches by simple name and runs just that method.
			for (String f : filter.split(",")) {
				String[] cm = f.trim().split("#");
				if (cm[0].length() > 0 && !cm[0].equals(c.getSimpleName()) && !cm[0].equals(c.getName()))
					continue;
				Request request = cm.length > 1 ? Request.method(c, cm[1]) : Request.aClass(c);
				Result result = junit.run(request);
				run += result.getRunCount();
				failures.addAll(result.getFailures());
			}
		}
		try (PrintWriter out = new PrintWriter(System.getProperty("pelnetro.test.result"), "UTF-8")) {
			out.println("tests=" + run + " failures=" + failures.size());
			for (Failure f : failures)
				out.println(f.getTestHeader() + "\n" + f.getTrace());
		}
	}

	/** The *Test classes of the fragment org.pelnetro.rcp.tests. */
	private List<Class<?>> testClasses() throws ClassNotFoundException {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		Bundle host = FrameworkUtil.getBundle(getClass());
		for (Bundle b : host.getBundleContext().getBundles()) {
			if (!"org.pelnetro.rcp.tests".equals(b.getSymbolicName()))
				continue;
			// findEntries can return null when nothing matches, hence the null check in the loop.
			Enumeration<URL> e = b.findEntries("/", "*Test.class", true);
			while (e != null && e.hasMoreElements()) {
				String path = e.nextElement().getPath();
				// An entry path like /org/pelnetro/rcp/StartupTest.class becomes
				// org.pelnetro.rcp.StartupTest. Names containing $ are nested classes and are
				// skipped. Loading goes through the host bundle because an OSGi fragment's classes
				// are loaded by its host.
				String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
				if (name.indexOf('$') < 0)
					classes.add(host.loadClass(name));
			}
		}
		return classes;
	}
}

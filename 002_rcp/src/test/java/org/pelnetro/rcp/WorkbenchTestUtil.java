package org.pelnetro.rcp;

import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * For tests running on the UI thread of the started workbench: wait while the event loop runs.
 */
public class WorkbenchTestUtil {

	/** Runs the event loop until the condition holds; fails after timeoutMillis. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		// Must be called on the UI thread, where getCurrent() is not null.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			// Sleeps 10 ms only when no event was waiting, so queued events are handled without
			// delay.
			if (!display.readAndDispatch())
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
	}

	/** Runs the event loop until no job is running or waiting (the program's jobs are done). */
	public static void waitForJobs(long timeoutMillis) {
		waitUntil(() -> Job.getJobManager().isIdle(), timeoutMillis);
	}

	/** Runs the event loop for the given time. */
	public static void spin(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The timeout is one second past the spin, so the spin ends on its own condition, not on
		// the timeout.
		waitUntil(() -> System.currentTimeMillis() > end, millis + 1000);
	}
}

/*
 * Creates the SWT display and runs the workbench with ApplicationWorkbenchAdvisor until it closes.
 * The workbench's return code becomes the application's exit code, and the display is disposed
 * however the run ends. A call to stop closes a running workbench from outside.
 */
package org.pelnetro.rcp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the workbench until it closes (org.pelnetro.rcp.application).
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int code = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// A restart request becomes EXIT_RESTART; any other return code becomes EXIT_OK.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// Closing the workbench must run on the UI thread. The disposed check skips the close when
		// the display went away before the runnable ran.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					PlatformUI.getWorkbench().close();
			}
		});
	}
}

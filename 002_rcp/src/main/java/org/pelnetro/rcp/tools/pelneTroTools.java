package org.pelnetro.rcp.tools;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Small helpers of the user interface.
 */
public class pelneTroTools {

	/**
	 * Shows an error message box; callable from any thread.
	 */
	public static void errorMessage(final String msg) {
		// The dialog runs on the user interface thread, so callers on any other thread block until
		// it is closed.
		syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getShell(), "pelneTro", msg);
			}
		});
	}

	/**
	 * @param families
	 *            {label, value} rows
	 * @return the labels, in the rows' order
	 */
	public static String[] getLabel4Combo(String[][] families) {
		String[] labels = new String[families.length];
		// Only column 0 of each row is read. An empty array gives an empty array, and a row with
		// no element throws.
		for (int i = 0; i < families.length; i++) {
			labels[i] = families[i][0];
		}
		return labels;
	}

	/**
	 * Runs r on the user interface thread and waits for it.
	 */
	static void syncExec(Runnable r) {
		// A non-null current display means this is the user interface thread, so the runnable runs
		// at once. Any other thread waits on the default display.
		if (Display.getCurrent() != null) {
			r.run();
		} else {
			Display.getDefault().syncExec(r);
		}
	}

	/**
	 * @return the shell of the workbench window, or the active shell when there is none
	 */
	static Shell getShell() {
		// isWorkbenchRunning is checked first because getWorkbench throws while no workbench
		// exists.
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		return window != null ? window.getShell() : Display.getDefault().getActiveShell();
	}
}

package org.pelnetro.rcp.actions;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

/**
 * Base of the document actions. It gives the jobs their parameters: the defaults from the
 * preferences with the files selected in the documents tree, then, for a wizard action, what the
 * user chose in the wizard.
 */
public abstract class GenericAction extends Action {

	private static Logger log = Logger.getLogger(GenericAction.class);

	protected String actionName;
	protected TreeViewer viewer;
	protected boolean useWizard;
	private IWorkbenchWindow window;

	/**
	 * Without a tree or a window there is no selection: the wizard asks for the files.
	 */
	public GenericAction(String actionName) {
		this(null, true, actionName);
	}

	public GenericAction(TreeViewer viewer, boolean useWizard, String actionName) {
		// The label gets " (wizard)..." when the action opens a dialog; the tool tip and log
		// messages use the bare name.
		super(useWizard ? actionName + " (wizard)..." : actionName);
		this.viewer = viewer;
		this.useWizard = useWizard;
		this.actionName = actionName;
		setToolTipText(actionName + " of the selected files");
	}

	/**
	 * A window action takes the window's current selection and always opens the wizard.
	 */
	public GenericAction(IWorkbenchWindow window, String actionName) {
		// The window is set after this(...) runs, so viewer stays null and getSelectedFiles reads
		// the window's selection service.
		this(null, true, actionName);
		this.window = window;
	}

	/**
	 * @return new parameters holding the defaults from the preferences
	 */
	abstract DefaulteParapherParameters getDefaultParameters();

	/**
	 * @return the wizard that edits these parameters, or null when the action has none
	 */
	abstract IWizard getWizard(DefaulteParapherParameters params);

	/**
	 * Must run on the UI thread (it reads the selection and may open the wizard).
	 * 
	 * @return the parameters with the selected files, or null when the wizard is cancelled
	 */
	public DefaulteParapherParameters getParameters() {
		// New parameters on each run, so one run's wizard choices do not carry into the next.
		DefaulteParapherParameters params = getDefaultParameters();
		// The files are set before the wizard opens, so the wizard can show and change them.
		params.setFileSelection(getSelectedFiles());
		// A wizard action whose getWizard returns null goes on with the defaults, as CMS
		// decryption does.
		IWizard wizard = useWizard ? getWizard(params) : null;
		if (wizard != null) {
			Shell shell = window != null ? window.getShell() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			if (new WizardDialog(shell, wizard).open() != Window.OK) {
				log.info(actionName + " cancelled");
				return null;
			}
		}
		return params;
	}

	/**
	 * The selected files, and every file under the selected folders, each once.
	 */
	private File[] getSelectedFiles() {
		ISelection selection = null;
		if (viewer != null) {
			selection = viewer.getSelection();
		} else if (window != null) {
			selection = window.getSelectionService().getSelection();
		}
		// A file selected both directly and through its folder is kept once, in selection order.
		// Selecting folder A and A/x.txt yields x.txt once.
		Set<File> files = new LinkedHashSet<File>();
		if (selection instanceof IStructuredSelection) {
			for (Iterator<?> it = ((IStructuredSelection) selection).iterator(); it.hasNext();) {
				Object obj = it.next();
				// Selected elements of any other type are ignored, so an empty or foreign
				// selection gives an empty array.
				if (obj instanceof SecuredDocumentsView.TreeObject) {
					addFiles((SecuredDocumentsView.TreeObject) obj, files);
				}
			}
		}
		return files.toArray(new File[files.size()]);
	}

	private void addFiles(SecuredDocumentsView.TreeObject to, Set<File> files) {
		// Folders recurse; only leaves add a path, so an empty folder adds nothing.
		if (to instanceof SecuredDocumentsView.TreeParent) {
			for (SecuredDocumentsView.TreeObject child : ((SecuredDocumentsView.TreeParent) to).getChildren()) {
				addFiles(child, files);
			}
		} else {
			files.add(new File(to.getFilePath()));
		}
	}

	/**
	 * Runs the work on one file of a job. A failure is reported and the job goes on with the next
	 * file.
	 * 
	 * @return the file the work wrote, or null on failure
	 */
	protected File process(IProgressMonitor monitor, File file, Callable<File> work) {
		// Each file advances the monitor by exactly one, on success or failure, so a job's total
		// work is its number of files.
		monitor.subTask(file.getName());
		try {
			File result = work.call();
			log.info(actionName + " : " + file.getName() + " -> " + result);
			return result;
		} catch (Exception e) {
			error(actionName + " of " + file.getName() + " failed", e);
			return null;
		} finally {
			monitor.worked(1);
		}
	}

	/**
	 * Logs a failed file and tells the user (from the job's thread too).
	 */
	private void error(String what, Exception e) {
		final String msg = what + " : " + e.getLocalizedMessage();
		log.error(msg, e);
		// The message is shown on the UI thread without blocking the job's thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				PelneTroManager.getInstance().getUI().infoMessage(msg);
			}
		});
	}
}

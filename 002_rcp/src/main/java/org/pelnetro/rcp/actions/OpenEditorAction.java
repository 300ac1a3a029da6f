package org.pelnetro.rcp.actions;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.editors.FileEditorInput;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

/**
 * Opens the document selected in the tree in an editor. It works as a view action built with a
 * viewer, or as a window delegate set up by init.
 */
public class OpenEditorAction extends Action implements IWorkbenchWindowActionDelegate {

	private TreeViewer viewer;

	private IWorkbenchWindow fWindow;

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		fWindow= window;
	}

	public OpenEditorAction(TreeViewer viewer) {
		this.viewer = viewer;
	}

	public void run() {
		ISelection selection = viewer.getSelection();
		// Only the first selected element is used. The selection is expected to be a structured
		// one from the tree viewer.
		Object  obj = ((IStructuredSelection)selection).getFirstElement();

		// Directories are tree parents and cannot be opened, so the user gets a message.
		if (obj instanceof SecuredDocumentsView.TreeParent) {
			PelneTroManager.getInstance().getUI().infoMessage("Couldn't edit directory!");
		} else if (obj instanceof SecuredDocumentsView.TreeObject) {

			SecuredDocumentsView.TreeObject treeObject = (SecuredDocumentsView.TreeObject)obj;
			File file = new File(treeObject.getFilePath());
			if (file != null) {
				/*
				 *  open an editor for the given file in the active page
				 */
				IEditorInput input = createEditorInput(file);
				String editorId= getEditorId(file);
				IWorkbenchPage page = null;
				// fWindow is set only through init. Otherwise the active workbench window's page
				// is used.
				if (fWindow != null) {
					page = fWindow.getActivePage();
				} else {
					page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				}
				try {
					// An editor that fails to initialise is printed to the console and the user is
					// told.
					page.openEditor(input,editorId);

				} catch (PartInitException e) {
					e.printStackTrace();
					PelneTroManager.getInstance().getUI().infoMessage("Couldn't open " + file.getName() + " : " + e.getLocalizedMessage());
				}
			}
		}

	}

	/**
	 * Returns null when the dialog is cancelled or returns an empty name. It needs fWindow to be
	 * set.
	 */
	private File queryFile() {
		FileDialog dialog= new FileDialog(fWindow.getShell(), SWT.OPEN);
		dialog.setText("Open File");

		String name= dialog.open();
		if (name != null && name.length() > 0)
			return new File(name);
		return null;
	}

	/*
	 * picks the editor id from the editors registered for the file name
	 */
	private String getEditorId(File file) {
		IWorkbench workbench= null;
		if (fWindow != null)
			workbench= fWindow.getWorkbench();
		else
			workbench= PlatformUI.getWorkbench();
		
		IEditorRegistry editorRegistry= workbench.getEditorRegistry();
		// Editors are looked up by file name, so the extension decides the candidates.
		IEditorDescriptor[] descriptor= editorRegistry.getEditors(file.getName());
		if (descriptor != null && descriptor.length > 0) {
			// With several candidates, this project's own editors win over the default text
			// editor. If none matches, the last descriptor is used.
			if (descriptor.length > 1) {
				/*
				 * if there is more than 1 editor for this kind of document, use the first one
				 * whose id starts with "org.pelnetro.rcp.editors" and is not the DefaultTextEditor.
				 */
				for (int i = 0; i < descriptor.length; i++) {
					IEditorDescriptor editorDescriptor = descriptor[i];
					if (!editorDescriptor.getId().equals("org.eclipse.ui.DefaultTextEditor") &&
							editorDescriptor.getId().startsWith("org.pelnetro.rcp.editors")) {
						return editorDescriptor.getId();
					}
				}
				//otherwise, use the last editor
				return descriptor[descriptor.length-1].getId(); 
			} else {

				// Checks if the OS isn't Windows
				if (!JVMSettings.isWindowsOS() && 
						// if the unique descriptor is the OleEditor, use the default editor instead
						descriptor[0].getId().equals("org.pelnetro.rcp.editors.ole.OleEditor")) { 
					// The OLE editor is only usable on Windows, so elsewhere the basic multi-page
					// editor replaces it.
					return "org.pelnetro.rcp.editors.BasicMultiPageEditor";
				} else 
					//otherwise, use the only editor
					return descriptor[0].getId(); 
			}
		}
		//no editor registered for this file name
		return  "org.pelnetro.rcp.editors.BasicMultiPageEditor";
	}

	/*
	 * creates an FileEditorInput instance based on the given file
	 */
	private IEditorInput createEditorInput(File file) {
		// The absolute path keeps the editor input independent of the working directory.
		IPath location= new Path(file.getAbsolutePath());
		return new FileEditorInput(location);
	}


	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		// After dispose, run() falls back to the active workbench window.
		fWindow= null;

	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// The IAction argument is ignored. The delegate path behaves exactly like run().
		run();
	}

	/**
	 * Selection changes are not tracked. run() reads the viewer's selection when it is invoked.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

}

package org.pelnetro.rcp.tools;

import java.io.File;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * A keystore file field: like FileFieldEditor, but the file may not exist yet (the keystore is then
 * created when it is opened), as long as its folder does.
 */
public class KeystoreFieldEditor extends FileFieldEditor {

	private final boolean enforceAbsolute;
	private String[] extensions;

	public KeystoreFieldEditor(String name, String labelText, boolean enforceAbsolute, Composite parent) {
		super(name, labelText, enforceAbsolute, parent);
		// Kept here too, because checkState needs the flag.
		this.enforceAbsolute = enforceAbsolute;
	}

	@Override
	public void setFileExtensions(String[] extensions) {
		super.setFileExtensions(extensions);
		// Kept here too, for the save dialog in changePressed.
		this.extensions = extensions;
	}

	/**
	 * A save dialog, so that a new file name can be typed.
	 */
	@Override
	protected String changePressed() {
		// A save dialog accepts a name that does not exist yet. Overwrite is not asked about,
		// because choosing an existing keystore is normal.
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE | SWT.SHEET);
		dialog.setOverwrite(false);
		File current = new File(getTextControl().getText().trim());
		// A root path has no parent folder, so no filter path is set then.
		if (current.getAbsoluteFile().getParentFile() != null) {
			dialog.setFilterPath(current.getAbsoluteFile().getParent());
		}
		dialog.setFileName(current.getName());
		if (extensions != null) {
			dialog.setFilterExtensions(extensions);
		}
		String file = dialog.open();
		// null when the dialog is cancelled, and the field keeps its text.
		return file == null ? null : file.trim();
	}

	@Override
	protected boolean checkState() {
		String path = getTextControl().getText().trim();
		String msg = null;
		// An empty field is valid only if empty strings are allowed.
		if (path.length() == 0) {
			if (!isEmptyStringAllowed()) {
				msg = getErrorMessage();
			}
		} else {
			File file = new File(path);
			File folder = file.getAbsoluteFile().getParentFile();
			if (enforceAbsolute && !file.isAbsolute()) {
				msg = JFaceResources.getString("FileFieldEditor.errorMessage2");
			} else if (file.isDirectory() || folder == null || !folder.isDirectory()) {
				msg = "The keystore file must be a file in an existing folder";
			}
		}
		if (msg != null) {
			showErrorMessage(msg);
			return false;
		}
		clearErrorMessage();
		return true;
	}
}

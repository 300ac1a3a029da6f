package org.pelnetro.rcp.editors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * A file of the local file system (outside any workspace) as editor input. Two inputs of the same
 * path are equal, so a file open in an editor is not opened twice. Eclipse's text editors read it
 * through PathDocumentProvider, registered for this input type.
 */
public class FileEditorInput extends PlatformObject implements IPathEditorInput {

	private final IPath path;

	public FileEditorInput(IPath path) {
		this.path = path;
	}

	public IPath getPath() {
		return path;
	}

	public boolean exists() {
		return path.toFile().exists();
	}

	public ImageDescriptor getImageDescriptor() {
		// No image is given, so the workbench uses its default editor image.
		return null;
	}

	public String getName() {
		return path.lastSegment();
	}

	public IPersistableElement getPersistable() {
		// No persistable element, so an editor of this input is not restored when the workbench
		// restarts.
		return null;
	}

	public String getToolTipText() {
		return path.toOSString();
	}

	/**
	 * Equality by path lets the workbench find the editor already open on the file. hashCode
	 * follows the same path, as equals requires.
	 */
	public boolean equals(Object o) {
		return o instanceof FileEditorInput && path.equals(((FileEditorInput) o).path);
	}

	public int hashCode() {
		return path.hashCode();
	}
}

/*
 * Lets Eclipse text editors load and save files named by an IPathEditorInput. Each document is
 * built from the whole file content, saving rewrites the file, and whether it can be edited
 * follows the file's write permission.
 */
package org.pelnetro.rcp.editors;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;
import org.pelnetro.rcp.Activator;

/**
 * Documents of IPathEditorInput files, read and saved in the platform's default charset.
 */
public class PathDocumentProvider extends AbstractDocumentProvider {

	private static File file(Object element) {
		// Any other input yields null, which createDocument and isReadOnly treat as no file.
		return element instanceof IPathEditorInput ? ((IPathEditorInput) element).getPath().toFile() : null;
	}

	protected IDocument createDocument(Object element) throws CoreException {
		File file = file(element);
		if (file == null) {
			return null;
		}
		try {
			// The whole file is read into memory at once.
			return new Document(new String(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot read " + file, e));
		}
	}

	protected IAnnotationModel createAnnotationModel(Object element) {
		return null;
	}

	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
		try {
			// Files.write creates the file if needed and replaces any old content with the
			// document's full text.
			Files.write(file(element).toPath(), document.get().getBytes());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot save " + file(element), e));
		}
	}

	/**
	 * With no runner, AbstractDocumentProvider runs the save operation directly on the calling
	 * thread.
	 */
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}

	public boolean isReadOnly(Object element) {
		File file = file(element);
		// Non-path inputs count as read-only, as do files the process cannot write.
		return file == null || !file.canWrite();
	}

	public boolean isModifiable(Object element) {
		return !isReadOnly(element);
	}
}

/*
 * Text editor that attaches a partitioner built on XMLPartitionScanner to each document it loads
 * and colours it with XMLConfiguration. Its ColorManager is created with the editor and disposed
 * with it.
 */
package org.pelnetro.rcp.editors.xml;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.TextEditor;
import org.pelnetro.rcp.editors.PathDocumentProvider;

/**
 * Text editor of XML files with coloured tags, attribute values and comments.
 */
public class XMLEditor extends TextEditor {


	private ColorManager colorManager;

	public XMLEditor() {
		colorManager = new ColorManager();
		setSourceViewerConfiguration(new XMLConfiguration(colorManager));
		setDocumentProvider(new PathDocumentProvider() {
			protected IDocument createDocument(Object element) throws CoreException {
				IDocument document = super.createDocument(element);
				// Non-path inputs give a null document, which is passed on untouched.
				if (document != null) {
					IDocumentPartitioner partitioner = new FastPartitioner(new XMLPartitionScanner(), XMLPartitionScanner.TYPES);
					// Connecting binds the partitioner to this document so it tracks the text and
					// its changes.
					partitioner.connect(document);
					document.setDocumentPartitioner(partitioner);
				}
				return document;
			}
		});
	}

	public void dispose() {
		colorManager.dispose();
		super.dispose();
	}
}

package org.pelnetro.rcp.views;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView.TreeObject;

/**
 * A document folder of its own shown in the documents view (prompts answered by a
 * UserKeystoreFixture); restore() puts the preferences back.
 */
public class DocumentsFixture {

	public final UserKeystoreFixture fx;
	public final File docs;
	public final SecuredDocumentsView view;
	public final TreeViewer viewer;

	public DocumentsFixture() throws Exception {
		fx = new UserKeystoreFixture();
		docs = new File(fx.dir, "docs");
		docs.mkdirs();
		// This folder is the only root until a test changes LocalDocumentPath, and refreshView
		// below makes the tree show it.
		fx.set("LocalDocumentPath", docs.getPath());
		view = (SecuredDocumentsView) page().showView(SecuredDocumentsView.ID);
		// The cast holds only while the view's selection provider is its tree viewer.
		viewer = (TreeViewer) view.getSite().getSelectionProvider();
		view.refreshView();
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public File write(String path, byte[] content) throws Exception {
		File f = new File(docs, path);
		// Missing folders are created so nested paths like "new/b.txt" can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	/** the tree node of the path below the first root, null when it is not in the tree */
	public TreeObject node(String path) {
		ITreeContentProvider cp = (ITreeContentProvider) viewer.getContentProvider();
		// Only the first root is searched, and names are compared with toString, so paths always
		// use "/" whatever the platform separator.
		Object node = cp.getElements(view.getViewSite())[0];
		for (String name : path.split("/")) {
			Object found = null;
			for (Object child : cp.getChildren(node))
				if (child.toString().equals(name))
					found = child;
			if (found == null)
				return null;
			node = found;
		}
		return (TreeObject) node;
	}

	/** refreshes the tree, then selects the node of the path in the active documents view */
	public TreeObject select(String path) {
		view.refreshView();
		TreeObject node = node(path);
		page().activate(view);
		viewer.expandAll();
		viewer.setSelection(new StructuredSelection(node));
		return node;
	}

	public void restore() {
		fx.restore();
		// After the preferences are restored, the view is refreshed so it no longer shows the test
		// folders.
		view.refreshView();
	}
}

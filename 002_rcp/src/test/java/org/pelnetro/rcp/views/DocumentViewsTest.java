/*
 * Tests the documents view through a DocumentsFixture that gives each test a folder of its own as
 * LocalDocumentPath and puts the preferences back after it. The first test checks that every
 * folder in the path list becomes a root and that the tree follows files added or deleted on disk,
 * both on a direct refresh and through the workbench refresh command, while hidden files stay out.
 * The second test selects documents in that tree and waits for the ASN.1 viewer to dump them or
 * reject them.
 */
package org.pelnetro.rcp.views;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyStore;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.rcp.WorkbenchTestUtil;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView.TreeObject;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView.TreeParent;

/**
 * The documents tree of the LocalDocumentPath folders, its refresh, the ASN.1 viewer.
 */
public class DocumentViewsTest {

	/**
	 * A new fixture for each test, built in setUp and undone in tearDown, so a changed
	 * LocalDocumentPath never carries over to the next test.
	 */
	DocumentsFixture df;

	@Before
	public void setUp() throws Exception {
		df = new DocumentsFixture();
	}

	@After
	public void tearDown() {
		df.restore();
	}

	@Test
	public void theTreeShowsEachFolderAndRefreshFollowsTheFiles() throws Exception {
		File other = new File(df.fx.dir, "other");
		new File(other, "sub").mkdirs();
		new File(other, "sub/x.txt").createNewFile();
		df.write("a.txt", "a".getBytes());
		// The preference holds folders joined by File.pathSeparator; these two entries give two
		// roots, docs first and then other.
		df.fx.set("LocalDocumentPath", df.docs.getPath() + File.pathSeparator + other.getPath());
		// The tree is rebuilt here so that it shows the two-folder value just set.
		df.view.refreshView();

		ITreeContentProvider cp = (ITreeContentProvider) df.viewer.getContentProvider();
		Object[] roots = cp.getElements(df.view.getViewSite());
		assertEquals(2, roots.length);
		// a root is named by its full path, its files by their names
		assertEquals(df.docs.getPath(), roots[0].toString());
		assertTrue(((TreeParent) roots[0]).isRoot());
		// Other holds only the folder sub, so the first child of the second root is sub, and its
		// first child is x.txt.
		TreeObject x = ((TreeParent) cp.getChildren(roots[1])[0]).getChildren()[0];
		assertEquals(new File(other, "sub/x.txt").getPath(), x.getFilePath());
		assertNotNull(df.node("a.txt"));

		df.write("new/b.txt", "b".getBytes());
		new File(df.docs, "a.txt").delete();
		// F5: the workbench's refresh command reaches the view's refresh action
		DocumentsFixture.page().activate(df.view);
		// Nothing here calls refreshView, so b.txt appearing and a.txt vanishing shows that the
		// command reached the view.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.refresh", null);
		assertNotNull(df.node("new/b.txt"));
		assertNull(df.node("a.txt"));
		// hidden files stay out
		df.write(".hidden", "h".getBytes());
		df.view.refreshView();
		assertNull(df.node(".hidden"));
	}

	@Test
	public void theASN1ViewerDumpsTheSelectedDocument() throws Exception {
		KeyStore trust = EPKeystoreManager.getInstance().getTrustStore().getKeystore();
		// The encoded form of the first certificate in the trust store is written as ca.cer, a
		// real single DER document.
		df.write("ca.cer", trust.getCertificate(trust.aliases().nextElement()).getEncoded());
		// two objects in one file are not one document
		df.write("two.der", new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05, 0x30, 0x03, 0x02, 0x01, 0x05 });
		ASN1Viewer viewer = (ASN1Viewer) DocumentsFixture.page().showView(ASN1Viewer.ID);

		df.select("ca.cer");
		// The viewer updates after the selection changes, so the test polls its text instead of
		// reading it right after select.
		WorkbenchTestUtil.waitUntil(() -> viewer.text.getText().startsWith("DER Sequence"), 5000);
		df.select("two.der");
		WorkbenchTestUtil.waitUntil(() -> viewer.text.getText().equals("two.der is not an ASN.1 (DER/BER) document."), 5000);
	}
}

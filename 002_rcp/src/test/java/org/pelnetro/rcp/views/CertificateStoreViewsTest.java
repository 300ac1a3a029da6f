/*
 * Shows the user and trusted certificate store views and the crypto providers view on the
 * workbench page and inspects their tables and trees. The user view is checked against a PKCS12
 * keystore opened by UserKeystoreFixture: its rows after new certificates and a refresh, its
 * Export toolbar action with and without a selection, and the dialog a double-click opens.
 * tearDown hides whichever of the three views is still open before restoring the fixture, so no
 * view is left showing the keystore after it is restored.
 */
package org.pelnetro.rcp.views;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.NewCertParams;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.DialogDriver;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.WorkbenchTestUtil;
import org.pelnetro.rcp.dialog.CertificateViewerDialog;
import org.pelnetro.rcp.tools.RCPGUI;
import org.pelnetro.rcp.wizards.ExportKeysCertificatesWizard;

/**
 * The views of the certificate store perspective.
 */
public class CertificateStoreViewsTest {

	UserKeystoreFixture fx;
	/**
	 * Taken when the test object is constructed, before setUp runs.
	 */
	IWorkbenchPage page = DocumentsFixture.page();

	@Before
	public void setUp() throws Exception {
		fx = new UserKeystoreFixture();
	}

	@After
	public void tearDown() {
		for (String id : new String[] { UserCertificateStoreView.ID, TrustedCertificateStoreView.ID, CryptoProvidersView.ID })
			if (page.findView(id) != null)
				page.hideView(page.findView(id));
		fx.restore();
	}

	/**
	 * Each store view's selection provider is a TableViewer; this reaches its SWT table.
	 */
	static Table table(IViewPart view) {
		return ((TableViewer) view.getSite().getSelectionProvider()).getTable();
	}

	@Test
	public void theStoreViewsListTheKeystoresEntries() throws Exception {
		IUserKeystore ks = fx.openPKCS12();
		IViewPart user = page.showView(UserCertificateStoreView.ID);
		// Showing the view registers it with EPReferences, and hiding the trusted view later
		// clears that view's entry.
		assertSame(user, EPReferences.getInstance().getUsercertview());
		assertEquals(1, table(user).getItemCount());
		// Column 1 holds the alias; the fixture's keystore starts with the single entry me.
		assertEquals("me", table(user).getItem(0).getText(1));

		// new certificates appear once the list is refreshed, sorted by alias
		NewCertParams p = new NewCertParams();
		p.setSubjectDN("CN=other");
		p.setKeypairAlg("RSA");
		p.setKeypairSize(1024);
		p.setCertSigAlg("SHA256withRSA");
		p.setValidFrom(new Date());
		// Valid for one day: 86400000 ms is 24 hours.
		p.setValidUntil(new Date(System.currentTimeMillis() + 86400000L));
		// One parameter object is reused for both aliases; a-other sorts before me and other after
		// it, so the expected order comes from sorting, not from the order of creation.
		for (String alias : new String[] { "other", "a-other" }) {
			p.setAlias(alias);
			assertTrue(CertificateManager.createCertificate(p, ks));
		}
		// The table updates asynchronously after the refresh, so its row count is polled for up to
		// five seconds.
		new RCPGUI().refreshCertificateList();
		WorkbenchTestUtil.waitUntil(() -> table(user).getItemCount() == 3, 5000);
		for (int i = 0; i < 3; i++)
			assertEquals(new String[] { "a-other", "me", "other" }[i], table(user).getItem(i).getText(1));

		IViewPart trusted = page.showView(TrustedCertificateStoreView.ID);
		// The trusted view has one row per trust store entry, and the store must not be empty.
		assertEquals(EPKeystoreManager.getInstance().getTrustStore().getKeystore().size(), table(trusted).getItemCount());
		assertTrue(table(trusted).getItemCount() > 0);
		page.hideView(trusted);
		assertNull(EPReferences.getInstance().getTrustcertview());
	}

	@Test
	public void theViewsExportTakesItsSelection() throws Exception {
		fx.openPKCS12();
		IViewPart user = page.showView(UserCertificateStoreView.ID);
		IAction export = null;
		// Every toolbar item is cast to ActionContributionItem; the action whose text is Export is
		// kept.
		for (IContributionItem item : user.getViewSite().getActionBars().getToolBarManager().getItems())
			if (((ActionContributionItem) item).getAction().getText().equals("Export"))
				export = ((ActionContributionItem) item).getAction();
		// With nothing selected the action only reports a message, which the fixture records.
		export.run();
		assertEquals(List.of("Select the keys or certificates to export."), fx.messages);
		TableViewer viewer = (TableViewer) user.getSite().getSelectionProvider();
		viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
		// A one-element array lets the lambda hand the wizard back to the test.
		Object[] wizard = new Object[1];
		// The handler records the wizard of the opened dialog and closes its shell so run can
		// return.
		DialogDriver d = new DialogDriver().on(WizardDialog.class, s -> {
			wizard[0] = ((WizardDialog) s.getData()).getCurrentPage().getWizard();
			s.close();
		});
		export.run();
		d.done();
		assertTrue(wizard[0] instanceof ExportKeysCertificatesWizard);
	}

	@Test
	public void aDoubleClickShowsTheCertificate() throws Exception {
		fx.openPKCS12();
		Table table = table(page.showView(UserCertificateStoreView.ID));
		String[] title = new String[1];
		DialogDriver d = new DialogDriver().on(CertificateViewerDialog.class, s -> {
			title[0] = s.getText();
			s.close();
		});
		table.setSelection(0);
		Event e = new Event();
		e.item = table.getItem(0);
		// A DefaultSelection event carrying the row item is how SWT reports a double-click on a
		// table.
		table.notifyListeners(SWT.DefaultSelection, e);
		d.done();
		// titled by the subject's common name
		assertEquals("me", title[0]);
	}

	@Test
	public void theProvidersViewListsBouncyCastleAndItsServices() throws Exception {
		IViewPart view = page.showView(CryptoProvidersView.ID);
		TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();
		// A tree viewer creates child items only once their parent is expanded, so everything is
		// expanded before the items are read.
		viewer.expandAll();
		TreeItem bc = null;
		// The last top-level item whose text starts with the expected BC prefix is kept.
		for (TreeItem item : viewer.getTree().getItems())
			if (item.getText().startsWith("BC 1.46"))
				bc = item;
		assertNotNull(bc);
		boolean sha256 = false;
		// Service rows have the form type : algorithm; any row for SHA-256 digests sets the flag.
		for (TreeItem service : bc.getItems())
			sha256 |= service.getText().equals("MessageDigest : SHA-256");
		assertTrue(sha256);
	}
}

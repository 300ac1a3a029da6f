package org.pelnetro.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.rcp.perspective.CertificateStorePerspective;
import org.pelnetro.rcp.perspective.MyDocumentsPerspective;
import org.pelnetro.rcp.preferences.CMSSignaturePreferencePage;
import org.pelnetro.rcp.preferences.KeystorePreferencePage;
import org.pelnetro.rcp.preferences.PelneTroPreferencePage;
import org.pelnetro.rcp.tools.RCPGUI;
import org.pelnetro.rcp.tools.RCPSettings;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

public class StartupTest {

	@Test
	public void startUpWiresTheCoreAndOpensTheDocumentsPerspective() throws Exception {
		assertTrue(PelneTroManager.getInstance().getSettings() instanceof RCPSettings);
		assertTrue(PelneTroManager.getInstance().getUI() instanceof RCPGUI);
		assertTrue(EPCryptoProviderManager.isCryptoProvidersLoaded());
		// the embedded bcprov-jdk16, not the jdk18on bundle of the platform
		assertEquals(1.46, Security.getProvider("BC").getVersion(), 0.001);
		assertTrue(EPKeystoreManager.getInstance().getTrustStore().getKeystore().size() > 0);

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		assertEquals(MyDocumentsPerspective.ID, page.getPerspective().getId());
		assertNotNull(page.findView(SecuredDocumentsView.ID));
		List<String> menus = new ArrayList<String>();
		for (MenuItem item : window.getShell().getMenuBar().getItems())
			menus.add(item.getText());
		// the certificate wizards start from the User Certificates view
		assertEquals(List.of("&File", "&Window"), menus);
		// started by pelnetro.sh without AWT's X11 toolkit
		assertTrue(Boolean.getBoolean("java.awt.headless"));
	}

	@Test
	public void everyIdTheCodeNamesIsRegistered() {
		IWorkbench wb = PlatformUI.getWorkbench();
		for (String view : List.of(SecuredDocumentsView.ID, "UserCertificateStoreView", "TrustedCertificateStoreView",
				"CryptoProvidersView", "ASN1Viewer", IConsoleConstants.ID_CONSOLE_VIEW, "org.eclipse.ui.views.ProgressView"))
			assertNotNull(view, wb.getViewRegistry().find(view.contains(".") ? view : "org.pelnetro.rcp.views." + view));
		assertNotNull(wb.getPerspectiveRegistry().findPerspectiveWithId(CertificateStorePerspective.ID));
		assertNotNull(wb.getEditorRegistry().findEditor("org.pelnetro.rcp.editors.BasicMultiPageEditor"));
		assertTrue(Arrays.stream(wb.getEditorRegistry().getEditors("a.xml"))
				.anyMatch(e -> e.getId().equals("org.pelnetro.rcp.editors.xml.XMLEditor")));
		for (String page : List.of(PelneTroPreferencePage.ID, KeystorePreferencePage.ID, CMSSignaturePreferencePage.ID))
			assertTrue(page, wb.getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).stream()
					.anyMatch(n -> n.getId().equals(page)));
	}
}

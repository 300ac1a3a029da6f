/*
 * Runs inside the started workbench and checks what start-up leaves behind: the core wired to the
 * RCP settings and UI, crypto providers loaded and a non-empty trust store. It also checks for the
 * documents perspective and view, and for only the File and Window menus. The second test presses
 * the tool bar's verification item and expects its message to reach a fixture that records
 * messages.
 */
package org.pelnetro.rcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.rcp.perspective.MyDocumentsPerspective;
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
		// A size of zero would mean the trust store holds no entries.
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
	public void theToolBarsVerificationShowsItsMessage() throws Exception {
		UserKeystoreFixture fx = new UserKeystoreFixture();
		try {
			// The item is found by its tool tip across every tool bar of the window's shell. If
			// none matches, nothing is pressed, the message list stays empty and the assertion
			// below fails.
			for (ToolBar bar : DialogDriver.widgets(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ToolBar.class))
				for (ToolItem item : bar.getItems())
					if ("Verify the document signature".equals(item.getToolTipText()))
						item.notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("launch signature Verification Editor"), fx.messages);
		} finally {
			// Restores the preferences and the previous user interface even when the assertion
			// fails, so later tests in the same workbench see the normal UI.
			fx.restore();
		}
	}
}

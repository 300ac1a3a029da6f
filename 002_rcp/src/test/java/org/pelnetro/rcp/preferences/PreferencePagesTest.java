package org.pelnetro.rcp.preferences;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.views.DocumentsFixture;

/**
 * Job 5: the preference pages apply their changes when OK is pressed.
 */
public class PreferencePagesTest {

	UserKeystoreFixture fx;
	PreferenceDialog dialog;

	@Before
	public void setUp() throws Exception {
		fx = new UserKeystoreFixture();
	}

	@After
	public void tearDown() {
		dialog.close();
		fx.restore();
		PelneTroManager.setLogLevel(PelneTroManager.getInstance().getSettings().getEPLogLevel());
	}

	Object open(String pageId) {
		dialog = PreferencesUtil.createPreferenceDialogOn(DocumentsFixture.page().getWorkbenchWindow().getShell(), pageId, null, null);
		dialog.create();
		return dialog.getSelectedPage();
	}

	static void click(Composite c, String text) {
		for (Control child : c.getChildren()) {
			if (child instanceof Button && ((Button) child).getText().equals(text)) {
				((Button) child).setSelection(true);
				child.notifyListeners(SWT.Selection, null);
			} else if (child instanceof Composite)
				click((Composite) child, text);
		}
	}

	@Test
	public void theLogLevelChangesAtOnce() {
		fx.set("Log4J.level", "INFO");
		PelneTroManager.setLogLevel("INFO");
		PelneTroPreferencePage page = (PelneTroPreferencePage) open(PelneTroPreferencePage.ID);
		click((Composite) page.getControl(), "DEBUG");
		assertTrue(page.performOk());
		assertEquals(Level.DEBUG, Logger.getRootLogger().getLevel());
		assertEquals("DEBUG", PelneTroManager.getInstance().getSettings().getEPLogLevel());
	}

	@Test
	public void anotherKeystoreFileIsCreatedAndOpened() throws Exception {
		fx.openPKCS12();
		KeystorePreferencePage page = (KeystorePreferencePage) open(KeystorePreferencePage.ID);
		// a file in a missing folder is refused, a new file in an existing folder is accepted
		page.localfilekeystorepath.setStringValue(new File(fx.dir, "no/such.p12").getPath());
		assertFalse(page.isValid());
		File other = new File(fx.dir, "other.p12");
		page.localfilekeystorepath.setStringValue(other.getPath());
		assertTrue(page.isValid());

		assertTrue(page.performOk());
		assertEquals(other.getPath(), PelneTroManager.getInstance().getSettings().getFileKeystorePath());
		assertTrue(other.exists());
		FileKeystore ks = (FileKeystore) EPKeystoreManager.getInstance().getUserkeystore();
		assertEquals(other.getPath(), ks.getKeystoreFileName());
		assertTrue(ks.isKeystoreLoaded());
		assertTrue(ks.containsAlias("me"));
	}
}

/*
 * Opens the workbench preference dialog on one page at a time and checks that performOk applies
 * its change at once. The changes are the root logger's level, a new file keystore and a switch to
 * another PKCS#11 slot. A UserKeystoreFixture sets the preferences and later restores them
 * together with the keystore. tearDown closes the dialog, removes any registered PKCS#11 provider,
 * restores the fixture and then resets the log level from the settings, so the level it reads is
 * the restored one.
 */
package org.pelnetro.rcp.preferences;

import static org.junit.Assert.*;

import java.io.File;
import java.security.AuthProvider;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.pelnetro.core.crypto.keystore.HardwareKeyStore;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.DialogDriver;
import org.pelnetro.rcp.SoftHSMTokens;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.views.DocumentsFixture;

/**
 * The preference pages apply their changes when OK is pressed.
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
		if (dialog != null)
			dialog.close();
		if (EPCryptoProviderManager.getPKCS11Provider() != null)
			EPCryptoProviderManager.removePKCS11Provider();
		fx.restore();
		PelneTroManager.setLogLevel(PelneTroManager.getInstance().getSettings().getEPLogLevel());
	}

	/**
	 * Creates the dialog so the page's controls exist before they are searched, keeps it in a
	 * field for tearDown, and returns the selected page.
	 */
	Object open(String pageId) {
		dialog = PreferencesUtil.createPreferenceDialogOn(DocumentsFixture.page().getWorkbenchWindow().getShell(), pageId, null, null);
		dialog.create();
		return dialog.getSelectedPage();
	}

	/**
	 * Walks the widget tree depth-first and selects every button whose text matches exactly,
	 * firing a Selection event as a user click would; it does not stop at the first match.
	 */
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
		// Both the stored preference and the live logger start at INFO, so a DEBUG result can only
		// come from performOk.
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
		// The parent folder of this path does not exist, so the field editor marks the page
		// invalid.
		assertFalse(page.isValid());
		File other = new File(fx.dir, "other.p12");
		page.localfilekeystorepath.setStringValue(other.getPath());
		assertTrue(page.isValid());

		assertTrue(page.performOk());
		// performOk stores the new path, creates the file, and makes the keystore manager load it
		// with the fixture's alias me.
		assertEquals(other.getPath(), PelneTroManager.getInstance().getSettings().getFileKeystorePath());
		assertTrue(other.exists());
		FileKeystore ks = (FileKeystore) EPKeystoreManager.getInstance().getUserkeystore();
		assertEquals(other.getPath(), ks.getKeystoreFileName());
		assertTrue(ks.isKeystoreLoaded());
		assertTrue(ks.containsAlias("me"));
	}

	@Test
	public void anotherPKCS11SlotOpensItsToken() throws Exception {
		// Two tokens are used: slot 0 with its PIN is opened first through the fixture, and slot 1
		// with the other PIN is then chosen on the page.
		String[] slots = SoftHSMTokens.slots();
		fx.set("UserKeystoreType", "PKCS11");
		fx.set("pkcs11Path", SoftHSMTokens.LIB);
		fx.set("pkcs11SlotID", slots[0]);
		fx.set("pkcs11ConfigFile", new File(fx.dir, "pkcs11.cfg").getPath());
		fx.secret = SoftHSMTokens.PINS[0];
		IUserKeystore first = fx.open();
		// logged out, the first token would not open with the other token's PIN
		((AuthProvider) EPCryptoProviderManager.getPKCS11Provider()).logout();

		KeystorePreferencePage page = (KeystorePreferencePage) open(KeystorePreferencePage.ID);
		page.localpkcs11slotid.setStringValue(slots[1]);
		// The fixture's secret now answers the prompt for the second token.
		fx.secret = SoftHSMTokens.PINS[1];
		// an error is shown in a dialog: closed, performOk gives false
		DialogDriver errors = new DialogDriver().on(MessageDialog.class, Shell::close);
		assertTrue(page.performOk());
		errors.done();
		// The manager now holds a different, loaded hardware keystore object for the new slot.
		HardwareKeyStore token = (HardwareKeyStore) EPKeystoreManager.getInstance().getUserkeystore();
		assertNotSame(first, token);
		assertTrue(token.isKeystoreLoaded());
	}
}

/*
 * Sets preferences through UserKeystoreFixture and reads them back through the core's
 * PelneTroSettings and through RCPSettings, checking the keystore path chosen per type, an empty
 * alias, and how the list of document folders is split.
 */
package org.pelnetro.rcp.tools;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.interfaces.PelneTroSettings;
import org.pelnetro.rcp.Activator;
import org.pelnetro.rcp.UserKeystoreFixture;

/**
 * The settings the core reads from the preference store.
 */
public class RCPSettingsTest {

	UserKeystoreFixture fx;

	@Before
	public void setUp() throws Exception {
		fx = new UserKeystoreFixture();
	}

	@After
	public void tearDown() {
		fx.restore();
	}

	@Test
	public void settingsFollowThePreferencesAndTheirDefaults() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		PelneTroSettings settings = PelneTroManager.getInstance().getSettings();
		// The default document folder must exist as a directory.
		assertTrue(new File(store.getDefaultString("LocalDocumentPath")).isDirectory());

		// the keystore file of the chosen type; BKS and UBER share one
		fx.set("UserBCFilePath", "/k/bc");
		fx.set("UserJKSFilePath", "/k/jks");
		// Each keystore type selects a path preference: BKS and UBER both read UserBCFilePath, and
		// JKS reads UserJKSFilePath.
		for (String[] typeFile : new String[][] { { "BKS", "/k/bc" }, { "UBER", "/k/bc" }, { "JKS", "/k/jks" } }) {
			fx.set("UserKeystoreType", typeFile[0]);
			assertEquals(typeFile[1], settings.getFileKeystorePath());
		}
		// no alias chosen is null
		fx.set("KeyStoreSignatureAlias", "");
		assertNull(settings.getKeyStoreSignatureAlias());
		// the folders as PathEditor stores them
		fx.set("LocalDocumentPath", "/a" + File.pathSeparator + "/b c" + File.pathSeparator);
		assertArrayEquals(new String[] { "/a", "/b c" }, RCPSettings.getSecureDocumentPath());
		// An empty preference yields an empty array rather than one empty string.
		fx.set("LocalDocumentPath", "");
		assertEquals(0, RCPSettings.getSecureDocumentPath().length);
	}
}

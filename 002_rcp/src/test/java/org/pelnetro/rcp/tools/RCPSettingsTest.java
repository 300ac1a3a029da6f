package org.pelnetro.rcp.tools;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.interfaces.PelneTroSettings;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.Activator;
import org.pelnetro.rcp.UserKeystoreFixture;

/**
 * The settings the core reads from the preference store, their defaults, and the file icons.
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
		String app = JVMSettings.getPelneTroAppDirectory() + File.separator;
		assertEquals(app + "pelnetro.p12", store.getDefaultString("UserPKCS12FilePath"));
		assertEquals(app + "pkcs11.cfg", settings.getPKCS11ConfigFilePath());
		assertTrue(new File(store.getDefaultString("LocalDocumentPath")).isDirectory());
		assertEquals(8, settings.getSecPolMinCharLength());

		// the keystore file of the chosen type; BKS and UBER share one
		fx.set("UserBCFilePath", "/k/bc");
		fx.set("UserJKSFilePath", "/k/jks");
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
		fx.set("LocalDocumentPath", "");
		assertEquals(0, RCPSettings.getSecureDocumentPath().length);
	}

	@Test
	public void fileIconsFollowTheExtension() throws Exception {
		assertSame(GUIIcons.FILE_ICON_PDF, GUIIcons.getIconFromFileExt("/d/a.PDF"));
		assertSame(GUIIcons.FILE_ICON_PKCS7, GUIIcons.getIconFromFileExt("a.txt.p7s"));
		assertSame(GUIIcons.FILE_ICON_XML, GUIIcons.getIconFromFileExt("b_signed.xml"));
		assertSame(GUIIcons.FILE_ICON_DEFAULT, GUIIcons.getIconFromFileExt("pdf"));
		assertSame(GUIIcons.FILE_ICON_DEFAULT, GUIIcons.getIconFromFileExt("/d.pdf/notes"));
		assertEquals(16, GUIIcons.OK_ICON_IMAGE.getBounds().width);
	}
}

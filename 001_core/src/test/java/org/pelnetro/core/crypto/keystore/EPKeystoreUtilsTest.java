/*
 * Tests two export helpers of EPKeystoreUtils against a newly created PKCS#12 user keystore. The
 * first writes certificates as .crt files. The second copies keys and certificates into a new JKS
 * keystore. Each test gets its own temporary folder. setUp registers the settings and the test UI
 * with PelneTroManager before asking EPKeystoreManager for the user keystore, so the keystore file
 * lands in that folder.
 */
package org.pelnetro.core.crypto.keystore;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;
import org.pelnetro.core.TestUI;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;

public class EPKeystoreUtilsTest {

	File home;
	TestUI ui = new TestUI();
	IUserKeystore user;

	/** a PKCS#12 user keystore holding the key "me" and the certificate entry "ca" */
	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("ksutils").toFile();
		EPCryptoProviderManager.initCryptoProviders();
		TestSettings settings = new TestSettings();
		settings.fileKeystorePath = new File(home, "user.p12").getPath();
		PelneTroManager.getInstance().setSettings(settings);
		PelneTroManager.getInstance().setUI(ui);
		assertTrue(EPKeystoreManager.getInstance().initUserKeystore());
		user = EPKeystoreManager.getInstance().getUserkeystore();
		assertTrue(user.initialize());
		// The "ca" entry reuses the certificate of "me", so every exported file and entry below
		// can be compared against that one certificate.
		user.getKeystore().setCertificateEntry("ca", user.getKeystore().getCertificate("me"));
	}

	@Test
	public void exportUserKSCertsWritesCrtFiles() throws Exception {
		assertTrue(EPKeystoreUtils.exportUserKSCerts(new String[] { "me", "ca" }, home.getPath()));
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// The key entry "me" is written as "me-0.crt" and the certificate entry "ca" as "ca.crt".
		// Both files must decode to the certificate of "me".
		for (String name : new String[] { "me-0.crt", "ca.crt" }) {
			assertEquals(user.getKeystore().getCertificate("me"),
					cf.generateCertificate(new FileInputStream(new File(home, name))));
		}
	}

	@Test
	public void exportUserKSPKAndCertsFillsANewKeystore() throws Exception {
		String file = new File(home, "export.jks").getPath();
		KeyStore dest = EPKeystoreUtils.initNewKeystore("JKS", "Export#123");
		assertTrue(EPKeystoreUtils.exportUserKSPKAndCerts(new String[] { "me", "ca" }, dest, "Export#123", true));
		assertTrue(EPKeystoreUtils.saveKeystore(dest, file, "Export#123"));
		// the default alias is set back after the export
		assertEquals("me", user.getDefaultAlias());

		FileKeystore exported = new FileKeystore("JKS", file);
		// Loading with a wrong store password must fail, which shows the file is protected by the
		// password given to initNewKeystore and saveKeystore.
		assertFalse(exported.loadKeyStore("Wrong#123"));
		assertTrue(exported.loadKeyStore("Export#123"));
		assertTrue(exported.getKeystore().isCertificateEntry("ca"));
		// the key keeps the passphrase of the user keystore
		exported.setDefaultAlias("me");
		assertTrue(exported.loadPrivateKey(ui.secret));
		assertArrayEquals(user.getPrivateKey().getEncoded(), exported.getPrivateKey().getEncoded());

		// else a new secret is asked for each key: a cancelled prompt skips that key only
		KeyStore other = EPKeystoreUtils.initNewKeystore("JKS", "Export#123");
		ui.secret = null;
		// The export still returns true when a key is skipped, so a caller cannot tell a skipped
		// key from its return value.
		assertTrue(EPKeystoreUtils.exportUserKSPKAndCerts(new String[] { "me", "ca" }, other, "Export#123", false));
		assertFalse(other.containsAlias("me"));
		assertTrue(other.isCertificateEntry("ca"));
	}
}

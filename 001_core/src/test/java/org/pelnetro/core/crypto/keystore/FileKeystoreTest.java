package org.pelnetro.core.crypto.keystore;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;
import org.pelnetro.core.TestUI;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;

/**
 * The settings and UI are static and shared by every test here, so a test that changes them sets
 * them back.
 */
public class FileKeystoreTest {

	static File home;
	static TestSettings settings = new TestSettings();
	static TestUI ui = new TestUI();
	/**
	 * Taken once when the class loads, so the passphrase can be restored after a test sets
	 * ui.secret to something else.
	 */
	static final String SECRET = ui.secret;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("filekeystore").toFile();
		EPCryptoProviderManager.initCryptoProviders();
		PelneTroManager.getInstance().setSettings(settings);
		PelneTroManager.getInstance().setUI(ui);
	}

	/** the user keystore of the settings, as EPKeystoreManager gives it */
	static IUserKeystore userKeystore(String type, String file) {
		// This changes the shared settings. Each call leaves the manager with a new keystore
		// object for that file.
		settings.keyStoreType = type;
		settings.fileKeystorePath = new File(home, file).getPath();
		assertTrue(EPKeystoreManager.getInstance().initUserKeystore());
		return EPKeystoreManager.getInstance().getUserkeystore();
	}

	@Test
	public void newStoreGetsACertificateAndOpensOnlyWithItsPassphrase() throws Exception {
		// Each type gets its own file name in the shared folder, so exists() is false the first
		// time each type is tried.
		for (String type : new String[] { "PKCS12", "JKS", "BKS" }) {
			IUserKeystore ks = userKeystore(type, "user." + type);
			assertFalse(ks.exists());
			// passphrase and first certificate through the user interface, then saved
			assertTrue(type, ks.initialize());
			assertTrue(type, ks.exists());
			assertEquals("me", ks.getDefaultAlias());
			// PKCS12 key without a secret, JKS/BKS key with the secret asked to the user
			assertTrue(type, ks.loadPrivateKey());
			X509Certificate cert = ks.getX509Certificate();
			assertEquals(new X500Principal("CN=me,O=PelneTro"), cert.getSubjectX500Principal());

			// a fresh keystore object on the saved file, the user types a wrong passphrase first
			IUserKeystore again = userKeystore(type, "user." + type);
			ui.secret = "Wrong#123";
			assertFalse(type, again.loadKeyStore());
			ui.secret = SECRET;
			assertTrue(type, again.loadKeyStore());
			assertTrue(type, again.loadPrivateKey());
			assertEquals(cert, again.getX509Certificate());
			assertArrayEquals(ks.getPrivateKey().getEncoded(), again.getPrivateKey().getEncoded());

			// the passphrase typed before no longer opens the file, changed since: it is not loaded
			IUserKeystore changed = userKeystore(type, "user." + type);
			assertTrue(type, changed.loadKeyStore(SECRET));
			// Three bytes are not a valid store of any of the three types, so the earlier
			// passphrase can no longer open the file.
			Files.write(new File(home, "user." + type).toPath(), new byte[] { 1, 2, 3 });
			assertFalse(type, changed.loadKeyStore());
		}
	}

	@Test
	public void aliasSelectionAndEntries() throws Exception {
		IUserKeystore ks = userKeystore("BKS", "aliases.bks");
		assertTrue(ks.initialize());
		GenericKeystore gk = (GenericKeystore) ks;
		KeyStore store = ks.getKeystore();
		X509Certificate me = (X509Certificate) store.getCertificate("me");
		store.setCertificateEntry("ca", me);
		// A secret key entry has no certificate, which is why the "aes" entry has a null chain
		// below.
		store.setKeyEntry("aes", KeyGenerator.getInstance("AES").generateKey(), SECRET.toCharArray(), null);

		// no default alias, no settings alias: the private key entry, whatever the order
		gk.setDefaultAlias(null);
		assertTrue(gk.selectAlias());
		assertEquals("me", gk.getDefaultAlias());
		// the settings' signature alias comes before it, the default alias before both
		settings.signatureAlias = "ca";
		// "gone" is not in the store, so the choice falls to the settings alias.
		gk.setDefaultAlias("gone");
		assertTrue(gk.selectAlias());
		assertEquals("ca", gk.getDefaultAlias());
		gk.setDefaultAlias("me");
		assertTrue(gk.selectAlias());
		assertEquals("me", gk.getDefaultAlias());

		// a certificate entry gives its certificate as public information, no private key
		gk.setDefaultAlias("ca");
		assertTrue(ks.loadPublicInformation());
		assertEquals(me, ks.getX509Certificate());
		assertFalse(ks.loadPrivateKey(SECRET));
		// Set back because other tests in this class read the same settings.
		settings.signatureAlias = null;

		// The three entries are "me", "ca" and "aes".
		assertEquals(3, ks.getAllEntries().length);
		for (KeystoreEntry e : ks.getAllEntries()) {
			if (e.getKeystoreAlias().equals("aes")) {
				assertNull(e.getCertificateChain());
			} else {
				assertArrayEquals(new X509Certificate[] { me }, e.getCertificateChain());
			}
		}
		for (String alias : new String[] { "me", "ca", "aes" }) {
			store.deleteEntry(alias);
		}
		// In an empty store no alias can be selected.
		assertFalse(gk.selectAlias());
		assertFalse(ks.containsAlias("me"));
	}

	@Test
	public void trustStoreIsTheJRECacerts() throws Exception {
		settings.keyStoreType = "PKCS12";
		assertTrue(EPKeystoreManager.getInstance().initTrustKeystore());
		KeyStore trust = EPKeystoreManager.getInstance().getTrustStore().getKeystore();
		// This relies on the JRE cacerts holding many roots. Its first entry, whichever it is,
		// must count as trusted.
		assertTrue(trust.size() > 10);
		X509Certificate root = (X509Certificate) trust.getCertificate(trust.aliases().nextElement());
		assertTrue(EPKeystoreUtils.isCertificateTrusted(root));
	}
}

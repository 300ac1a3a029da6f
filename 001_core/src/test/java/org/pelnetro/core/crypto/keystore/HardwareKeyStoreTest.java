/*
 * Runs the PKCS#11 keystore code against a SoftHSM2 token made for this run. setUp checks that the
 * library exists and writes the SoftHSM2 config. It then initialises a token in a free slot, reads
 * that slot number from the tool output, and stores PKCS#11 settings with it before the crypto
 * providers are initialised. Each call to token() asks EPKeystoreManager for a new
 * HardwareKeyStore on that same token. Because of this, the PIN, the login state and the stored
 * entries are shared by all tests. tearDown removes the PKCS#11 provider when one is loaded.
 */
package org.pelnetro.core.crypto.keystore;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;
import org.pelnetro.core.TestUI;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.smartcard.TrackingThread;

/**
 * PKCS#11 through SoftHSM2: the token is made with softhsm2-util in a folder of its own, named by
 * the file that SOFTHSM2_CONF (set by surefire) points at.
 */
public class HardwareKeyStoreTest {

	static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
	static final String PIN = "1234";
	static TestUI ui = new TestUI();

	@BeforeClass
	public static void setUp() throws Exception {
		assertTrue("SoftHSM2 is not installed", new File(LIB).exists());
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull("SOFTHSM2_CONF is not set", conf);
		File home = Files.createTempDirectory("softhsm").toFile();
		// The config sends the token files to a new temporary folder, so each run starts with an
		// empty token store. It has to be written before softhsm2-util runs, because the tool
		// finds it through SOFTHSM2_CONF.
		Files.writeString(new File(conf).toPath(), "directories.tokendir = " + home + "\nobjectstore.backend = file\n");
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "pelnetro", "--pin", PIN,
				"--so-pin", "567890").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The tool output is the assertion message, so a failed token setup shows its reason.
		assertEquals(out, 0, p.waitFor());
		// With --free the tool picks the slot itself. This output line is the only place the test
		// learns its number, which then becomes pkcs11SlotId.
		Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
		assertTrue(out, slot.find());

		TestSettings settings = new TestSettings();
		settings.keyStoreType = "PKCS11";
		settings.pkcs11LibraryPath = LIB;
		settings.pkcs11SlotId = Integer.parseInt(slot.group(1));
		settings.pkcs11ConfigFilePath = new File(home, "pkcs11.cfg").getPath();
		PelneTroManager.getInstance().setSettings(settings);
		PelneTroManager.getInstance().setUI(ui);
		EPCryptoProviderManager.initCryptoProviders();
	}

	@AfterClass
	public static void tearDown() {
		// The guard skips removal when no provider was loaded, for example when setUp stopped
		// before initCryptoProviders.
		if (EPCryptoProviderManager.getPKCS11Provider() != null) {
			EPCryptoProviderManager.removePKCS11Provider();
		}
	}

	/** the user keystore of the settings: a new HardwareKeyStore, its provider loaded */
	static HardwareKeyStore token() {
		assertTrue(EPKeystoreManager.getInstance().initUserKeystore());
		HardwareKeyStore token = (HardwareKeyStore) EPKeystoreManager.getInstance().getUserkeystore();
		assertTrue(token.exists());
		assertTrue(EPCryptoProviderManager.isUsingSUNPKCS11());
		return token;
	}

	@Test
	public void tokenOpensWithItsPinAndKeepsANewKey() throws Exception {
		HardwareKeyStore token = token();
		// A wrong PIN must fail and leave the keystore marked as not loaded.
		assertFalse(token.loadKeyStore("0000"));
		assertFalse(token.isKeystoreLoaded());
		// the PIN typed by the user
		ui.secret = PIN;
		assertTrue(token.loadKeyStore());
		assertTrue(token.isKeystoreLoaded());

		// a new key pair and certificate stored on the token, then used there with the PIN only
		ui.newCertAlias = "card";
		assertTrue(ui.askUserNewCertificate());
		// With no UI secret, any later PIN prompt gets nothing. The new HardwareKeyStore below
		// must therefore open with the PIN passed directly.
		ui.secret = null;
		HardwareKeyStore again = token();
		assertTrue(again.loadKeyStore(PIN));
		// The test expects "card" to be the first entry read back from the token.
		assertEquals("card", again.getAllEntries()[0].getKeystoreAlias());
		assertTrue(again.loadPrivateKey());
		// The token's key signs through the PKCS#11 provider, and the default provider verifies
		// with the certificate's public key. This proves the key and certificate stored on the
		// token belong together.
		Signature sig = Signature.getInstance("SHA256withRSA", EPCryptoProviderManager.getPKCS11Provider());
		sig.initSign(again.getPrivateKey());
		sig.update("PelneTro".getBytes());
		Signature check = Signature.getInstance("SHA256withRSA");
		check.initVerify(again.getX509Certificate());
		check.update("PelneTro".getBytes());
		assertTrue(check.verify(sig.sign()));
	}

	@Test
	public void aWrongSlotSendsTheUserToTheSettingsWithoutAPin() {
		TestSettings settings = (TestSettings) PelneTroManager.getInstance().getSettings();
		int slot = settings.pkcs11SlotId;
		// Slot 12345 is taken as one with no token. The real slot is put back in finally, so later
		// tests on the shared settings still reach the token.
		settings.pkcs11SlotId = 12345;
		try {
			assertFalse(EPKeystoreManager.getInstance().initUserKeystore());
			ui.secret = PIN;
			ui.info = null;
			// loadKeyStore fails even though the UI could give a PIN. The info message sent to the
			// user must start with "No PKCS#11 token found".
			assertFalse(EPKeystoreManager.getInstance().getUserkeystore().loadKeyStore());
			assertTrue(ui.info, ui.info.startsWith("No PKCS#11 token found"));
		} finally {
			settings.pkcs11SlotId = slot;
		}
	}

	@Test
	public void trackingFollowsTheTokenLogin() throws Exception {
		HardwareKeyStore token = token();
		assertTrue(token.loadKeyStore(PIN));
		TrackingThread tracker = new TrackingThread(100);
		tracker.start();
		// Waits a few tracker periods while the token stays logged in, to check that the tracker
		// does not unload it wrongly.
		Thread.sleep(400);
		assertTrue(token.isKeystoreLoaded());
		// the token session is logged out (as when the token is pulled out and put back)
		((AuthProvider) EPCryptoProviderManager.getPKCS11Provider()).logout();
		// Polls up to 50 times at 100 ms, about five seconds, for the tracker to notice the logout
		// and mark the keystore as not loaded.
		for (int i = 0; i < 50 && token.isKeystoreLoaded(); i++) {
			Thread.sleep(100);
		}
		assertFalse(token.isKeystoreLoaded());
		tracker.stop();

		// opened again with the PIN it knows, no prompt; the stopped tracker no longer looks
		ui.secret = null;
		// Succeeds with no UI secret, so the keystore reuses the PIN it was opened with before.
		assertTrue(token.loadKeyStore());
		((AuthProvider) EPCryptoProviderManager.getPKCS11Provider()).logout();
		// After stop() a logout goes unnoticed: 400 ms later the keystore still counts as loaded.
		Thread.sleep(400);
		assertTrue(token.isKeystoreLoaded());
	}
}

/*
 * Encrypts and decrypts files with CMSCypher as CMS enveloped data, using a PKCS#12 user keystore
 * that holds alice (made when the keystore is created) and bob. The tests check output file names,
 * the content algorithm and the size of the wrapped key, the recipient list, which certificates
 * are refused, and how algorithm indexes map to the parameter table. The keystore, settings and
 * folder are static and shared by all tests.
 */
package org.pelnetro.core.encryption;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;
import org.pelnetro.core.TestUI;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.NewCertParams;
import org.pelnetro.core.interfaces.IUserKeystore;

public class CMSCypherTest {

	static File home;
	static TestSettings settings = new TestSettings();
	static TestUI ui = new TestUI();
	static IUserKeystore ks;
	/**
	 * A line break and a non-ASCII character are included so the byte-exact round-trip check also
	 * covers line ends and encoding.
	 */
	static byte[] original = "Secret report\nline two\u00e9".getBytes();

	/** keystore with alice (made when the keystore is created) and bob */
	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("cmscypher").toFile();
		EPCryptoProviderManager.initCryptoProviders();
		settings.fileKeystorePath = new File(home, "user.p12").getPath();
		settings.signatureAlias = "alice";
		PelneTroManager.getInstance().setSettings(settings);
		PelneTroManager.getInstance().setUI(ui);
		ui.newCertAlias = "alice";
		EPKeystoreManager.getInstance().initUserKeystore();
		ks = EPKeystoreManager.getInstance().getUserkeystore();
		assertTrue(ks.initialize());
		// bob is made by CertificateManager in the same keystore, giving a second RSA key pair to
		// test recipient selection.
		assertTrue(CertificateManager.createCertificate(ui.newCertParams("bob", "CN=bob"), ks));
	}

	static X509Certificate cert(String alias) throws Exception {
		return (X509Certificate) ks.getKeystore().getCertificate(alias);
	}

	static PrivateKey key(String alias) throws Exception {
		// Keys are read with ui.secret, the passphrase the test UI supplied when the keystore and
		// certificates were made.
		return (PrivateKey) ks.getKeystore().getKey(alias, ui.secret.toCharArray());
	}

	static File document(String name) throws Exception {
		File f = new File(home, name);
		// Each call rewrites the file with the original bytes, so a test can recreate a document
		// it deleted.
		Files.write(f.toPath(), original);
		return f;
	}

	@Test
	public void encryptThenDecryptGivesOriginalBytes() throws Exception {
		CMSCypher cypher = new CMSCypher();
		CMSEncryptionParameters params = new CMSEncryptionParameters();
		assertFalse(cypher.isNotSupported(params, cert("alice")));
		File doc = document("report.txt");
		File p7m = cypher.encrypt(doc, params, cert("alice"));
		// The envelope name is the document name plus ".p7m". Encrypting again while
		// report.txt.p7m exists puts "_1" before the extension.
		assertEquals(new File(home, "report.txt.p7m"), p7m);
		// an attached signature or an earlier envelope x.p7m is not written over
		assertEquals(new File(home, "report.txt_1.p7m"), cypher.encrypt(doc, params, cert("alice")));
		CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(p7m.toPath()));
		assertEquals(CMSEnvelopedGenerator.AES256_CBC, env.getEncryptionAlgOID());
		// With no recipient list in the parameters, the certificate passed to encrypt is the only
		// recipient.
		assertEquals(1, env.getRecipientInfos().size());
		// the content key has the size the algorithm names: 32 bytes for AES 256
		EnvelopedData ed = EnvelopedData.getInstance(env.getContentInfo().getContent());
		KeyTransRecipientInfo ktri = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(
				ed.getRecipientInfos().getObjectAt(0)).getInfo());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key("alice"));
		assertEquals(32, rsa.doFinal(ktri.getEncryptedKey().getOctets()).length);

		// report.txt is there: not overwritten
		File clear = cypher.decrypt(p7m, params, key("alice"), cert("alice"));
		// Dropping ".p7m" gives "report.txt", which still exists, so "_1" is inserted before
		// ".txt". Once the document is deleted, the same decryption writes report.txt itself.
		assertEquals(new File(home, "report_1.txt"), clear);
		assertArrayEquals(original, Files.readAllBytes(clear.toPath()));
		assertTrue(doc.delete());
		assertEquals(doc, cypher.decrypt(p7m, params, key("alice"), cert("alice")));
		assertArrayEquals(original, Files.readAllBytes(doc.toPath()));
	}

	@Test
	public void onlyTheRecipientsKeyDecrypts() throws Exception {
		CMSCypher cypher = new CMSCypher();
		CMSEncryptionParameters params = new CMSEncryptionParameters();
		// Index 3 selects triple DES in CBC mode, as the OID assertion below confirms.
		params.setEncryptionAlgWithID(3);
		Vector<X509Certificate> recipients = new Vector<X509Certificate>();
		recipients.add(cert("bob"));
		params.setRecipientsCertificates(recipients);
		// the recipients replace the given certificate
		File p7m = cypher.encrypt(document("forbob.bin"), params, cert("alice"));
		assertEquals(CMSEnvelopedGenerator.DES_EDE3_CBC,
				new CMSEnvelopedData(Files.readAllBytes(p7m.toPath())).getEncryptionAlgOID());
		try {
			// alice's certificate matches no recipient in bob's envelope, which gives a
			// CMSException.
			cypher.decrypt(p7m, params, key("alice"), cert("alice"));
			fail("alice is not a recipient");
		} catch (CMSException expected) {
		}
		try {
			// Passing bob's certificate finds the recipient, but alice's key cannot unwrap the
			// content key. Any exception is accepted here.
			cypher.decrypt(p7m, params, key("alice"), cert("bob"));
			fail("alice's key opens bob's envelope");
		} catch (Exception expected) {
		}
		File clear = cypher.decrypt(p7m, params, key("bob"), cert("bob"));
		assertArrayEquals(original, Files.readAllBytes(clear.toPath()));
	}

	@Test
	public void unusableCertificatesAreNotSupported() throws Exception {
		CMSCypher cypher = new CMSCypher();
		CMSEncryptionParameters params = new CMSEncryptionParameters();
		NewCertParams signOnly = ui.newCertParams("signonly", "CN=signonly");
		signOnly.setKeyusage(0x80);
		NewCertParams ec = ui.newCertParams("ec", "CN=ec");
		ec.setKeypairAlg("EC");
		ec.setCertSigAlg("SHA256withECDSA");
		assertTrue(CertificateManager.createCertificate(signOnly, ks) && CertificateManager.createCertificate(ec, ks));
		// Refused: a certificate made with key usage 0x80, one with an EC key pair, and a null
		// certificate. bob's RSA certificate with default usage is accepted.
		assertTrue(cypher.isNotSupported(params, cert("signonly")));
		assertTrue(cypher.isNotSupported(params, cert("ec")));
		assertTrue(cypher.isNotSupported(params, null));
		assertFalse(cypher.isNotSupported(params, cert("bob")));
	}

	@Test
	public void algorithmIndexFollowsTheTable() {
		CMSEncryptionParameters params = new CMSEncryptionParameters();
		assertEquals(2, params.getEncryptionAlgAsInt());
		// Index -1 falls back to row 2 of the algorithm table.
		params.setEncryptionAlgWithID(-1); // no selection in the wizard
		assertEquals(CMSEncryptionParameters.CMSEncryptionAlgFamilies[2][1], params.getEncryptionAlg());
		settings.cmsEncryptionAlgorithm = "1.2.3";
		params.setCMSEncryptionParamsFromPreferences();
		// The unknown OID "1.2.3" must pass through setCMSEncryptionParamsFromPreferences without
		// an exception. The shared setting is then put to AES256_CBC, the algorithm the default
		// parameters encrypt with in the first test.
		settings.cmsEncryptionAlgorithm = CMSEnvelopedGenerator.AES256_CBC;
		assertEquals(0, params.getEncryptionAlgAsInt());
	}
}

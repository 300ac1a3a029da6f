/*
 * Tests certificate creation, inspection and chain building through the user keystore. setUp
 * points user.home at a temporary folder and wires TestSettings and TestUI into PelneTroManager.
 * Initializing the keystore then makes TestUI create the self-signed "me" certificate that later
 * tests expect to find. The tests share that keystore and add the "req", "ca" and "child" entries
 * to it, and the helper sign issues certificates signed by a given key.
 */
package org.pelnetro.core.crypto.cert;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;
import org.pelnetro.core.TestUI;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;

public class CertificateManagerTest {

	static File home;
	static TestUI ui = new TestUI();
	static IUserKeystore ks;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("certmgr").toFile();
		// The CSR file checked later is written under this home, at .pelneTro/csr.
		System.setProperty("user.home", home.getPath());
		EPCryptoProviderManager.initCryptoProviders();
		TestSettings s = new TestSettings();
		s.fileKeystorePath = new File(home, "user.p12").getPath();
		PelneTroManager.getInstance().setSettings(s);
		PelneTroManager.getInstance().setUI(ui);
		EPKeystoreManager.getInstance().initUserKeystore();
		ks = EPKeystoreManager.getInstance().getUserkeystore();
		// the new keystore gets its first certificate through TestUI -> CertificateManager
		assertTrue(ks.initialize());
		// "me" is TestUI's default alias for the new certificate.
		assertEquals("me", ks.getDefaultAlias());
	}

	@Test
	public void selfSignedCertificateCarriesKeyUsageAndAltName() throws Exception {
		X509Certificate cert = (X509Certificate) ks.getKeystore().getCertificate("me");
		// A self-signed certificate verifies with its own public key.
		cert.verify(cert.getPublicKey());
		assertEquals(new X500Principal("CN=me,O=PelneTro"), cert.getSubjectX500Principal());
		String ku = CertificateInfo.getKeyUsageAsText(cert);
		for (String bit : new String[] { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment" })
			assertTrue(ku, ku.contains(bit));
		// TestUI's key usage bits leave out certificate signing.
		assertFalse(ku.contains("keyCertSign"));
		assertEquals("email: me@example.org", new CertificateInfo(cert).getSubjectAltName());
		assertEquals("me", CertificateInfo.getSubjectAsShortText(cert));
		// 2048 is the key size set by TestUI.newCertParams.
		assertEquals("RSA 2048 bits", CertificateInfo.getPublicKeyInfo(cert.getPublicKey()));
		// exported PEM reads back as the same certificate
		File crt = new File(home, "me.crt");
		assertTrue(X509Util.saveX509toFile(crt.getPath(), cert));
		assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(crt)));
	}

	@Test
	public void csrIsWrittenAndParses() throws Exception {
		// This reuses TestUI's secret, validity, key usage and e-mail alternative name, then
		// switches to an EC key and a CSR.
		NewCertParams p = ui.newCertParams("req", "CN=req,O=PelneTro");
		p.setKeypairAlg("EC");
		p.setCertSigAlg("SHA256withECDSA");
		p.setCSR(true);
		p.setSubaltnameDNSName("host.example.org");
		p.setSubaltnameOtherName("req@example.org");
		assertTrue(CertificateManager.createCertificate(p, ks));
		// the user's default alias stays
		assertEquals("me", ks.getDefaultAlias());
		X509Certificate cert = (X509Certificate) ks.getKeystore().getCertificate("req");
		// newCertParams still sets 2048 as the size, yet the EC key is expected to be 256 bits.
		assertEquals("EC 256 bits", CertificateInfo.getPublicKeyInfo(cert.getPublicKey()));
		// The expected order of names is e-mail, then DNS, then otherName.
		assertEquals("email: req@example.org, DNS: host.example.org, otherName: req@example.org",
				new CertificateInfo(cert).getSubjectAltName());

		// The CSR file is named after the alias.
		File f = new File(home, ".pelneTro/csr/req.csr");
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMReader(new FileReader(f)).readObject();
		assertTrue(csr.verify());
		// The request must carry the same public key as the stored certificate.
		assertEquals(cert.getPublicKey(), csr.getPublicKey());
		assertEquals(new X509Name("CN=req,O=PelneTro"), csr.getCertificationRequestInfo().getSubject());
	}

	@Test
	public void failureReturnsFalse() {
		NewCertParams p = ui.newCertParams("bad", "CN=bad");
		// An unknown key pair algorithm must give false, and no entry may be left under the alias.
		p.setKeypairAlg("NOPE");
		assertFalse(CertificateManager.createCertificate(p, ks));
		assertFalse(ks.containsAlias("bad"));
	}

	@Test
	public void chainFollowsIssuerToRoot() throws Exception {
		NewCertParams p = ui.newCertParams("ca", "CN=Test CA,O=PelneTro");
		// Key usage is replaced by the CA bits only, which the next assertion checks.
		p.setKeyusage(KeyUsage.keyCertSign | KeyUsage.cRLSign);
		assertTrue(CertificateManager.createCertificate(p, ks));
		X509Certificate ca = (X509Certificate) ks.getKeystore().getCertificate("ca");
		assertEquals("keyCertSign, cRLSign", CertificateInfo.getKeyUsageAsText(ca));
		// The key's password is the TestUI secret given at creation.
		PrivateKey caKey = (PrivateKey) ks.getKeystore().getKey("ca", ui.secret.toCharArray());

		X509Certificate child = sign("CN=child", ca.getSubjectX500Principal(), caKey);
		ks.getKeystore().setCertificateEntry("child", child);
		// The chain runs from the child to the self-signed CA, which ends it: two certificates, in
		// that order.
		List<X509Certificate> chain = CertificateManager.establishCertChain(child, false);
		assertEquals(2, chain.size());
		assertEquals(child, chain.get(0));
		assertEquals(ca, chain.get(1));

		// The CRL point and the extended key usages come from the sign helper.
		assertEquals("http://crl.example.org/ca.crl", new CertificateInfo(child).getCDPAsText());
		assertEquals("Server authentication, Email protection", CertificateInfo.getExtendedKeyUsageAsText(child));
		assertEquals("Test CA", CertificateInfo.getIssuerAsShortText(child));

		// same issuer name, other key: the chain is broken
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		try {
			CertificateManager.establishCertChain(sign("CN=orphan", ca.getSubjectX500Principal(), other.getPrivate()), false);
			fail("chain without issuer");
		} catch (Exception expected) {
		}
	}

	/**
	 * Issues a certificate for a fresh RSA key, signed through the BC provider. The serial comes
	 * from nanoTime so that serials differ between calls. The certificate is valid from one minute
	 * ago to one hour ahead and carries a CRL distribution point and two extended key usages, both
	 * non-critical.
	 */
	private static X509Certificate sign(String dn, X500Principal issuer, PrivateKey key) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(issuer);
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		gen.setPublicKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.example.org/ca.crl"));
		gen.addExtension(X509Extensions.CRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
		Vector<KeyPurposeId> eku = new Vector<KeyPurposeId>();
		eku.add(KeyPurposeId.id_kp_serverAuth);
		eku.add(KeyPurposeId.id_kp_emailProtection);
		gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(eku));
		return gen.generate(key, "BC");
	}
}

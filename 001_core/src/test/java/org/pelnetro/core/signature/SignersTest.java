/*
 * Signs files with CMSSigner and XMLSigner using an RSA key made by CertificateManager. CMS output
 * is verified with BouncyCastle, and XML DSig output is validated with javax.xml.crypto.dsig.
 * keys() builds an empty PKCS#12 file, opens it as a FileKeystore, and creates a "signer"
 * certificate and an encryption-only "enc" certificate. Their key, chain and certificate sit in
 * static fields shared by every test. Each tampering check changes signed bytes and expects
 * verification to fail. Output file names, parameter defaults taken from settings, and refused
 * certificate and algorithm pairs are checked too.
 */
package org.pelnetro.core.signature;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.TestSettings;
import org.pelnetro.core.TestUI;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.NewCertParams;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * CMS and XML DSig signatures made with a key of CertificateManager, checked with BouncyCastle
 * and javax.xml.crypto.dsig.
 */
public class SignersTest {

	/**
	 * Shared by every test through PelneTroManager. parametersFromPreferencesAndSupportedPairs
	 * changes its CMS fields, and these changes are not reset.
	 */
	private static TestSettings settings = new TestSettings();
	private static File dir;
	private static PrivateKey key;
	private static X509Certificate[] chain;
	private static X509Certificate encOnly;

	@BeforeClass
	public static void keys() throws Exception {
		EPCryptoProviderManager.initCryptoProviders();
		PelneTroManager.getInstance().setSettings(settings);
		TestUI ui = new TestUI();
		PelneTroManager.getInstance().setUI(ui);
		dir = Files.createTempDirectory("signers").toFile();
		File ksFile = new File(dir, "user.p12");
		// An empty keystore is stored with ui.secret so that FileKeystore has an existing file it
		// can open with that passphrase.
		KeyStore empty = KeyStore.getInstance("PKCS12", "BC");
		empty.load(null, null);
		FileOutputStream fos = new FileOutputStream(ksFile);
		empty.store(fos, ui.secret.toCharArray());
		fos.close();
		FileKeystore ks = new FileKeystore("PKCS12", ksFile.getPath());
		assertTrue(ks.loadKeyStore(ui.secret) && ks.loadKeyStore()); // the second call marks it loaded
		assertTrue(CertificateManager.createCertificate(ui.newCertParams("signer", "CN=signer,O=PelneTro"), ks));
		key = (PrivateKey) ks.getKeystore().getKey("signer", ui.secret.toCharArray());
		Certificate[] c = ks.getKeystore().getCertificateChain("signer");
		// Copies the Certificate[] from the keystore into the X509Certificate[] that the signers
		// take.
		chain = Arrays.copyOf(c, c.length, X509Certificate[].class);
		NewCertParams enc = ui.newCertParams("enc", "CN=enc");
		enc.setKeyusage(0x20); // keyEncipherment only
		assertTrue(CertificateManager.createCertificate(enc, ks));
		encOnly = (X509Certificate) ks.getKeystore().getCertificate("enc");
	}

	private static File write(String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	private static void change(File f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// Failing when the text is missing keeps a tamper that changes nothing from making the
		// following negative check meaningless.
		assertTrue(s.contains(from));
		Files.write(f.toPath(), s.replace(from, to).getBytes("UTF-8"));
	}

	private static boolean cmsVerifies(File p7, byte[] detachedData) {
		try {
			byte[] enc = Files.readAllBytes(p7.toPath());
			// With no detached data, the content is read from inside the signature. Otherwise the
			// separate data is paired with the encoded signature.
			CMSSignedData sd = detachedData == null ? new CMSSignedData(enc) : new CMSSignedData(
					new CMSProcessableByteArray(detachedData), enc);
			// Exactly one embedded certificate is expected: the single certificate of the chain.
			assertEquals(1, sd.getCertificates().getMatches(null).size());
			SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
			return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(chain[0]));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void cmsDetachedAndAttachedSignaturesVerify() throws Exception {
		byte[] data = "some data to sign, 1234567890".getBytes("UTF-8");
		CMSSignatureParameters p = new CMSSignatureParameters();
		p.setSignatureDigestAlgWithID(4); // SHA512
		File f = write("doc.txt", "some data to sign, 1234567890");

		p.setDetached(true);
		File p7s = new CMSSigner().sign(f, p, key, chain);
		// A detached signature is written as the file name plus ".p7s", and an attached one,
		// below, as ".p7m".
		assertEquals("doc.txt.p7s", p7s.getName());
		assertTrue(cmsVerifies(p7s, data));
		// The signer's digest OID must be row 4 of CMSHashAlgFamilies, the index set above.
		assertEquals(CMSSignatureParameters.CMSHashAlgFamilies[4][1], ((SignerInformation) new CMSSignedData(
				new CMSProcessableByteArray(data), Files.readAllBytes(p7s.toPath())).getSignerInfos().getSigners()
				.iterator().next()).getDigestAlgOID());
		// Flipping one bit of one data byte must break the detached signature.
		data[3] ^= 1;
		assertFalse(cmsVerifies(p7s, data));

		p.setDetached(false);
		File p7m = new CMSSigner().sign(f, p, key, chain);
		assertEquals("doc.txt.p7m", p7m.getName());
		assertTrue(cmsVerifies(p7m, null));
		assertEquals("some data to sign, 1234567890", new String((byte[]) new CMSSignedData(Files.readAllBytes(p7m
				.toPath())).getSignedContent().getContent(), "UTF-8"));
		byte[] enc = Files.readAllBytes(p7m.toPath());
		// Decoding as ISO-8859-1 makes a character index equal to a byte index, so this flips a
		// bit of the first digit inside the embedded content.
		enc[new String(enc, "ISO-8859-1").indexOf("1234567890")] ^= 1;
		Files.write(p7m.toPath(), enc);
		assertFalse(cmsVerifies(p7m, null));
		// With doc.txt.p7m already present, the next attached signature gets "_1" before ".p7m".
		assertEquals("doc.txt_1.p7m", new CMSSigner().sign(f, p, key, chain).getName());
	}

	@Test
	public void parametersFromPreferencesAndSupportedPairs() {
		settings.cmsHashAlgorithm = CMSSignatureParameters.CMSHashAlgFamilies[0][1];
		settings.cmsDetached = false;
		CMSSignatureParameters p = new CMSSignatureParameters();
		// The constructor takes its defaults from the settings: hash row 0 and attached mode.
		assertEquals(0, p.getSignatureDigestAlgOIDAsInt());
		assertFalse(p.isDetached());
		settings.cmsHashAlgorithm = "1.2.3";
		settings.cmsDetached = true;
		p.setCMSSignatureParamsFromPreferences();
		// The unknown OID "1.2.3" falls back to the SHA256 entry, while the detached flag follows
		// the settings.
		assertEquals("SHA256", CMSSignatureParameters.HASH_ITEMS[p.getSignatureDigestAlgOIDAsInt()]);
		assertTrue(p.isDetached());

		CMSSigner cms = new CMSSigner();
		assertFalse(cms.isNotSupported(p, chain[0]));
		// The encryption-only certificate and a null certificate are both refused for CMS signing.
		assertTrue(cms.isNotSupported(p, encOnly));
		assertTrue(cms.isNotSupported(p, null));
		XMLSignatureParameters xp = new XMLSignatureParameters();
		assertFalse(new XMLSigner().isNotSupported(xp, chain[0]));
		xp.setSignatureAlg(XMLSignatureParameters.XMLSigAlgFamilies[4][1]); // DSA with an RSA key
		assertTrue(new XMLSigner().isNotSupported(xp, chain[0]));
		// XMLSigner refuses CMS signature parameters even with a usable certificate.
		assertTrue(new XMLSigner().isNotSupported(p, chain[0]));
	}

	private static boolean xmlValidates(File signed) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(signed);
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// Exactly one Signature element is expected in each signed file.
		assertEquals(1, nl.getLength());
		DOMValidateContext ctx = new DOMValidateContext(chain[0].getPublicKey(), nl.item(0));
		// The base URI is the folder of the signed files, for a reference in the signature that is
		// relative.
		ctx.setBaseURI(dir.toURI().toString());
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // lets the detached file: URI resolve
		// Checks both the signature value and every reference digest against the signer's public
		// key.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}

	@Test
	public void xmlEnvelopedEnvelopingAndDetachedSignaturesValidate() throws Exception {
		for (int format = 0; format < 3; format++) {
			XMLSignatureParameters p = new XMLSignatureParameters();
			p.setFormat(format);
			// Format 1 uses transform row 2, and the other formats row 0. The canonicalization row
			// equals the format index, and the digest is row 3.
			p.setTransform(XMLSignatureParameters.XMLTransformFamilies[format == 1 ? 2 : 0][1]);
			p.setCanonical(XMLSignatureParameters.XMLCanonicalFamilies[format][1]);
			p.setDigestAlg(XMLSignatureParameters.XMLHashAlgFamilies[3][1]);
			File f = write("doc" + format + ".xml", "<doc><a>hello</a></doc>");
			File signed = new XMLSigner().sign(f, p, key, chain);
			// The output name is the source base name plus "_signed.xml".
			assertEquals("doc" + format + "_signed.xml", signed.getName());
			assertTrue("format " + format, xmlValidates(signed));
			// Format 1 changes the source file, not the signed one, and validation still fails, so
			// that signature depends on the separate document.
			change(format == 1 ? f : signed, "hello", "hellO");
			assertFalse("format " + format, xmlValidates(signed));
		}
	}

	@Test
	public void xmlOverwriteAndDTDValidation() throws Exception {
		XMLSignatureParameters p = new XMLSignatureParameters();
		p.setOverwritesignedfile(true);
		File f = write("over.xml", "<!DOCTYPE doc [<!ELEMENT doc (#PCDATA)>]><doc>text</doc>");
		p.setDTDValidation(true);
		// With overwrite on, the signature goes into the source file itself, which is returned.
		assertEquals(f, new XMLSigner().sign(f, p, key, chain));
		assertTrue(xmlValidates(f));

		// The DTD allows only text in doc, so the child element a makes this document invalid.
		// Signing must throw while DTD validation is on and succeed once it is off.
		File invalid = write("invalid.xml", "<!DOCTYPE doc [<!ELEMENT doc (#PCDATA)>]><doc><a/></doc>");
		try {
			new XMLSigner().sign(invalid, p, key, chain);
			fail("invalid document signed");
		} catch (Exception e) {
			// expected
		}
		p.setDTDValidation(false);
		assertTrue(xmlValidates(new XMLSigner().sign(invalid, p, key, chain)));
	}
}

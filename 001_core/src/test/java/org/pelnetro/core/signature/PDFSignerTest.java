/*
 * Signs PDFs with PDFSigner using alice's and bob's keys from a PKCS#12 user keystore, then checks
 * each result with the com.lowagie PDF library's AcroFields and PdfPKCS7. The tests cover a
 * default signature and its tampering, format, certification level, visible field, appended and
 * replaced signatures, refused certificates, and a text file converted to PDF by OODaemonManager
 * before signing. tearDown stops the office daemon that the conversion starts.
 */
package org.pelnetro.core.signature;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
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
import org.pelnetro.core.tools.OODaemonManager;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

public class PDFSignerTest {

	static File home;
	static TestUI ui = new TestUI();
	static IUserKeystore ks;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("pdfsigner").toFile();
		EPCryptoProviderManager.initCryptoProviders();
		TestSettings s = new TestSettings();
		s.fileKeystorePath = new File(home, "user.p12").getPath();
		s.signatureAlias = "alice";
		PelneTroManager.getInstance().setSettings(s);
		PelneTroManager.getInstance().setUI(ui);
		ui.newCertAlias = "alice";
		EPKeystoreManager.getInstance().initUserKeystore();
		ks = EPKeystoreManager.getInstance().getUserkeystore();
		assertTrue(ks.initialize());
		assertTrue(CertificateManager.createCertificate(ui.newCertParams("bob", "CN=bob"), ks));
	}

	@AfterClass
	public static void tearDown() {
		// The daemon is started by the conversion test. Stopping it here, and asserting it is
		// down, keeps the office process from outliving the test run.
		OODaemonManager.getInstance().stopDaemon();
		assertFalse(OODaemonManager.getInstance().isOpenOfficeRunning());
	}

	static File sign(File pdf, String alias, PDFSignatureParameters params) throws Exception {
		PDFSigner signer = new PDFSigner();
		X509Certificate cert = (X509Certificate) ks.getKeystore().getCertificate(alias);
		assertFalse(signer.isNotSupported(params, cert));
		// isNotSupported is asserted first, so each signing also checks that the certificate is
		// accepted. The signer gets the key read with ui.secret and a chain of that one
		// certificate.
		return signer.sign(pdf, params, (PrivateKey) ks.getKeystore().getKey(alias, ui.secret.toCharArray()),
				new X509Certificate[] { cert });
	}

	/** @return the signer names, each signature verified */
	static String verify(File pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf.getPath()).getAcroFields();
		// A TreeSet sorts and merges the common names. For example, a file signed by alice and
		// then bob gives "alice,bob" whatever order the signature names come in.
		TreeSet<String> signers = new TreeSet<String>();
		for (Object name : fields.getSignatureNames()) {
			PdfPKCS7 pk = fields.verifySignature((String) name);
			assertTrue(pk.verify());
			signers.add(PdfPKCS7.getSubjectFields(pk.getSigningCertificate()).getField("CN"));
		}
		return String.join(",", signers);
	}

	static File pdf(String name) throws Exception {
		File f = new File(home, name);
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(f));
		doc.open();
		doc.add(new Paragraph("Contract"));
		// Closing the Document writes the PDF to the file.
		doc.close();
		return f;
	}

	@Test
	public void signedPdfVerifies() throws Exception {
		File signed = sign(pdf("contract.pdf"), "alice", new PDFSignatureParameters());
		// The default output name is the source base name plus "_signed.pdf".
		assertEquals(new File(home, "contract_signed.pdf"), signed);
		assertEquals("alice", verify(signed));
		AcroFields fields = new PdfReader(signed.getPath()).getAcroFields();
		assertTrue(fields.signatureCoversWholeDocument((String) fields.getSignatureNames().get(0)));
		// one changed byte of the signed range (the producer's version): the signature fails
		String text = new String(Files.readAllBytes(signed.toPath()), "ISO-8859-1");
		// ISO-8859-1 maps each byte to one character and back unchanged, so the binary PDF
		// survives the string round trip. The replacement has the same length, so offsets stay
		// valid and only bytes inside the signed range differ.
		Files.write(signed.toPath(), text.replaceFirst("2\\.1\\.7", "2.1.8").getBytes("ISO-8859-1"));
		fields = new PdfReader(signed.getPath()).getAcroFields();
		assertFalse(fields.verifySignature((String) fields.getSignatureNames().get(0)).verify());
	}

	@Test
	public void formatCertificationAppendAndVisibility() throws Exception {
		PDFSignatureParameters params = new PDFSignatureParameters();
		params.setFormat(PDFSignatureParameters.FORMAT_PKCS7_SHA1);
		params.setDocCert(2);
		params.setVisibleSignature(true);
		File first = sign(pdf("deal.pdf"), "alice", params);
		PdfReader reader = new PdfReader(first.getPath());
		// Certification level 2 is read back from the value given to setDocCert.
		assertEquals(2, reader.getCertificationLevel());
		String name = (String) reader.getAcroFields().getSignatureNames().get(0);
		// A PDF name prints with a leading "/", which substring(1) removes before comparing with
		// the subfilter.
		assertEquals("adbe.pkcs7.sha1", reader.getAcroFields().getSignatureDictionary(name).getAsName(
				com.lowagie.text.pdf.PdfName.SUBFILTER).toString().substring(1));
		float[] pos = reader.getAcroFields().getFieldPositions(name);
		// getFieldPositions gives page, then lower-left x and y, then upper-right x and y. The
		// difference of the two y values is the height of the visible signature field, 200 points.
		assertEquals(200f, pos[3] - pos[1], 0.1f);

		params = new PDFSignatureParameters();
		params.setFormat(PDFSignatureParameters.FORMAT_X509_RSA_SHA1);
		File second = sign(first, "bob", params);
		// bob's signature is appended to the file alice signed, and both must still verify.
		assertEquals("alice,bob", verify(second));
		params.setMultipleSignature(false);
		// With multiple signatures turned off, signing again replaces the earlier signatures,
		// leaving only bob's.
		assertEquals("bob", verify(sign(second, "bob", params)));
	}

	@Test
	public void unusableCertificatesAreNotSupported() throws Exception {
		NewCertParams ec = ui.newCertParams("ec", "CN=ec");
		ec.setKeypairAlg("EC");
		ec.setCertSigAlg("SHA256withECDSA");
		NewCertParams encOnly = ui.newCertParams("enc", "CN=enc");
		encOnly.setKeyusage(0x20);
		assertTrue(CertificateManager.createCertificate(ec, ks) && CertificateManager.createCertificate(encOnly, ks));
		// Both the EC certificate and the one made with key usage 0x20 must be refused.
		for (String alias : new String[] { "ec", "enc" })
			assertTrue(new PDFSigner().isNotSupported(new PDFSignatureParameters(), (X509Certificate) ks.getKeystore().getCertificate(alias)));
	}

	@Test
	public void convertedTextDocumentSigns() throws Exception {
		File txt = new File(home, "letter.txt");
		Files.write(txt.toPath(), List.of("Dear Bob,", "the contract is signed."));
		OODaemonManager office = OODaemonManager.getInstance();
		// another program (another user's office) holds the port a fixed one would take
		ServerSocket other = new ServerSocket(2002);
		File converted;
		try {
			converted = office.convertToPDF(txt);
		} finally {
			other.close();
		}
		assertTrue(office.isOpenOfficeRunning());
		// The PDF is written next to the text file with a ".pdf" extension.
		assertEquals(new File(home, "letter.pdf"), converted);
		assertEquals(1, new PdfReader(converted.getPath()).getNumberOfPages());
		assertEquals("alice", verify(sign(converted, "alice", new PDFSignatureParameters())));
		// a PDF already there is not overwritten
		assertEquals(new File(home, "letter_1.pdf"), office.convertToPDF(txt));
	}
}

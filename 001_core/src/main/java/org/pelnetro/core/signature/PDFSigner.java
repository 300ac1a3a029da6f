package org.pelnetro.core.signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.pelnetro.core.crypto.EPCryptoProviderManager;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

/**
 * PDF signature: x.pdf is signed to x_signed.pdf. The format, the certification level, appending
 * to the existing signatures and the visible signature come from PDFSignatureParameters. iText
 * lays out the signature field; the signature itself is made with BouncyCastle (iText 2.1.7's own
 * PKCS#7 encoder does not run on BouncyCastle 1.46), the key used with its own provider.
 */
public class PDFSigner extends GenericSigner {

	private static Logger log = Logger.getLogger(PDFSigner.class);

	/** Index = PDFSignatureParameters.FORMAT_ITEMS */
	private static final PdfName[] SUBFILTERS = { PdfName.ADBE_PKCS7_DETACHED, PdfName.ADBE_PKCS7_SHA1,
			PdfName.ADBE_X509_RSA_SHA1 };

	/**
	 * True for other parameters, a certificate that can't sign, a key that is neither RSA nor DSA
	 * (iText verifies no other) or a DSA key for the X.509 RSA format.
	 */
	public boolean isNotSupported(DefaultSignatureParameters params, X509Certificate certificate) {
		if (!(params instanceof PDFSignatureParameters) || isNotSigningCertificate(certificate)) {
			log.warn("PDF signature needs PDF parameters and a signing certificate");
			return true;
		}
		String alg = certificate.getPublicKey().getAlgorithm();
		int format = ((PDFSignatureParameters) params).getFormatasInt();
		// DSA is accepted only for the two PKCS#7 formats; adbe.x509.rsa_sha1 needs RSA.
		if (!("RSA".equals(alg) || ("DSA".equals(alg) && format != PDFSignatureParameters.FORMAT_X509_RSA_SHA1))) {
			log.warn("PDF signature can't be made with a " + alg + " key in this format");
			return true;
		}
		return false;
	}

	public File sign(File file, DefaultSignatureParameters params, PrivateKey key, X509Certificate[] chain)
			throws Exception {
		PDFSignatureParameters pdfParams = (PDFSignatureParameters) params;
		int format = pdfParams.getFormatasInt();
		String name = file.getName();
		// The match ignores case. For example, "a.PDF" gives "a_signed.pdf", and "a.txt" gives
		// "a.txt_signed.pdf".
		if (name.toLowerCase().endsWith(".pdf")) {
			name = name.substring(0, name.length() - 4);
		}
		// Unlike the CMS formats, an existing file of this name is overwritten.
		File out = new File(file.getAbsoluteFile().getParentFile(), name + "_signed.pdf");

		PdfReader reader = new PdfReader(file.getPath());
		// Read before stamping, so the count and the removal see the signatures of the original
		// file.
		ArrayList<?> signatures = reader.getAcroFields().getSignatureNames();
		boolean append = pdfParams.isMultipleSignature();
		FileOutputStream os = new FileOutputStream(out);
		try {
			// '\0' keeps the PDF version. With append, the signature goes into an incremental
			// revision that leaves earlier signed bytes untouched; without it, the file is
			// rewritten.
			PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, append);
			if (!append) {
				// a single signature: the existing ones are removed
				for (Object signature : signatures) {
					// A rewritten file would break the earlier signatures, so their fields are
					// dropped.
					stamper.getAcroFields().removeField((String) signature);
				}
			}
			PdfSignatureAppearance sap = stamper.getSignatureAppearance();
			// Only the chain is given to iText. The signature is made in signature() and placed
			// with close().
			sap.setCrypto(null, chain, null, null);
			sap.setCertificationLevel(pdfParams.getDocCert());
			if (pdfParams.isVisibleSignature()) {
				// bottom left of the first page, above the signatures already there
				float y = 36 + 60 * (append ? signatures.size() : 0);
				// Each field is 50 points high and sits 60 above the previous one. For example,
				// with two signatures y is 156 and the field spans 156 to 206.
				sap.setVisibleSignature(new Rectangle(36, y, 236, y + 50), 1, null);
			}
			PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, SUBFILTERS[format]);
			dic.setDate(new PdfDate(sap.getSignDate()));
			dic.setName(PdfPKCS7.getSubjectFields(chain[0]).getField("CN"));
			if (format == PDFSignatureParameters.FORMAT_X509_RSA_SHA1) {
				dic.setCert(chain[0].getEncoded());
			}
			sap.setCryptoDictionary(dic);
			// The CMS embeds the chain, so space is reserved for every certificate plus 4096
			// bytes. For example, one certificate of 1200 bytes gives 5296.
			int size = 4096;
			for (X509Certificate cert : chain) {
				size += cert.getEncoded().length;
			}
			HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
			// Hex writes each byte as two characters, plus 2 for the angle brackets. For example,
			// 5296 gives 10594.
			exclusions.put(PdfName.CONTENTS, Integer.valueOf(size * 2 + 2));
			// Fixes the byte ranges and leaves a hole for /Contents, so the signed bytes can be
			// read before the signature exists.
			sap.preClose(exclusions);

			InputStream range = sap.getRangeStream();
			// Every byte of the output except the /Contents hole; these are the bytes that get
			// signed.
			byte[] data = range.readAllBytes();
			range.close();
			PdfDictionary contents = new PdfDictionary();
			// Padded with zeros to exactly the reserved size so the hex string fills the hole.
			contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(signature(data, format, key, chain), size))
					.setHexWriting(true));
			sap.close(contents);
		} finally {
			// Closed even when signing throws.
			os.close();
		}
		log.info(file + " signed (" + SUBFILTERS[format] + ") to " + out);
		return out;
	}

	/**
	 * The /Contents of the format: a CMS signature of the signed bytes (detached, SHA-256) or of
	 * their SHA-1 digest (encapsulated), or a PKCS#1 SHA-1 signature in an OCTET STRING.
	 */
	private static byte[] signature(byte[] data, int format, PrivateKey key, X509Certificate[] chain)
			throws Exception {
		// The key's own provider, so a token key signs on the token.
		Provider provider = getSignatureProvider(key);
		String keyAlg = chain[0].getPublicKey().getAlgorithm();
		if (format == PDFSignatureParameters.FORMAT_X509_RSA_SHA1) {
			// Only an RSA key reaches this format, because isNotSupported rejects DSA here.
			Signature sig = Signature.getInstance("SHA1withRSA", provider);
			sig.initSign(key);
			sig.update(data);
			// For adbe.x509.rsa_sha1, /Contents is the PKCS#1 signature wrapped in a DER OCTET
			// STRING.
			return new DEROctetString(sig.sign()).getEncoded();
		}
		boolean sha1 = format == PDFSignatureParameters.FORMAT_PKCS7_SHA1;
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The algorithm is, for example, SHA256withRSA or SHA1withDSA. Digests use the default
		// provider.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
				.setProvider(EPCryptoProviderManager.getDefaultProviderName()).build()).build(
				new JcaContentSignerBuilder((sha1 ? "SHA1with" : "SHA256with") + keyAlg).setProvider(provider)
						.build(key), chain[0]));
		gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		// adbe.pkcs7.sha1 signs and encapsulates the 20-byte SHA-1 digest of the data. The
		// detached format signs the data itself and leaves it out.
		byte[] content = sha1 ? MessageDigest.getInstance("SHA-1").digest(data) : data;
		return gen.generate(new CMSProcessableByteArray(content), sha1).getEncoded();
	}
}

package org.pelnetro.core.crypto.cert;

import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Static tools for X.509 certificates
 */
public class X509Util {

	private static Logger log = Logger.getLogger(X509Util.class);

	/**
	 * @return the X.509 certificates of the chain, null where an entry is not X.509
	 */
	public static X509Certificate[] convertCertChaintoX509(Certificate[] chain) {
		// A null chain gives an empty array, never null.
		if (chain == null) {
			return new X509Certificate[0];
		}
		// The result keeps the length and positions of the input; callers must check for null
		// entries.
		X509Certificate[] x509chain = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			if (chain[i] instanceof X509Certificate) {
				x509chain[i] = (X509Certificate) chain[i];
			}
		}
		return x509chain;
	}

	/**
	 * Writes the certificate PEM encoded (readable by any CertificateFactory)
	 */
	public static boolean saveX509toFile(String file, X509Certificate cert) {
		// Overwrites the file; try-with-resources flushes and closes it even when writing throws.
		try (PEMWriter pw = new PEMWriter(new FileWriter(file))) {
			pw.writeObject(cert);
			return true;
		} catch (IOException e) {
			log.error("Writing certificate to " + file + " failed", e);
			return false;
		}
	}

	/**
	 * @return the URIs of the CRL distribution points (empty when the certificate has none)
	 */
	public static String[] getCrlDistributionPoint(X509Certificate cert) throws CertificateParsingException {
		ArrayList<String> urls = new ArrayList<String>();
		try {
			// getExtensionValue returns the DER OCTET STRING wrapper, which fromExtensionValue
			// removes.
			byte[] ext = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
			if (ext != null) {
				CRLDistPoint cdp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext));
				for (DistributionPoint dp : cdp.getDistributionPoints()) {
					DistributionPointName dpn = dp.getDistributionPoint();
					// Points without a name, or named relative to the issuer, are skipped.
					if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
						continue;
					}
					for (GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames()) {
						// Only URI names are kept; directory and other names are ignored.
						if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
							urls.add(DERIA5String.getInstance(gn.getName()).getString());
						}
					}
				}
			}
		} catch (Exception e) {
			// Any decoding error is reported as a CertificateParsingException carrying its text.
			throw new CertificateParsingException(e.toString());
		}
		return urls.toArray(new String[0]);
	}

	/**
	 * @return the decoded value of the extension, null if the certificate does not have it
	 */
	public static DERObject getExtensionValue(X509Certificate cert, String oid) throws IOException {
		byte[] ext = cert.getExtensionValue(oid);
		if (ext == null) {
			return null;
		}
		return X509ExtensionUtil.fromExtensionValue(ext);
	}
}

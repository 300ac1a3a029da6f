/*
 * Turns an X.509 certificate into display strings: subject alternative names, CRL distribution
 * points, short subject and issuer names, validity dates, key algorithm and size, key usages and
 * extended key usages. The two instance methods read the certificate given to the constructor,
 * while the static ones take the certificate or key as an argument. Parsing failures are logged
 * and give an empty string, a partial list or the whole name rather than an exception. The
 * distribution point URIs come from X509Util.getCrlDistributionPoint.
 */
package org.pelnetro.core.crypto.cert;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Readable texts about an X.509 certificate
 */
public class CertificateInfo {

	private static Logger log = Logger.getLogger(CertificateInfo.class);

	/**
	 * Key usage bit names, in the order of X509Certificate.getKeyUsage
	 */
	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	/**
	 * Indexed by the GeneralName tag number (0 to 8), which getSubjectAlternativeNames gives as
	 * the first element of each name.
	 */
	private static final String[] GENERAL_NAMES = { "otherName", "email", "DNS", "x400Address", "directoryName",
			"ediPartyName", "URI", "IP", "registeredID" };

	/**
	 * Keyed by the OID strings that getExtendedKeyUsage returns; an OID missing here is shown as
	 * itself.
	 */
	private static final Map<String, String> EXTENDED_KEY_USAGES = new HashMap<String, String>();
	static {
		EXTENDED_KEY_USAGES.put("2.5.29.37.0", "Any extended key usage");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.1", "Server authentication");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.2", "Client authentication");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.3", "Code signing");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.4", "Email protection");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.5", "IPSec end system");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.6", "IPSec tunnel");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.7", "IPSec user");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.8", "Timestamping");
		EXTENDED_KEY_USAGES.put("1.3.6.1.5.5.7.3.9", "OCSP signer");
		EXTENDED_KEY_USAGES.put("1.3.6.1.4.1.311.20.2.2", "Smartcard Logon");
	}

	private X509Certificate cert;

	public CertificateInfo(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * @return the CRL distribution point URIs, one a line
	 */
	public String getCDPAsText() {
		try {
			// An empty array, when the certificate has no distribution point, joins to "".
			return String.join("\n", X509Util.getCrlDistributionPoint(cert));
		} catch (Exception e) {
			log.warn("Error while parsing CDP from certificate : " + cert.getSubjectDN());
			return "";
		}
	}

	/**
	 * @return the subject alternative names as "type: value" separated by ", " (an other name shows
	 *         its value)
	 */
	public String getSubjectAltName() {
		StringBuilder sb = new StringBuilder();
		try {
			// Each element is a list of the Integer tag and the value; for an other name the value
			// is its ASN.1 form rather than a string.
			Collection<?> names = X509ExtensionUtil.getSubjectAlternativeNames(cert);
			for (Object o : names) {
				List<?> name = (List<?>) o;
				int type = ((Integer) name.get(0)).intValue();
				Object value = name.get(1);
				// Tag 0 is an other name: its second element is the explicitly tagged value. A
				// string type is unwrapped, and any other object is appended through its toString.
				if (type == 0) {
					// OtherName ::= SEQUENCE { type-id OID, value [0] EXPLICIT ANY }
					Object v = ((ASN1TaggedObject) ASN1Sequence.getInstance(value).getObjectAt(1)).getObject();
					// A UPN that CertificateManager writes as a DERUTF8String therefore shows as
					// plain text.
					value = v instanceof DERString ? ((DERString) v).getString() : v;
				}
				// The separator is added only once something is already in the builder, so an
				// e-mail and a DNS name give "email: a@b, DNS: host".
				sb.append(sb.length() > 0 ? ", " : "").append(GENERAL_NAMES[type]).append(": ").append(value);
			}
		} catch (Exception e) {
			// Names appended before the failure stay in the result.
			log.warn("Error while parsing subject alternative names from certificate : " + cert.getSubjectDN());
		}
		return sb.toString();
	}

	/**
	 * @return the common name of the subject, or the whole name when it has none
	 */
	public static String getSubjectAsShortText(X509Certificate cert) {
		return getShortName(cert.getSubjectX500Principal());
	}

	public static String getIssuerAsShortText(X509Certificate cert) {
		return getShortName(cert.getIssuerX500Principal());
	}

	/**
	 * Takes the first CN in the order LdapName.getRdns gives, which runs from the last RDN of the
	 * RFC 2253 string to the first.
	 */
	private static String getShortName(X500Principal principal) {
		String dn = principal.getName();
		try {
			for (Rdn rdn : new LdapName(dn).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		} catch (Exception e) {
			log.debug("Unparsable name " + dn);
		}
		// Reached when the name has no CN or cannot be parsed.
		return dn;
	}

	public static String getNotBeforeAsText(X509Certificate cert) {
		// Short date in the default locale, with no time of day.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(cert.getNotBefore());
	}

	public static String getNotAfterAsText(X509Certificate cert) {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(cert.getNotAfter());
	}

	public static String getNotBeforeAsFullText(X509Certificate cert) {
		return getFullText(cert.getNotBefore());
	}

	public static String getNotAfterAsFullText(X509Certificate cert) {
		return getFullText(cert.getNotAfter());
	}

	private static String getFullText(Date date) {
		// Full date and long time, time zone included, in the default locale.
		return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG).format(date);
	}

	/**
	 * @return the algorithm and size of the key, e.g. "RSA 2048 bits"
	 */
	public static String getPublicKeyInfo(PublicKey key) {
		// A size of 0 means none could be found, and only the algorithm is returned, as "DSA" for
		// a DSA key without parameters.
		int size = 0;
		if (key instanceof RSAPublicKey) {
			size = ((RSAPublicKey) key).getModulus().bitLength();
		} else if (key instanceof DSAPublicKey && ((DSAPublicKey) key).getParams() != null) {
			size = ((DSAPublicKey) key).getParams().getP().bitLength();
		} else if (key instanceof ECPublicKey && ((ECPublicKey) key).getParams() != null) {
			// The field size of the curve, so a prime256v1 key gives "EC 256 bits".
			size = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
		}
		return size == 0 ? key.getAlgorithm() : key.getAlgorithm() + " " + size + " bits";
	}

	/**
	 * @return the names of the key usage bits set (digitalSignature, nonRepudiation, ...)
	 *         separated by ", ", "" without the extension
	 */
	public static String getKeyUsageAsText(X509Certificate cert) {
		StringBuilder sb = new StringBuilder();
		boolean[] ku = cert.getKeyUsage();
		// Stops at the shorter of the bit array and the name table. A null array, when the
		// extension is absent, gives "".
		for (int i = 0; ku != null && i < ku.length && i < KEY_USAGES.length; i++) {
			if (ku[i]) {
				sb.append(sb.length() > 0 ? ", " : "").append(KEY_USAGES[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the extended key usages (Server authentication, Client authentication, ..., the OID
	 *         when unknown) separated by ", ", "" without the extension
	 */
	public static String getExtendedKeyUsageAsText(X509Certificate cert) {
		StringBuilder sb = new StringBuilder();
		try {
			List<String> ekus = cert.getExtendedKeyUsage();
			for (int i = 0; ekus != null && i < ekus.size(); i++) {
				// Known OIDs are replaced by their label, and unknown ones are appended unchanged,
				// in the order of the extension.
				String label = EXTENDED_KEY_USAGES.get(ekus.get(i));
				sb.append(sb.length() > 0 ? ", " : "").append(label == null ? ekus.get(i) : label);
			}
		} catch (Exception e) {
			// getExtendedKeyUsage throws when the extension cannot be parsed; the labels gathered
			// so far are kept.
			log.warn("Error while parsing extended key usage from certificate : " + cert.getSubjectDN());
		}
		return sb.toString();
	}
}

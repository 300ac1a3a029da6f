package org.pelnetro.core.signature;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;

/**
 * XML DSig settings. The tables are {label, value} rows in the order of the wizard's combos: the
 * format is kept as its index, the other settings as the value of their row.
 */
public class XMLSignatureParameters extends DefaultSignatureParameters {

	/**
	 * Detached (index 1) has no constant; XMLSigner signs every format other than these two as
	 * detached.
	 */
	public static final String[] XMLExtentions = { "*.xml", "*.*" };

	/** Index 0 enveloped (may overwrite the file), 1 detached (transform), 2 enveloping (object id) */
	public static final String[][] XMLSigFormatFamilies = { { "Enveloped", "enveloped" },
			{ "Detached", "detached" }, { "Enveloping", "enveloping" } };
	public static final int FORMAT_ENVELOPED = 0;
	public static final int FORMAT_ENVELOPING = 2;

	/** Transform added to the reference ("" none); enveloped also gets the enveloped-signature one */
	public static final String[][] XMLTransformFamilies = { { "None", "" },
			{ "Canonical XML 1.0", CanonicalizationMethod.INCLUSIVE },
			{ "Exclusive canonical XML", CanonicalizationMethod.EXCLUSIVE } };

	/**
	 * Row order is the combo order. Inserting a row moves the index that getCanonicalAsInt returns
	 * for every later value.
	 */
	public static final String[][] XMLCanonicalFamilies = {
			{ "Canonical XML 1.0", CanonicalizationMethod.INCLUSIVE },
			{ "Canonical XML 1.0 with comments", CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS },
			{ "Exclusive canonical XML", CanonicalizationMethod.EXCLUSIVE },
			{ "Exclusive canonical XML with comments", CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS } };

	/**
	 * Row 1, SHA-256, is the default digest. The defaults are picked by row index, so reordering
	 * rows changes them too.
	 */
	public static final String[][] XMLHashAlgFamilies = { { "SHA-1", DigestMethod.SHA1 },
			{ "SHA-256", DigestMethod.SHA256 }, { "SHA-384", DigestMethod.SHA384 },
			{ "SHA-512", DigestMethod.SHA512 } };

	/**
	 * XMLSigner.isNotSupported matches these URIs by substring ("rsa", "#dsa-", "ecdsa"), so a new
	 * row must keep its key type in the URI.
	 */
	public static final String[][] XMLSigAlgFamilies = { { "RSA with SHA-1", SignatureMethod.RSA_SHA1 },
			{ "RSA with SHA-256", SignatureMethod.RSA_SHA256 }, { "RSA with SHA-512", SignatureMethod.RSA_SHA512 },
			{ "DSA with SHA-1", SignatureMethod.DSA_SHA1 }, { "DSA with SHA-256", SignatureMethod.DSA_SHA256 },
			{ "ECDSA with SHA-256", SignatureMethod.ECDSA_SHA256 } };

	/**
	 * Index into XMLSigFormatFamilies, 0 to 2. XMLSigner uses it as an array index when logging.
	 */
	private int format;
	/**
	 * These are kept as URIs, not as row indexes; the AsInt getters look the row up each time.
	 */
	private String transform, canonical, digestAlg, signatureAlg, objectIds;
	private boolean insertCRLs, insertTimestamp, overwritesignedfile, dtdValidation;

	public XMLSignatureParameters() {
		// The XML settings are set after the inherited defaults.
		loadDefaultParameters();
		setXMLSignatureParamsFromPreferences();
	}

	/**
	 * There are no XML signature preferences: gives the defaults (enveloped into a new file, no
	 * transform, canonical XML 1.0, SHA-256, RSA with SHA-256, no DTD validation).
	 */
	public void setXMLSignatureParamsFromPreferences() {
		// Transform row 0 is "" (no transform); digest and signature row 1 are the SHA-256 rows.
		format = FORMAT_ENVELOPED;
		transform = XMLTransformFamilies[0][1];
		canonical = XMLCanonicalFamilies[0][1];
		digestAlg = XMLHashAlgFamilies[1][1];
		signatureAlg = XMLSigAlgFamilies[1][1];
		// Used as the ds:Object Id and, after "#", as the reference URI: "object" gives "#object".
		objectIds = "object";
		insertCRLs = insertTimestamp = overwritesignedfile = dtdValidation = false;
	}

	/**
	 * @return the row whose value is the given one, -1 when none
	 */
	private static int indexOf(String[][] families, String value) {
		// A null value, or a URI set directly that no row holds, gives -1, since equals(null) is
		// false.
		for (int i = 0; i < families.length; i++) {
			if (families[i][1].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	public int getFormatAsInt() {
		return format;
	}

	public void setFormat(int pFormat) {
		format = pFormat;
	}

	public String getTransform() {
		return transform;
	}

	public int getTransformAsInt() {
		return indexOf(XMLTransformFamilies, transform);
	}

	public void setTransform(String pTransform) {
		transform = pTransform;
	}

	public String getCanonical() {
		return canonical;
	}

	public int getCanonicalAsInt() {
		return indexOf(XMLCanonicalFamilies, canonical);
	}

	public void setCanonical(String pCanonical) {
		canonical = pCanonical;
	}

	public String getDigestAlg() {
		return digestAlg;
	}

	public int getDigestAlgAsInt() {
		return indexOf(XMLHashAlgFamilies, digestAlg);
	}

	public void setDigestAlg(String pDigestAlg) {
		digestAlg = pDigestAlg;
	}

	public String getSignatureAlg() {
		return signatureAlg;
	}

	public int getSignatureAlgAsInt() {
		return indexOf(XMLSigAlgFamilies, signatureAlg);
	}

	public void setSignatureAlg(String pSignatureAlg) {
		signatureAlg = pSignatureAlg;
	}

	/**
	 * @return the Id of the ds:Object holding the document of an enveloping signature
	 */
	public String getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(String pObjectIds) {
		objectIds = pObjectIds;
	}

	public boolean isOverwritesignedfile() {
		return overwritesignedfile;
	}

	public void setOverwritesignedfile(boolean pOverwrite) {
		overwritesignedfile = pOverwrite;
	}

	public boolean isDTDValidation() {
		return dtdValidation;
	}

	public void setDTDValidation(boolean pDTDValidation) {
		dtdValidation = pDTDValidation;
	}

	/** Kept for the wizard; CRLs are not inserted */
	public boolean isInsertCRLs() {
		return insertCRLs;
	}

	public void setInsertCRLs(boolean pInsertCRLs) {
		insertCRLs = pInsertCRLs;
	}

	/** Kept for the wizard; no timestamp is inserted */
	public boolean isInsertTimestamp() {
		return insertTimestamp;
	}

	public void setInsertTimestamp(boolean pInsertTimestamp) {
		insertTimestamp = pInsertTimestamp;
	}
}

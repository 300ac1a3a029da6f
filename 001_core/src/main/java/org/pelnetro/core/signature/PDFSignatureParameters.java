package org.pelnetro.core.signature;

/**
 * PDF signature settings. The format and the certification level are indexes into FORMAT_ITEMS and
 * DOCUMENT_CERTIFS_ITEMS, the combos of the PDF signing wizard.
 */
public class PDFSignatureParameters extends DefaultSignatureParameters {

	/** Index order: the PDF signature sub-filters */
	public static final String[] FORMAT_ITEMS = { "PKCS#7 detached (adbe.pkcs7.detached)",
			"PKCS#7 SHA-1 (adbe.pkcs7.sha1)", "X.509 RSA SHA-1 (adbe.x509.rsa_sha1)" };
	/**
	 * These values index FORMAT_ITEMS and PDFSigner.SUBFILTERS, so all three must keep the same
	 * order.
	 */
	private static final int FORMAT_PKCS7_DETACHED = 0;
	public static final int FORMAT_PKCS7_SHA1 = 1;
	public static final int FORMAT_X509_RSA_SHA1 = 2;

	/** Index = certification level (not certified, no changes, form filling, form filling and annotations) */
	public static final String[] DOCUMENT_CERTIFS_ITEMS = { "Not certified", "Certified, no changes allowed",
			"Certified, form filling allowed", "Certified, form filling and annotations allowed" };

	private int format;
	private int docCert;
	private boolean multipleSignature;
	private boolean visibleSignature;

	public PDFSignatureParameters() {
		loadDefaultParameters();
		setPDFSignatureParamsFromPreferences();
	}

	/**
	 * There are no PDF signature preferences: gives the defaults (PKCS#7 detached, not certified,
	 * appended to the existing signatures, invisible).
	 */
	private void setPDFSignatureParamsFromPreferences() {
		format = FORMAT_PKCS7_DETACHED;
		docCert = 0;
		// True adds the signature as a new revision after the existing ones.
		multipleSignature = true;
		visibleSignature = false;
	}

	public int getFormatasInt() {
		return format;
	}

	public void setFormat(int pFormat) {
		// Not range checked. The value must be an index of FORMAT_ITEMS, because PDFSigner indexes
		// SUBFILTERS with it.
		format = pFormat;
	}

	public int getDocCert() {
		return docCert;
	}

	public void setDocCert(int pDocCert) {
		// Passed to iText as the certification level, 0 to 3 as in DOCUMENT_CERTIFS_ITEMS.
		docCert = pDocCert;
	}

	public boolean isMultipleSignature() {
		return multipleSignature;
	}

	public void setMultipleSignature(boolean pMultiple) {
		multipleSignature = pMultiple;
	}

	public boolean isVisibleSignature() {
		return visibleSignature;
	}

	public void setVisibleSignature(boolean pVisible) {
		visibleSignature = pVisible;
	}
}

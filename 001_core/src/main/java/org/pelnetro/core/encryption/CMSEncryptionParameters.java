package org.pelnetro.core.encryption;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.pelnetro.core.PelneTroManager;

/**
 * CMS encryption settings: the content encryption algorithm (an OID) and the recipients.
 */
public class CMSEncryptionParameters extends DefaultEncryptionParameters {

	/**
	 * {label, algorithm OID} rows. The row index is the wizard's combo index
	 * (getEncryptionAlgAsInt / setEncryptionAlgWithID).
	 */
	public static final String[][] CMSEncryptionAlgFamilies = new String[][] {
			{ "AES 128 CBC", CMSEnvelopedGenerator.AES128_CBC },
			{ "AES 192 CBC", CMSEnvelopedGenerator.AES192_CBC },
			{ "AES 256 CBC", CMSEnvelopedGenerator.AES256_CBC },
			{ "Triple DES CBC", CMSEnvelopedGenerator.DES_EDE3_CBC },
			{ "CAST5 CBC", CMSEnvelopedGenerator.CAST5_CBC },
			{ "Camellia 256 CBC", CMSEnvelopedGenerator.CAMELLIA256_CBC } };

	/**
	 * Row 0 (AES 128 CBC) until the settings are read.
	 */
	private String encryptionAlg = CMSEncryptionAlgFamilies[0][1];
	/**
	 * Null means none chosen, and CMSCypher then encrypts to the job's certificate. The Vector is
	 * kept as given, not copied.
	 */
	private Vector<X509Certificate> recipientsCertificates = null;

	public CMSEncryptionParameters() {
		// The defaults load first so the settings can override them.
		loadDefaultParameters();
		setCMSEncryptionParamsFromPreferences();
	}

	/**
	 * The algorithm from the settings; the first row when it is unset or unknown.
	 */
	public void setCMSEncryptionParamsFromPreferences() {
		// Reset first so a missing or unknown setting gives row 0 and not the previous choice.
		encryptionAlg = CMSEncryptionAlgFamilies[0][1];
		String alg = PelneTroManager.getInstance().getSettings().getCMSEncryptionAlgorithm();
		for (int i = 0; i < CMSEncryptionAlgFamilies.length; i++) {
			if (CMSEncryptionAlgFamilies[i][1].equals(alg)) {
				encryptionAlg = alg;
			}
		}
	}

	/**
	 * @return the OID of the content encryption algorithm
	 */
	public String getEncryptionAlg() {
		return encryptionAlg;
	}

	public int getEncryptionAlgAsInt() {
		for (int i = 0; i < CMSEncryptionAlgFamilies.length; i++) {
			if (CMSEncryptionAlgFamilies[i][1].equals(encryptionAlg)) {
				return i;
			}
		}
		// Both setters only store OIDs from the table, so this fallback covers no stored value.
		return 0;
	}

	/**
	 * An index outside CMSEncryptionAlgFamilies (-1: no selection) keeps the current algorithm.
	 */
	public void setEncryptionAlgWithID(int id) {
		if (id >= 0 && id < CMSEncryptionAlgFamilies.length) {
			encryptionAlg = CMSEncryptionAlgFamilies[id][1];
		}
	}

	public Vector<X509Certificate> getRecipientsCertificates() {
		return recipientsCertificates;
	}

	public void setRecipientsCertificates(Vector<X509Certificate> pCertificates) {
		recipientsCertificates = pCertificates;
	}
}

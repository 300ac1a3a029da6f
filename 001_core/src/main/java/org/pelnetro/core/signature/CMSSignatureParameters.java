package org.pelnetro.core.signature;

import org.bouncycastle.cms.CMSSignedGenerator;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.interfaces.PelneTroSettings;

/**
 * CMS signature settings: the digest (a row of CMSHashAlgFamilies, whose index is the wizard's
 * HASH_ITEMS index) and detached (.p7s) or attached (.p7m).
 */
public class CMSSignatureParameters extends DefaultSignatureParameters {

	/** {label, digest OID} rows; the label is also the digest name of the signature algorithm */
	public static final String[][] CMSHashAlgFamilies = { { "SHA1", CMSSignedGenerator.DIGEST_SHA1 },
			{ "SHA224", CMSSignedGenerator.DIGEST_SHA224 }, { "SHA256", CMSSignedGenerator.DIGEST_SHA256 },
			{ "SHA384", CMSSignedGenerator.DIGEST_SHA384 }, { "SHA512", CMSSignedGenerator.DIGEST_SHA512 } };

	/**
	 * Must keep the order and length of CMSHashAlgFamilies, since one index selects from both.
	 */
	public static final String[] HASH_ITEMS = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

	/**
	 * Index 2 of CMSHashAlgFamilies, SHA256.
	 */
	private static final int DEFAULT_DIGEST = 2;

	private int digestAlg = DEFAULT_DIGEST;
	/**
	 * Overwritten from the settings in the constructor.
	 */
	private boolean detached = true;

	public CMSSignatureParameters() {
		loadDefaultParameters();
		setCMSSignatureParamsFromPreferences();
	}

	/**
	 * Digest and detached flag from the settings; an unknown digest OID gives SHA256.
	 */
	public void setCMSSignatureParamsFromPreferences() {
		PelneTroSettings settings = PelneTroManager.getInstance().getSettings();
		// Reset first so a missing or unknown OID gives SHA256 and not the previous digest.
		digestAlg = DEFAULT_DIGEST;
		for (int i = 0; i < CMSHashAlgFamilies.length; i++) {
			if (CMSHashAlgFamilies[i][1].equals(settings.getCMSHashAlgorithm())) {
				digestAlg = i;
			}
		}
		detached = settings.isCMSDetachedSignature();
	}

	public boolean isDetached() {
		return detached;
	}

	public void setDetached(boolean pDetached) {
		detached = pDetached;
	}

	/**
	 * @return the index of the digest in CMSHashAlgFamilies and HASH_ITEMS
	 */
	public int getSignatureDigestAlgOIDAsInt() {
		return digestAlg;
	}

	/**
	 * @param id
	 *            an index into HASH_ITEMS; out of range (e.g. -1, no selection) keeps the digest
	 */
	public void setSignatureDigestAlgWithID(int id) {
		if (id >= 0 && id < CMSHashAlgFamilies.length) {
			digestAlg = id;
		}
	}

	public String getSignatureDigestAlgName() {
		// digestAlg is always a valid index, because the setter rejects out-of-range values.
		return CMSHashAlgFamilies[digestAlg][0];
	}
}

package org.pelnetro.core.crypto.keystore;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * One alias of a keystore with its certificate chain (null for a secret key entry)
 */
public class KeystoreEntry {

	private String keystoreAlias;
	private X509Certificate[] certificateChain;

	public KeystoreEntry(String alias, X509Certificate[] chain) {
		keystoreAlias = alias;
		certificateChain = chain;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof KeystoreEntry)) {
			return false;
		}
		KeystoreEntry other = (KeystoreEntry) obj;
		// Arrays.equals compares the chains element by element, and two null chains are equal.
		return keystoreAlias.equals(other.keystoreAlias) && Arrays.equals(certificateChain, other.certificateChain);
	}

	@Override
	public int hashCode() {
		// Built from the alias only, which matches equals, since equal entries have equal aliases.
		return keystoreAlias.hashCode();
	}

	/**
	 * The alias, which the certificate tables show and sort by
	 */
	@Override
	public String toString() {
		return keystoreAlias;
	}
}

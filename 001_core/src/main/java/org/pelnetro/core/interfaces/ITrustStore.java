package org.pelnetro.core.interfaces;

import java.security.KeyStore;

/**
 * The store of trusted certificates
 */
public interface ITrustStore {

	/**
	 * Neither method declares a checked exception; the boolean is the only sign of the outcome.
	 */
	public boolean loadTrustStore();

	public boolean saveTrustStore();

	public KeyStore getKeystore();
}

package org.pelnetro.core.interfaces;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.pelnetro.core.crypto.keystore.KeystoreEntry;

/**
 * The user keystore: keys and certificates of the user. Private key and certificate calls work on
 * the default alias.
 */
public interface IUserKeystore {

	public boolean exists();

	/**
	 * Create the keystore and its first certificate, asking the user
	 */
	public boolean initialize();

	/**
	 * Open the keystore, asking the user for its secret when needed
	 */
	public boolean loadKeyStore();

	/**
	 * Open the keystore with the given secret (passphrase or PIN)
	 */
	public boolean loadKeyStore(String secret);

	/**
	 * Load the private key of the default alias, asking the user for its secret when needed
	 */
	public boolean loadPrivateKey();

	/**
	 * Load the private key of the default alias with the given secret
	 */
	public boolean loadPrivateKey(String secret);

	/**
	 * Load the certificate chain of the default alias (no private key)
	 */
	public boolean loadPublicInformation();

	public PrivateKey getPrivateKey();

	public X509Certificate getX509Certificate();

	public X509Certificate[] getX509CertificateChain();

	/**
	 * For HardwareKeyStore, TrackingThread reloads this KeyStore to probe whether the token is
	 * still there.
	 */
	public KeyStore getKeystore();

	/**
	 * The private key and certificate calls use this alias, so set it before loadPrivateKey or
	 * loadPublicInformation.
	 */
	public String getDefaultAlias();

	public void setDefaultAlias(String alias);

	public boolean containsAlias(String alias);

	public KeystoreEntry[] getAllEntries();

	public boolean saveKeyStore();
}

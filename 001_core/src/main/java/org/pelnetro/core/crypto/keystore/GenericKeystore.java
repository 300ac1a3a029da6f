package org.pelnetro.core.crypto.keystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.cert.X509Util;
import org.pelnetro.core.interfaces.IUserKeystore;

/**
 * Common part of the user keystores: the JCE KeyStore, its default alias and the private key and
 * certificate chain loaded for that alias
 */
public abstract class GenericKeystore implements IUserKeystore {

	private static Logger log = Logger.getLogger(GenericKeystore.class);

	protected KeyStore ks = null;
	/**
	 * Set to true by subclasses once ks is open.
	 */
	protected boolean loadedKeystore = false;

	private String defaultAlias = null;
	private PrivateKey privateKey = null;
	private X509Certificate[] certificateChain = null;

	public abstract boolean loadKeyStore();

	public abstract boolean loadPrivateKey();

	public abstract boolean exists();

	public abstract boolean initialize();

	/**
	 * @return the file (or the library) behind the keystore
	 */
	public abstract String getKeystoreFileName();

	/**
	 * @return the keystore secret (passphrase or PIN)
	 */
	public abstract char[] getKSPassword();

	public abstract void setKSPassword(String pwd);

	public boolean isKeystoreLoaded() {
		return loadedKeystore;
	}

	/**
	 * Keeps the default alias if the keystore holds it, else takes the signature alias of the
	 * settings, else the first private key entry, else the first alias.
	 * 
	 * @return false if the keystore is not open or has no alias
	 */
	protected boolean selectAlias() {
		if (ks == null) {
			return false;
		}
		try {
			// A default alias set earlier, for example by setDefaultAlias, is kept as long as the
			// keystore holds it.
			if (defaultAlias != null && ks.containsAlias(defaultAlias)) {
				return true;
			}
			String alias = PelneTroManager.getInstance().getSettings().getKeyStoreSignatureAlias();
			if (alias == null || !ks.containsAlias(alias)) {
				alias = null;
				// Follows the order of ks.aliases(): the first private key entry wins, else the
				// first alias of any kind.
				for (String a : Collections.list(ks.aliases())) {
					if (ks.entryInstanceOf(a, KeyStore.PrivateKeyEntry.class)) {
						alias = a;
						break;
					} else if (alias == null) {
						alias = a;
					}
				}
			}
			// Becomes null when the keystore has no alias.
			defaultAlias = alias;
			log.debug("Default alias : " + alias);
			return alias != null;
		} catch (KeyStoreException e) {
			log.error("Cannot select an alias : " + e.getLocalizedMessage(), e);
			return false;
		}
	}

	public String getDefaultAlias() {
		return defaultAlias;
	}

	public void setDefaultAlias(String alias) {
		defaultAlias = alias;
	}

	public boolean containsAlias(String alias) {
		try {
			return ks != null && alias != null && ks.containsAlias(alias);
		} catch (KeyStoreException e) {
			log.error(e.getLocalizedMessage(), e);
			return false;
		}
	}

	/**
	 * Load the private key of the default alias and its certificate chain
	 * 
	 * @param secret
	 *            the private key secret
	 */
	public boolean loadPrivateKey(String secret) {
		// selectAlias may change defaultAlias before the key is read.
		if (secret == null || !selectAlias()) {
			return false;
		}
		try {
			// A wrong secret throws and ends in the debug log with false; a secret key entry fails
			// the PrivateKey check.
			Key key = ks.getKey(defaultAlias, secret.toCharArray());
			if (!(key instanceof PrivateKey)) {
				log.warn("Alias " + defaultAlias + " holds no private key");
				return false;
			}
			privateKey = (PrivateKey) key;
			certificateChain = X509Util.convertCertChaintoX509(ks.getCertificateChain(defaultAlias));
			log.debug("Private key " + defaultAlias + " loaded");
			return true;
		} catch (Exception e) {
			log.debug("Private key " + defaultAlias + " not loaded : " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Load the certificate chain of the default alias, opening the keystore if needed
	 */
	public boolean loadPublicInformation() {
		// Opens the keystore only when it is not open yet, and selects the alias after that.
		if ((!isKeystoreLoaded() && !loadKeyStore()) || !selectAlias()) {
			return false;
		}
		certificateChain = getChain(defaultAlias);
		// True only when the first certificate is X.509.
		return certificateChain != null && certificateChain.length > 0 && certificateChain[0] != null;
	}

	/**
	 * @return the chain of a key entry, the certificate of a certificate entry, null for a secret key
	 */
	private X509Certificate[] getChain(String alias) {
		try {
			Certificate[] chain = ks.getCertificateChain(alias);
			// A certificate entry has no chain, so its single certificate is wrapped in one.
			if (chain == null && ks.getCertificate(alias) != null) {
				chain = new Certificate[] { ks.getCertificate(alias) };
			}
			return chain == null ? null : X509Util.convertCertChaintoX509(chain);
		} catch (KeyStoreException e) {
			log.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getX509Certificate() {
		return certificateChain == null || certificateChain.length == 0 ? null : certificateChain[0];
	}

	public X509Certificate[] getX509CertificateChain() {
		return certificateChain;
	}

	public KeyStore getKeystore() {
		return ks;
	}

	public KeystoreEntry[] getAllEntries() {
		List<KeystoreEntry> entries = new ArrayList<KeystoreEntry>();
		try {
			if (ks != null) {
				for (String alias : Collections.list(ks.aliases())) {
					// Secret key entries get a null chain.
					entries.add(new KeystoreEntry(alias, getChain(alias)));
				}
			}
		} catch (KeyStoreException e) {
			log.error(e.getLocalizedMessage(), e);
		}
		return entries.toArray(new KeystoreEntry[entries.size()]);
	}

	/**
	 * Let the user create a new key pair and certificate, then select the default alias
	 */
	protected boolean newcertificate() {
		if (!PelneTroManager.getInstance().getUI().askUserNewCertificate()) {
			log.info("New certificate cancelled");
			return false;
		}
		// A default alias set while the user created the certificate is kept if the keystore holds
		// it.
		return selectAlias();
	}
}

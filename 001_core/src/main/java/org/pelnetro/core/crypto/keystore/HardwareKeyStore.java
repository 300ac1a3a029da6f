package org.pelnetro.core.crypto.keystore;

import java.security.KeyStore;

import org.apache.log4j.Logger;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPCryptoProviderManager;

/**
 * PKCS#11 token (smartcard, USB token) seen through the PKCS#11 security provider
 */
public class HardwareKeyStore extends GenericKeystore {

	private static Logger log = Logger.getLogger(HardwareKeyStore.class);

	/**
	 * the PIN that opened the token
	 */
	private String pin = null;

	/**
	 * Loads the PKCS#11 provider from the settings (library and slot), in place of the one loaded
	 * before. The token is opened only by loadKeyStore.
	 */
	public HardwareKeyStore() {
		super();
		if (isPkcs11BridgeLoaded()) {
			EPCryptoProviderManager.removePKCS11Provider();
		}
		// On failure exists() is false, and loadKeyStore sends the user to the settings.
		if (!EPCryptoProviderManager.InitPKCS11Provider()) {
			log.error("PKCS#11 provider not loaded");
		}
	}

	public boolean isPkcs11BridgeLoaded() {
		return EPCryptoProviderManager.getPKCS11Provider() != null;
	}

	/**
	 * Set by the token tracking thread
	 */
	public void setKeystoreLoaded(boolean loaded) {
		loadedKeystore = loaded;
	}

	/**
	 * Open the token, with the PIN already typed or else asking the user for it. Without the
	 * PKCS#11 provider the user is sent to the keystore settings, and no PIN is asked.
	 */
	public boolean loadKeyStore() {
		if (isKeystoreLoaded()) {
			return true;
		}
		if (!isPkcs11BridgeLoaded()) {
			return initialize();
		}
		// The stored PIN is tried first, so the user is asked again only when it no longer opens
		// the token.
		if (pin == null || !loadKeyStore(pin)) {
			// the user interface checks the PIN with loadKeyStore(String)
			String secret = PelneTroManager.getInstance().getUI().askUserKeystoreSecret(false, false, getDefaultAlias());
			// The user interface may already have opened the token while checking the PIN, so it
			// is opened again only if still closed.
			if (secret == null || (!isKeystoreLoaded() && !loadKeyStore(secret))) {
				return false;
			}
		}
		// The result is ignored: an open token with no alias still counts as loaded.
		selectAlias();
		return true;
	}

	/**
	 * Open the token with the given PIN
	 */
	public boolean loadKeyStore(String secret) {
		if (secret == null || !isPkcs11BridgeLoaded()) {
			return false;
		}
		try {
			KeyStore token = KeyStore.getInstance(EPCryptoProviderManager.getKSImpl(), EPCryptoProviderManager.getPKCS11Provider());
			// A PKCS#11 keystore loads with no stream; the PIN is passed as the password, and a
			// wrong one throws.
			token.load(null, secret.toCharArray());
			ks = token;
			// The PIN is kept only once it has opened the token, for loadPrivateKey and
			// getKSPassword.
			pin = secret;
			loadedKeystore = true;
			log.info("PKCS#11 token opened");
			return true;
		} catch (Exception e) {
			log.debug("Cannot open the PKCS#11 token with the user's PIN (" + e.getLocalizedMessage() + ")");
			return false;
		}
	}

	/**
	 * The private key of a token is reached with its PIN, so no other secret is asked
	 */
	public boolean loadPrivateKey() {
		if (!loadKeyStore() || !selectAlias()) {
			return false;
		}
		return loadPrivateKey(pin);
	}

	/**
	 * The token stores each change at once
	 */
	public boolean saveKeyStore() {
		return true;
	}

	public boolean exists() {
		return isPkcs11BridgeLoaded();
	}

	/**
	 * A token cannot be created here: the user is sent to the keystore settings
	 */
	public boolean initialize() {
		PelneTroManager.getInstance().getUI().infoMessage("No PKCS#11 token found. Please check the PKCS#11 library and slot.");
		PelneTroManager.getInstance().getUI().showKeystoreSettings();
		return false;
	}

	public String getKeystoreFileName() {
		return PelneTroManager.getInstance().getSettings().getPKCS11LibraryPath();
	}

	public char[] getKSPassword() {
		// null until a PIN has been set or has opened the token.
		return pin == null ? null : pin.toCharArray();
	}

	public void setKSPassword(String pwd) {
		pin = pwd;
	}
}

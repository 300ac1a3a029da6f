/*
 * Opens a Windows certificate store through the SunMSCAPI provider as the JCE keystore kept by
 * GenericKeystore. loadKeyStore opens the personal store, and loadTrustStore opens the root store.
 * Both share the same ks field and loaded flag, so after either one has opened a store, a later
 * load call on the same instance keeps that store. Secrets are left to Windows, and saving has
 * nothing to do.
 */
package org.pelnetro.core.crypto.keystore;

import java.security.KeyStore;
import java.security.Security;

import org.apache.log4j.Logger;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.interfaces.ITrustStore;

/**
 * Windows certificate stores through the SunMSCAPI provider: Windows-MY as user keystore,
 * Windows-ROOT as trust store. Windows keeps the secrets and stores every change at once.
 */
public class MSCAPIKeystore extends GenericKeystore implements ITrustStore {

	private static Logger log = Logger.getLogger(MSCAPIKeystore.class);

	private static final String PROVIDER = "SunMSCAPI";
	private static final String USER_STORE = "Windows-MY";
	private static final String TRUST_STORE = "Windows-ROOT";

	public MSCAPIKeystore() {
		super();
	}

	private boolean open(String type) {
		try {
			ks = KeyStore.getInstance(type, PROVIDER);
			// Windows provides the store, so no stream and no password are given.
			ks.load(null, null);
			loadedKeystore = true;
			log.info(type + " store loaded");
			return true;
		} catch (Exception e) {
			log.error("Cannot open " + type + " : " + e.getLocalizedMessage(), e);
			return false;
		}
	}

	public boolean loadKeyStore() {
		if (isKeystoreLoaded()) {
			return true;
		}
		if (!open(USER_STORE)) {
			return false;
		}
		// The result is ignored, so a store without aliases still counts as loaded.
		selectAlias();
		return true;
	}

	/**
	 * Windows asks its own secrets: the given one is not used
	 */
	public boolean loadKeyStore(String secret) {
		return loadKeyStore();
	}

	public boolean loadPrivateKey() {
		// An empty secret is passed because Windows itself controls access to the key.
		return loadKeyStore() && loadPrivateKey("");
	}

	public boolean loadTrustStore() {
		return isKeystoreLoaded() || open(TRUST_STORE);
	}

	public boolean saveKeyStore() {
		return true;
	}

	public boolean saveTrustStore() {
		return saveKeyStore();
	}

	public boolean exists() {
		return Security.getProvider(PROVIDER) != null;
	}

	public boolean initialize() {
		PelneTroManager.getInstance().getUI().infoMessage("The Windows certificate store (" + PROVIDER + ") is not available.");
		PelneTroManager.getInstance().getUI().showKeystoreSettings();
		return false;
	}

	public String getKeystoreFileName() {
		return USER_STORE;
	}

	public char[] getKSPassword() {
		// No secret is held, so an empty array is returned rather than null.
		return new char[0];
	}

	public void setKSPassword(String pwd) {
	}
}

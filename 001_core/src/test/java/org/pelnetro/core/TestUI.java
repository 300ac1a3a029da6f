/*
 * Acts in place of the user for the core's prompts. askUserNewCertificate builds its parameters
 * through newCertParams, and tests reuse that method to create further certificates. Public fields
 * set the typed secret, the yes/no answer and the new alias, and the last info message is recorded
 * for assertions.
 */
package org.pelnetro.core;

import java.util.Date;

import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.NewCertParams;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.interfaces.UserInterface;

/**
 * Answers the prompts of the core like the workbench does: a typed secret is checked by opening
 * the keystore or the key with it, a new certificate is made by CertificateManager.
 */
public class TestUI implements UserInterface {

	public String secret = "Secret#123";
	public boolean yes = true;
	public String newCertAlias = "me";
	public String info;

	public String askUserKeystoreSecret(boolean isNew, boolean isPK, String alias) {
		// A new keystore cannot be opened yet, so the secret is returned unchecked. A null secret
		// stands for a cancelled prompt.
		if (isNew || secret == null) {
			return secret;
		}
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		// isPK chooses between opening the private key and opening the keystore. A wrong secret
		// gives null, as a refused prompt would.
		boolean ok = isPK ? ks.loadPrivateKey(secret) : ks.loadKeyStore(secret);
		return ok ? secret : null;
	}

	public boolean askUserYesNo(String question) {
		return yes;
	}

	public boolean askUserNewCertificate() {
		// With the default alias this certifies "CN=me,O=PelneTro".
		return CertificateManager.createCertificate(newCertParams(newCertAlias, "CN=" + newCertAlias + ",O=PelneTro"),
				EPKeystoreManager.getInstance().getUserkeystore());
	}

	public NewCertParams newCertParams(String alias, String dn) {
		NewCertParams p = new NewCertParams();
		p.setAlias(alias);
		p.setAliaspwd(secret);
		p.setSubjectDN(dn);
		p.setKeypairAlg("RSA");
		p.setKeypairSize(2048);
		p.setCertSigAlg("SHA256withRSA");
		p.setSelfCertSigned(true);
		// digitalSignature | nonRepudiation | keyEncipherment | dataEncipherment
		p.setKeyusage(0x80 | 0x40 | 0x20 | 0x10);
		// Starting one minute in the past makes a certificate created now already valid despite
		// small clock differences. It stays valid for 365 days.
		p.setValidFrom(new Date(System.currentTimeMillis() - 60000L));
		p.setValidUntil(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		p.setSubaltnameEMail(alias + "@example.org");
		return p;
	}

	public void showKeystoreSettings() {
	}

	/**
	 * Only the last message is kept.
	 */
	public void infoMessage(String message) {
		info = message;
	}

	public void refreshCertificateList() {
	}
}

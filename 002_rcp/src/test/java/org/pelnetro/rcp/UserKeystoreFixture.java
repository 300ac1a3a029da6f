/*
 * Stands in as the program's user interface so that keystore prompts are answered without dialogs.
 * It always answers yes, supplies the secret, and creates an RSA certificate "me" when asked for a
 * new one. Preference changes go through set, which remembers each key's first value; restore
 * writes those values back, reinstates the previous UI and reinitializes the user keystore.
 * Messages meant for the user are collected in messages for the tests to check.
 */
package org.pelnetro.rcp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.NewCertParams;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.interfaces.UserInterface;

/**
 * A user keystore in a new folder, opened the way the program opens it, with the prompts answered
 * here (a new keystore: yes, its secret, its first certificate "me"). restore() puts the
 * preferences and the user interface back.
 */
public class UserKeystoreFixture implements UserInterface {

	public static final String SECRET = "Secret#123";
	public String secret = SECRET;
	public final List<String> messages = new ArrayList<String>();
	public final File dir;
	/**
	 * Captured during field initialization, before the constructor replaces the UI, so restore can
	 * put the earlier UI back.
	 */
	private final UserInterface previousUI = PelneTroManager.getInstance().getUI();
	private final Map<String, String> previous = new LinkedHashMap<String, String>();

	public UserKeystoreFixture() throws Exception {
		dir = Files.createTempDirectory("pelnetro-g").toFile();
		PelneTroManager.getInstance().setUI(this);
	}

	/** a new PKCS#12 keystore holding the RSA key "me" */
	public IUserKeystore openPKCS12() {
		set("UserKeystoreType", "PKCS12");
		set("UserPKCS12FilePath", new File(dir, "user.p12").getPath());
		set("KeyStoreSignatureAlias", "me");
		set("KeyStoreEncryptionAlias", "me");
		return open();
	}

	public IUserKeystore open() {
		assertTrue(EPKeystoreManager.getInstance().initUserKeystore());
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		assertTrue(ks.loadKeyStore());
		return ks;
	}

	public void set(String key, String value) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Only the first old value is kept, so setting one key several times still restores the
		// value it had before the fixture.
		if (!previous.containsKey(key))
			previous.put(key, store.getString(key));
		store.setValue(key, value);
	}

	public void restore() {
		for (Map.Entry<String, String> e : previous.entrySet())
			Activator.getDefault().getPreferenceStore().setValue(e.getKey(), e.getValue());
		PelneTroManager.getInstance().setUI(previousUI);
		EPKeystoreManager.getInstance().initUserKeystore();
	}

	/** the wizard in its dialog, its pages built but not shown (close it after) */
	public static WizardDialog create(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		return dialog;
	}

	public String askUserKeystoreSecret(boolean isNew, boolean isPK, String alias) {
		// For a new keystore, or when secret is null, the secret is returned as is. Otherwise it
		// is tried on the keystore, or on the private key when isPK is set, and null comes back if
		// that fails.
		if (isNew || secret == null)
			return secret;
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		return (isPK ? ks.loadPrivateKey(secret) : ks.loadKeyStore(secret)) ? secret : null;
	}

	public boolean askUserYesNo(String question) {
		return true;
	}

	public boolean askUserNewCertificate() {
		NewCertParams p = new NewCertParams();
		p.setAlias("me");
		p.setSubjectDN("CN=me,O=PelneTro");
		p.setKeypairAlg("RSA");
		p.setKeypairSize(2048);
		p.setCertSigAlg("SHA256withRSA");
		p.setKeyusage(0x80 | 0x40 | 0x20);
		// Valid from a minute ago (60000 ms) to a day ahead (86400000 ms), so the certificate is
		// usable at once.
		p.setValidFrom(new Date(System.currentTimeMillis() - 60000L));
		p.setValidUntil(new Date(System.currentTimeMillis() + 86400000L));
		return CertificateManager.createCertificate(p, EPKeystoreManager.getInstance().getUserkeystore());
	}

	public void showKeystoreSettings() {
	}

	public void infoMessage(String message) {
		messages.add(message);
	}

	public void refreshCertificateList() {
	}
}

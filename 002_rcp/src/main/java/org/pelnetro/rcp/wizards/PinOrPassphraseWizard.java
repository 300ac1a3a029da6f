/*
 * Asks the user for a keystore or private-key secret in a one-page modal wizard and hands it back
 * to the caller. askForSecret opens the dialog. When Finish is pressed, performFinish checks an
 * existing secret by loading the private key or keystore with it. When a new secret is being
 * defined, it accepts the entry, since the page only enables Finish once both entries match. A
 * wrong or empty entry clears the fields, shows the attempt number and keeps the dialog open. A
 * correct one is stored in secret for askForSecret to return, while cancelling returns null.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.pelnetro.core.crypto.keystore.HardwareKeyStore;
import org.pelnetro.core.interfaces.IUserKeystore;

/**
 * Private key Secret Wizard. Simple wizard to ask user to type
 * a passphrase. Can ask to define / set this passphrase or to really
 * enter this passphrase.
 */
public class PinOrPassphraseWizard extends Wizard {
	/**
	 * Milliseconds the dialog stays hidden after a rejected secret, so each wrong try costs four
	 * seconds.
	 */
	private static final long WAIT_AFTER_BAD_SECRET = 4000;
	private static Logger log = Logger.getLogger(PinOrPassphraseWizard.class);
	private PinOrPassphraseWizardPage one;
	private IUserKeystore userks;
	private boolean isPrivateKey;
	private boolean isNewSecret;
	/**
	 * Starts at 1 and is incremented before every check, so the first failure message reads
	 * attempt n°2, the next n°3.
	 */
	private int attempt = 1;
	private String secret = "";
	private String pkalias = "";

	/**
	 * This is the only PinOrPassphraseWizard constructor. When
	 * m_is_new_passphrase is true the dialog ask for new keystore's secret
	 * Otherwise, ask for KS's secret.
	 * 
	 * @param m_is_new_passphrase
	 */
	public PinOrPassphraseWizard(boolean m_is_new_passphrase, boolean misPK,
			String m_pk_alias_name) {
		userks = EPKeystoreManager.getInstance().getUserkeystore();
		isPrivateKey = misPK;
		isNewSecret = m_is_new_passphrase;
		pkalias = m_pk_alias_name;

		// If the keystore is neither type, the default window title is kept.
		if (userks instanceof FileKeystore) {
			setWindowTitle("Keystore passphrase");
		}
		if (userks instanceof HardwareKeyStore) {
			setWindowTitle("PKCS#11 PIN Code");
		}
		setNeedsProgressMonitor(false);
	}

	public void addPages() {
		one = new PinOrPassphraseWizardPage(isNewSecret, isPrivateKey, pkalias);
		addPage(one);
	}

	public String getSecret() {
		return secret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		attempt++;
		String errorMessage = "";
		if (!isNewSecret) {
			// An empty entry is rejected at once, with no load attempt and no delay.
			if (one.getSecret().equalsIgnoreCase("")) {
				errorMessage = "Empty Field. Please enter somerthing or cancel. (attempt n°"
						+ attempt + ")";
			} else if (isPrivateKey) {
				if (userks.loadPrivateKey(one.getSecret())) {
					secret = one.getSecret();
					return true;
				} else {
					errorMessage = "Invalid passphrase. Please try again. (attempt n°"
							+ attempt + ")";
					waitonerror();
				}
			} else {// is keystore secret
				if (userks.loadKeyStore(one.getSecret())) {
					// After the keystore opens, the UI's certificate list is refreshed to reflect
					// it; the private-key branch does no refresh.
					PelneTroManager.getInstance().getUI()
							.refreshCertificateList();
					secret = one.getSecret();
					return true;
				} else {
					errorMessage = "Invalid passphrase. Please try again. (attempt n°"
							+ attempt + ")";
					waitonerror();
				}
			}
			one.setErrorMessage(errorMessage);
			one.setEmptySecretField();
			// Returning false keeps the dialog open for another try; the code sets no limit on the
			// number of attempts.
			return false;
		} else {
			// just return true whithout verification (already done on the
			// Wizard Page)
			secret = one.getSecret();
			return true;
		}
	}

	/**
	 * performFinish calls this on the UI thread, so the dialog is hidden and the UI unresponsive
	 * for the whole sleep.
	 */
	private void waitonerror() {
		try {
			log.debug("Wait on bad secret...");
			this.getShell().setVisible(false);
			Thread.sleep(WAIT_AFTER_BAD_SECRET);
			this.getShell().setVisible(true);
		} catch (InterruptedException e) {
			log.warn("Error on waiting after bad secret", e);
		}
	}

	public String askForSecret() {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), this);
		// open blocks until the dialog closes; any result but OK, such as Cancel, clears secret
		// and returns null after logging which kind of secret was abandoned.
		if (dialog.open() != Window.OK) {
			secret = null;
			if (isPrivateKey) {
				if (isNewSecret)
					log.info("Private key passphrase definition has been cancelled for "
							+ pkalias);
				else
					log.info("Private key passphrase has been cancelled for "
							+ pkalias);
			} else {
				if (isNewSecret)
					log.info("Keystore passphrase definition has been cancelled");
				else
					log.info("Keystore passphrase has been cancelled");
			}
			return null;
		}
		return this.getSecret();
	}
}

package org.pelnetro.rcp.tools;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.interfaces.UserInterface;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.preferences.KeystorePreferencePage;
import org.pelnetro.rcp.wizards.NewCertificateWizard;
import org.pelnetro.rcp.wizards.PinOrPassphraseWizard;

/**
 * The workbench's answers to the questions of the core library. The core may ask from any thread:
 * the dialogs are opened on the user interface thread, and the caller waits for the answer.
 */
public class RCPGUI implements UserInterface {

	public String askUserKeystoreSecret(final boolean isNew, final boolean isPK, final String alias) {
		IUserKeystore keystore = null;
		String currentAlias = null;
		// Only for an existing private key of a named alias.
		if (isPK && !isNew && alias != null) {
			// the wizard checks the secret on the key of the default alias, which is put back after
			keystore = EPKeystoreManager.getInstance().getUserkeystore();
			currentAlias = keystore.getDefaultAlias();
			// This changes the shared keystore for every user until it is restored below.
			keystore.setDefaultAlias(alias);
		}
		// A one-element array, because the anonymous Runnable can only write through a final
		// reference. It is read after the dialog has returned.
		final String[] secret = new String[1];
		pelneTroTools.syncExec(new Runnable() {
			public void run() {
				secret[0] = new PinOrPassphraseWizard(isNew, isPK, alias).askForSecret();
			}
		});
		if (currentAlias != null) {
			keystore.setDefaultAlias(currentAlias);
		}
		return secret[0];
	}

	public boolean askUserYesNo(String question) {
		AskYesNo ask = new AskYesNo(question, SWT.ICON_QUESTION);
		pelneTroTools.syncExec(ask);
		return ask.getAnswer();
	}

	public boolean askUserNewCertificate() {
		final boolean[] created = new boolean[1];
		pelneTroTools.syncExec(new Runnable() {
			public void run() {
				// true only when the wizard ends with OK. Cancel gives false.
				created[0] = new WizardDialog(pelneTroTools.getShell(), new NewCertificateWizard()).open() == Window.OK;
			}
		});
		return created[0];
	}

	public void showKeystoreSettings() {
		pelneTroTools.syncExec(new Runnable() {
			public void run() {
				// With null displayed ids, every preference page is listed and the keystore page
				// is selected.
				PreferencesUtil.createPreferenceDialogOn(pelneTroTools.getShell(), KeystorePreferencePage.ID, null, null).open();
			}
		});
	}

	public void infoMessage(String message) {
		// Every message from the core gets the same title.
		infoMessage("pelneTro", message);
	}

	public static void infoMessage(final String title, final String msg) {
		pelneTroTools.syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(pelneTroTools.getShell(), title, msg);
			}
		});
	}

	/**
	 * Refreshes the user certificate view later on the user interface thread, as this is called
	 * while the keystore is being opened.
	 */
	public void refreshCertificateList() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// asyncExec does not wait, so the view may be closed by the time this runs.
				if (EPReferences.getInstance().getUsercertview() != null) {
					EPReferences.getInstance().getUsercertview().refreshView();
				}
			}
		});
	}
}

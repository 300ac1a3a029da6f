/*
 * Plugs CMS into the decryption action's hooks: CMS parameters from the defaults, a CMSCypher, and
 * no wizard. Each file is decrypted with the user keystore's private key and certificate. The pre
 * and post hooks do nothing. Each file's work runs through process, so a failed file is logged and
 * shown to the user and the rest go on.
 */
package org.pelnetro.rcp.actions;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.encryption.CMSCypher;
import org.pelnetro.core.encryption.CMSEncryptionParameters;
import org.pelnetro.core.encryption.DefaultEncryptionParameters;
import org.pelnetro.core.encryption.GenericCypher;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.DefaulteParapherParameters;

/**
 * CMS decryption of the selected enveloped files with the private key of the encryption alias.
 * There is no decryption wizard: the files come from the selection.
 */
public class CMSDecryptionAction extends GenericDecryptionAction {

	public CMSDecryptionAction(TreeViewer viewer, boolean useWizard) {
		super(viewer, useWizard, "CMS Decryption");
	}

	DefaulteParapherParameters getDefaultParameters() {
		return new CMSEncryptionParameters();
	}

	/**
	 * Returning null makes getParameters skip the dialog, so the parameters hold only the defaults
	 * and the selected files.
	 */
	IWizard getWizard(DefaulteParapherParameters params) {
		return null;
	}

	GenericCypher getCypher() {
		return new CMSCypher();
	}

	/**
	 * Empty: this action does nothing before or after its files.
	 */
	void predecryption(IProgressMonitor monitor, GenericCypher cypher, DefaultEncryptionParameters ciphValues) {
	}

	void decryptFile(IProgressMonitor monitor, final File file, final GenericCypher cypher,
			final DefaultEncryptionParameters ciphValues) {
		// The keystore is fetched once while the file's work is set up. The key and certificate
		// are read inside the callable, so a failure there is caught by process for this file
		// alone.
		final IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		process(monitor, file, new Callable<File>() {
			public File call() throws Exception {
				return cypher.decrypt(file, ciphValues, ks.getPrivateKey(), ks.getX509Certificate());
			}
		});
	}

	void postdecryption(IProgressMonitor monitor, GenericCypher cypher, DefaultEncryptionParameters ciphValues) {
	}
}

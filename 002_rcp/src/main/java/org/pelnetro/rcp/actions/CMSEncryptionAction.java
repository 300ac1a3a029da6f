/*
 * Plugs CMS into the encryption action's hooks: CMS parameters, a CMSEncryptionWizard that edits
 * them, and a CMSCypher. Each file is encrypted with the parameters and the user keystore's
 * certificate. The pre and post hooks are empty. The work runs through process, which logs a
 * failure, tells the user, and counts the file as worked.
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
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.rcp.wizards.CMSEncryptionWizard;

/**
 * CMS encryption of the selected files for the recipients of the parameters, or for the
 * certificate of the encryption alias when none are given.
 */
public class CMSEncryptionAction extends GenericEncryptionAction {

	public CMSEncryptionAction(TreeViewer viewer, boolean useWizard) {
		super(viewer, useWizard, "CMS Encryption");
	}

	DefaulteParapherParameters getDefaultParameters() {
		return new CMSEncryptionParameters();
	}

	/**
	 * The cast holds because getParameters passes the object that getDefaultParameters created, a
	 * CMSEncryptionParameters.
	 */
	IWizard getWizard(DefaulteParapherParameters params) {
		return new CMSEncryptionWizard((CMSEncryptionParameters) params);
	}

	GenericCypher getCypher() {
		return new CMSCypher();
	}

	void preencryption(IProgressMonitor monitor, GenericCypher cypher, DefaultEncryptionParameters ciphValues) {
	}

	void encryptFile(IProgressMonitor monitor, final File file, final GenericCypher cypher,
			final DefaultEncryptionParameters ciphValues) {
		process(monitor, file, new Callable<File>() {
			public File call() throws Exception {
				// The keystore and certificate are looked up inside the callable, once per file. A
				// failure there therefore becomes that file's reported error, not an abort of the
				// job.
				return cypher.encrypt(file, ciphValues, EPKeystoreManager.getInstance().getUserkeystore().getX509Certificate());
			}
		});
	}

	void postencryption(IProgressMonitor monitor, GenericCypher cypher, DefaultEncryptionParameters ciphValues) {
	}
}

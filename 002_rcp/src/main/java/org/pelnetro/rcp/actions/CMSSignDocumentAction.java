/*
 * Plugs CMS signing into the signature action's hooks: CMS signature parameters, a
 * CMSSigningWizard, and a CMSSigner. Each file is signed with the user keystore's private key and
 * full certificate chain, and the signer's result is returned through process. A file that fails
 * is reported and the job goes on. The pre and post hooks are empty.
 */
package org.pelnetro.rcp.actions;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.signature.CMSSignatureParameters;
import org.pelnetro.core.signature.CMSSigner;
import org.pelnetro.core.signature.DefaultSignatureParameters;
import org.pelnetro.core.signature.GenericSigner;
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.wizards.CMSSigningWizard;

/**
 * CMS signature of the selected files: a .p7s (detached) or a .p7m (attached) beside each file.
 */
public class CMSSignDocumentAction extends GenericSignatureAction {

	public CMSSignDocumentAction(TreeViewer viewer, boolean useWizard) {
		super(viewer, useWizard, "CMS Signature");
		// The signature icon is shared with the PDF and XML signing actions.
		setImageDescriptor(GUIIcons.SIGNATURE_ICON);
	}

	DefaulteParapherParameters getDefaultParameters() {
		return new CMSSignatureParameters();
	}

	IWizard getWizard(DefaulteParapherParameters params) {
		return new CMSSigningWizard((CMSSignatureParameters) params);
	}

	GenericSigner getSigner() {
		return new CMSSigner();
	}

	/**
	 * Empty: CMS signing needs no setup or cleanup around the files.
	 */
	void presignature(IProgressMonitor monitor, GenericSigner signer, DefaultSignatureParameters sigparams) {
	}

	void signFile(IProgressMonitor monitor, final File file, final GenericSigner signer,
			final DefaultSignatureParameters sigparams) {
		// The keystore is read once while the work is set up. Key and chain are read when the
		// callable runs, so errors there are caught per file.
		final IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		process(monitor, file, new Callable<File>() {
			public File call() throws Exception {
				// The whole certificate chain is passed, not only the signer's certificate.
				return signer.sign(file, sigparams, ks.getPrivateKey(), ks.getX509CertificateChain());
			}
		});
	}

	void postsignature(IProgressMonitor monitor, GenericSigner signer, DefaultSignatureParameters sigparams) {
	}
}

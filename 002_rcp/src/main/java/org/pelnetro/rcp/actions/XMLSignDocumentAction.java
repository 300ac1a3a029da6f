/*
 * Plugs XML signing into the signature action's hooks: XML signature parameters edited by an
 * XMLSigningWizard, and an XMLSigner. Each selected file is signed with the user keystore's
 * private key and certificate chain. The work goes through process, so a file that fails is logged
 * and shown to the user while the job continues. The pre and post hooks are empty.
 */
package org.pelnetro.rcp.actions;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.signature.DefaultSignatureParameters;
import org.pelnetro.core.signature.GenericSigner;
import org.pelnetro.core.signature.XMLSignatureParameters;
import org.pelnetro.core.signature.XMLSigner;
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.wizards.XMLSigningWizard;

/**
 * XML DSig signature of the selected XML files, in the format of the parameters.
 */
public class XMLSignDocumentAction extends GenericSignatureAction {

	/**
	 * The wizard suffix on the label and the tooltip come from the GenericAction constructor. The
	 * signature icon is the one the CMS and PDF signing actions use.
	 */
	public XMLSignDocumentAction(TreeViewer viewer, boolean useWizard) {
		super(viewer, useWizard, "XML Signature");
		setImageDescriptor(GUIIcons.SIGNATURE_ICON);
	}

	DefaulteParapherParameters getDefaultParameters() {
		return new XMLSignatureParameters();
	}

	IWizard getWizard(DefaulteParapherParameters params) {
		return new XMLSigningWizard((XMLSignatureParameters) params);
	}

	GenericSigner getSigner() {
		return new XMLSigner();
	}

	/**
	 * Empty: XML signing does nothing before or after the files.
	 */
	void presignature(IProgressMonitor monitor, GenericSigner signer, DefaultSignatureParameters sigparams) {
	}

	void signFile(IProgressMonitor monitor, final File file, final GenericSigner signer,
			final DefaultSignatureParameters sigparams) {
		// The keystore is fetched while the work is set up. Its private key and chain are read
		// only when the callable runs.
		final IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		process(monitor, file, new Callable<File>() {
			public File call() throws Exception {
				// The result is whatever file the signer writes; process logs it and returns it,
				// or returns null when signing throws.
				return signer.sign(file, sigparams, ks.getPrivateKey(), ks.getX509CertificateChain());
			}
		});
	}

	void postsignature(IProgressMonitor monitor, GenericSigner signer, DefaultSignatureParameters sigparams) {
	}
}

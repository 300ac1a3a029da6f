/*
 * Plugs PDF signing into the signature action's hooks: PDF signature parameters, a
 * PDFSigningWizard, and a PDFSigner. For each file, the OpenOffice daemon manager first converts
 * the file to a PDF, and that PDF is signed with the user's private key and certificate chain.
 * Conversion and signing run in one callable passed to process, so a failure in either step is
 * reported for that file only. The pre and post hooks are empty.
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
import org.pelnetro.core.signature.PDFSignatureParameters;
import org.pelnetro.core.signature.PDFSigner;
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.core.tools.OODaemonManager;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.wizards.PDFSigningWizard;

/**
 * PDF signature of the selected files. A file that is not a PDF is first converted to a PDF beside
 * it by the OpenOffice daemon, and the PDF is signed.
 */
public class ToPDFAndSignDocumentAction extends GenericSignatureAction {

	public ToPDFAndSignDocumentAction(TreeViewer viewer, boolean useWizard) {
		super(viewer, useWizard, "Convert to PDF and Sign");
		setImageDescriptor(GUIIcons.SIGNATURE_ICON);
	}

	DefaulteParapherParameters getDefaultParameters() {
		return new PDFSignatureParameters();
	}

	IWizard getWizard(DefaulteParapherParameters params) {
		return new PDFSigningWizard((PDFSignatureParameters) params);
	}

	GenericSigner getSigner() {
		return new PDFSigner();
	}

	/**
	 * Empty: nothing runs before or after the files for this action.
	 */
	void presignature(IProgressMonitor monitor, GenericSigner signer, DefaultSignatureParameters sigparams) {
	}

	void signFile(IProgressMonitor monitor, final File file, final GenericSigner signer,
			final DefaultSignatureParameters sigparams) {
		// Only the keystore reference is taken here; key and chain are read in the callable.
		final IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		process(monitor, file, new Callable<File>() {
			public File call() throws Exception {
				// The conversion runs inside the callable, so a conversion failure counts as this
				// file's failure and the signer is never called.
				File pdf = OODaemonManager.getInstance().convertToPDF(file);
				// The signer gets the converted PDF, not the selected file, and its output is what
				// process logs and returns.
				return signer.sign(pdf, sigparams, ks.getPrivateKey(), ks.getX509CertificateChain());
			}
		});
	}

	void postsignature(IProgressMonitor monitor, GenericSigner signer, DefaultSignatureParameters sigparams) {
	}
}

package org.pelnetro.rcp.wizards;

import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.NewCertParams;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.tools.pelneTroTools;

/**
 * Creates a key pair and its certificate in the user keystore: self-signed, or self-signed with a
 * certificate request for a CA. For a file keystore whose keys have their own secret, a last page
 * asks for the new private key secret.
 */
public class NewCertificateWizard extends Wizard implements INewWizard {

	private static Logger log = Logger.getLogger(NewCertificateWizard.class);

	private NewCertificateWizardPageOne one;
	private NewCertificateWizardPageTwo two;
	private PinOrPassphraseWizardPage secret;

	public NewCertificateWizard() {
		setWindowTitle("New key pair and certificate");
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		one = new NewCertificateWizardPageOne();
		two = new NewCertificateWizardPageTwo();
		addPage(one);
		addPage(two);
		// no private key secret for CAPICOM, PKCS#11 or PKCS#12
		if (!EPKeystoreManager.isCAPICOMUsed() && !EPKeystoreManager.isPKCS11Used() && !EPKeystoreManager.isPKCS12Used()) {
			secret = new PinOrPassphraseWizardPage(true, true, "");
			addPage(secret);
		}
	}

	public boolean performFinish() {
		NewCertParams params = new NewCertParams();
		params.setAlias(one.alias.getText().trim());
		params.setSubjectDN(one.subjectDN.getText().trim());
		params.setSubaltnameEMail(one.email.getText().trim());
		params.setSubaltnameDNSName(one.dnsName.getText().trim());
		params.setSubaltnameOtherName(one.otherName.getText().trim());
		Date now = new Date();
		params.setValidFrom(now);
		// Days are converted to milliseconds in long arithmetic: 365 days gives 31,536,000,000 ms,
		// and the 36,500-day maximum would overflow an int.
		params.setValidUntil(new Date(now.getTime() + one.validity.getSelection() * 86400000L));
		params.setSelfCertSigned(true);
		params.setCSR(one.csr.getSelection());
		params.setKeypairAlg(two.keypairAlg.getText());
		// For EC the size field holds a curve name. For any other algorithm it must parse as an
		// int, or a NumberFormatException is thrown.
		if (two.keypairAlg.getText().equals("EC")) {
			params.setEcDSASpecName(two.keypairSize.getText());
		} else {
			params.setKeypairSize(Integer.parseInt(two.keypairSize.getText()));
		}
		params.setCertSigAlg(two.sigAlg.getText());
		params.setKeyusage(two.getKeyUsage());
		// When there is no secret page, no private key secret is passed.
		params.setAliaspwd(secret == null ? null : secret.getSecret());

		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		// from the menu the keystore may not be open yet; while it is being created it is
		if (ks == null || (ks.getKeystore() == null && !ks.loadKeyStore())
				|| !CertificateManager.createCertificate(params, ks)) {
			pelneTroTools.errorMessage("The certificate " + params.getAlias() + " could not be created.");
			// Returning false keeps the wizard open after the error.
			return false;
		}
		log.info("Certificate " + params.getAlias() + " created");
		PelneTroManager.getInstance().getUI().refreshCertificateList();
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
}

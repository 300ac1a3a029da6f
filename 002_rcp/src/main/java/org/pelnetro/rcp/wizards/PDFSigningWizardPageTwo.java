/*
 * Reuses the key and certificate selection page for PDF signing, changing only its title.
 */
package org.pelnetro.rcp.wizards;

import org.pelnetro.core.signature.PDFSignatureParameters;

public class PDFSigningWizardPageTwo extends KeysAndCertificateSelectionPage {

	public PDFSigningWizardPageTwo(PDFSignatureParameters mpdfsp) {
		super(mpdfsp);
		setTitle("PDF Signing Wizard Page 2/4");
	}
	
}

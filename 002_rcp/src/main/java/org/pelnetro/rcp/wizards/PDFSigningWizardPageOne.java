package org.pelnetro.rcp.wizards;

import org.pelnetro.core.signature.PDFSignatureParameters;

/**
 * First PDF signing page. File selection is done entirely by SelectFilesPage on the shared
 * parameters; documents that are not PDF are converted before signing.
 */
public class PDFSigningWizardPageOne extends SelectFilesPage {

	/**
	 * The page number in the title must match the four pages that PDFSigningWizard adds.
	 */
	public PDFSigningWizardPageOne(PDFSignatureParameters mpdfsp) {
		super(mpdfsp);
		setTitle("PDF Signing Wizard Page 1/4");
		setDescription("Please select the documents that you will convert to PDF and sign.");
	}
}

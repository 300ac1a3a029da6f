/*
 * The first wizard step: the shared file selection page, pre-filled from the XML parameters, with
 * the dialog limited to XMLExtentions.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.pelnetro.core.signature.XMLSignatureParameters;

public class XMLSigningWizardPageOne extends SelectFilesPage {
	private static Logger log = Logger.getLogger(XMLSigningWizardPageOne.class);

	public XMLSigningWizardPageOne(XMLSignatureParameters xmlsignparams) {
		super(xmlsignparams);
		setTitle("XML DSig Wizard 1/3");
		setAllowedExtentions(XMLSignatureParameters.XMLExtentions);
	}

}

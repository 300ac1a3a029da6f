/*
 * The second wizard step: the shared key and certificate selection page, built on the XML
 * parameters and titled as step 2 of 3.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.pelnetro.core.signature.XMLSignatureParameters;

public class XMLSigningWizardPageTwo extends KeysAndCertificateSelectionPage {
	private static Logger log = Logger.getLogger(XMLSigningWizardPageTwo.class);

	public XMLSigningWizardPageTwo(XMLSignatureParameters xmlsignparams) {
		super(xmlsignparams);
		setTitle("XML DSig Wizard 2/3");
	}

}

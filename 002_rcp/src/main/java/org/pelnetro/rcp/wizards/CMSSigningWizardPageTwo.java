/*
 * Second signing page: reuses the key-and-certificate selection page with the signature parameters
 * and changes only its title. Unlike the encryption variant, it sets no entry-hiding flags, so the
 * base page's defaults apply.
 */
package org.pelnetro.rcp.wizards;

import org.pelnetro.core.signature.CMSSignatureParameters;

// -----------------------------------------------------------------------------
// Classes
// -----------------------------------------------------------------------------
public class CMSSigningWizardPageTwo extends KeysAndCertificateSelectionPage {

    /**
     * Wizard page two constructor
     *
     * @param mcmssignatureparams
     */
    public CMSSigningWizardPageTwo(CMSSignatureParameters mcmssignatureparams) {
        super(mcmssignatureparams);
        setTitle("CMS Signature Wizard Page 2/3");
    }
}

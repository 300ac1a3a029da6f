/*
 * First signing page: the generic file-selection page, bound to the shared signature parameters
 * and given its own title.
 */
package org.pelnetro.rcp.wizards;

import org.pelnetro.core.signature.CMSSignatureParameters;

public class CMSSigningWizardPageOne extends SelectFilesPage {

    /**
     * Wizard page one constructor
     *
     * @param mcmssignatureparams
     */
    public CMSSigningWizardPageOne(CMSSignatureParameters mcmssignatureparams) {
        super(mcmssignatureparams);
        setTitle("CMS Signature Wizard Page 1/3");
    }
}

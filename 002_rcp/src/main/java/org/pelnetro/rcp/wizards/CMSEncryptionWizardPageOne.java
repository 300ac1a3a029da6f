/*
 * First encryption page: reuses the generic file-selection page, handing it the shared encryption
 * parameters and giving it its own title.
 */
package org.pelnetro.rcp.wizards;

import org.pelnetro.core.encryption.CMSEncryptionParameters;

public class CMSEncryptionWizardPageOne extends SelectFilesPage {

    /**
     * Wizard page one constructor
     *
     * @param mcmsencparams
     */
    public CMSEncryptionWizardPageOne(CMSEncryptionParameters mcmsencparams) {
        super(mcmsencparams);
        setTitle("CMS Encryprion Wizard Page 1/3");
    }
}

/*
 * Second encryption page: the shared key-and-certificate selection page, bound to the encryption
 * parameters, retitled, and with both certificate entries and key entries left visible.
 */
package org.pelnetro.rcp.wizards;

import org.pelnetro.core.encryption.CMSEncryptionParameters;

public class CMSEncryptionWizardPageTwo extends KeysAndCertificateSelectionPage {

    /**
     * Wizard page two constructor
     *
     * @param mcmsencparams
     */
    public CMSEncryptionWizardPageTwo(CMSEncryptionParameters mcmsencparams) {
        super(mcmsencparams);
        setTitle("CMS encryption Wizard Page 2/3");
        setHideCertificatesEntries(false);
        setHideKeysEntries(false);
    }
}

/*
 * Collects CMS encryption settings through three pages that share one CMSEncryptionParameters
 * object, then writes the user's choices back into that object on finish. The parameters either
 * start from stored preferences or are supplied by the caller, and every page receives the same
 * instance so its widgets can start from those values. performFinish copies the file selection
 * from page one, the certificate alias from page two, and the algorithm index and recipient
 * certificates from page three. It relies on addPages having created the pages, and on page
 * three's combo already existing, because that page's getter reads the widget directly.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.pelnetro.core.encryption.CMSEncryptionParameters;

public class CMSEncryptionWizard extends Wizard implements INewWizard {

    /* logger */
    private static Logger log = Logger.getLogger(CMSEncryptionWizard.class);

    /** The window */
    private IWorkbenchWindow window;

    private CMSEncryptionWizardPageOne one;
    private CMSEncryptionWizardPageTwo two;
    private CMSEncryptionWizardPageThree three;

    private CMSEncryptionParameters cmsencryptionparams;

    /**
     * Default path: the settings start from the saved preferences rather than from the field
     * defaults of a new object.
     */
    public CMSEncryptionWizard() {
        setWindowTitle("CMS encryption settings");
        setNeedsProgressMonitor(true);
        cmsencryptionparams = new CMSEncryptionParameters();
        cmsencryptionparams.setCMSEncryptionParamsFromPreferences();
    }

    /**
     * Keeps the caller's own object, so every value written in performFinish is visible through
     * the caller's reference.
     */
    public CMSEncryptionWizard(CMSEncryptionParameters mcmsencparams) {
        setWindowTitle("CMS encryption settings");
        setNeedsProgressMonitor(true);
        cmsencryptionparams = mcmsencparams;
    }

    public void addPages() {
        // All three pages get the same parameters instance, so they read from and finish into one
        // shared set of settings.
        one = new CMSEncryptionWizardPageOne(cmsencryptionparams);
        two = new CMSEncryptionWizardPageTwo(cmsencryptionparams);
        three = new CMSEncryptionWizardPageThree(cmsencryptionparams);
        addPage(one);
        addPage(two);
        addPage(three);
    }

    /**
     * The returned object reflects the user's choices only after performFinish has run.
     */
    public CMSEncryptionParameters getCMSEncryptionParams() {
        return cmsencryptionparams;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     */
    public boolean performFinish() {
        // Copies each page's current choice into the shared parameters, and the wizard then closes
        // because true is returned.
        cmsencryptionparams.setFileSelection(one.getFiles2Process());
        cmsencryptionparams.setEncryptionAlias(two.getSelectedCertificateAlias());
        cmsencryptionparams.setEncryptionAlgWithID(three.getSymetricAlgorithmIndex());
        cmsencryptionparams.setRecipientsCertificates(three.getRecipientCertificates());

        return true;
    }

    public void init(IWorkbench workbench, IStructuredSelection selection) {
        window = workbench.getActiveWorkbenchWindow();
    }
}

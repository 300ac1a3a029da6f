/*
 * Exports the keystore entries named by the aliases given to the constructor. Page one chooses the
 * keystore type, the file and whether private keys are included; page two collects a new PIN or
 * passphrase. On finish, a private-key export builds a new keystore of the chosen type protected
 * by that secret, copies the aliased keys and certificates into it and saves it to the file;
 * otherwise only the certificates are written to the file. A false result from any step is shown
 * in a message box, yet finish still returns true, so the wizard closes either way.
 */
package org.pelnetro.rcp.wizards;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.pelnetro.core.crypto.keystore.EPKeystoreUtils;
import org.pelnetro.rcp.tools.RCPGUI;

// -----------------------------------------------------------------------------
// Classes
// -----------------------------------------------------------------------------
public class ExportKeysCertificatesWizard extends Wizard implements INewWizard {

    /** The window */
    private IWorkbenchWindow window;
    KeysAndFormatWizardPage one;
    PinOrPassphraseWizardPage newSecret;
    private X509Certificate userCert = null;
    /**
     * Aliases to export, fixed at construction and passed unchanged to the keystore utilities in
     * performFinish.
     */
    private String[] selected_aliases = null;

    public boolean performFinish() {

        if (one.isPrivateKeyExported()) {

            // The same secret protects the new keystore and is passed again when entries are
            // copied and when the keystore is saved; the isPrivateKeyPassword flag is handed to
            // the copy step.
            KeyStore exportedks = EPKeystoreUtils.initNewKeystore(one.getKeystoreType(), newSecret.getSecret());
            // Saving is attempted only if copying succeeded, so at most one error message appears.
            if (!EPKeystoreUtils.exportUserKSPKAndCerts(selected_aliases, exportedks, newSecret.getSecret(), one.isPrivateKeyPassword()))
            {
                RCPGUI.infoMessage("Export Keys/Certificates", "Error while copying keystores");
            }
            else if (!EPKeystoreUtils.saveKeystore(exportedks, one.getKeystoreFile(), newSecret.getSecret()))
            {
                RCPGUI.infoMessage("Export Keys/Certificates", "Error while saving exported keystores");
            }
        } else {
            if (!EPKeystoreUtils.exportUserKSCerts(selected_aliases, one.getKeystoreFile())) {
                RCPGUI.infoMessage("Export Keys/Certificates", "Error while exporting certificates");
            }
        }

        return true;
    }

    /**
     * Constructor for ExportKeysCertificatesWizard.
     * 
     */
    public ExportKeysCertificatesWizard(String[] mselected_aliases) {
        setNeedsProgressMonitor(true);
        setWindowTitle("Keys and certificates export ");
        selected_aliases = mselected_aliases;
    }

    /**
     * Adding the pages to the wizard.
     */
    public void addPages() {
        one = new KeysAndFormatWizardPage();
        newSecret = new PinOrPassphraseWizardPage(true, false, "");
        addPage(one);
        addPage(newSecret);
        // Marked complete up front so the secret page does not hold back Finish before the user
        // types anything.
        newSecret.setPageComplete(true);
    }

    /**
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        window = workbench.getActiveWorkbenchWindow();
    }
}

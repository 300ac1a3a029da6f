/*
 * Imports a certificate chain issued for an earlier certificate request into the user keystore.
 * Page one picks what to import and page two supplies the keystore entries; performFinish acts
 * only in the CSR case. For each entry whose alias already exists, the existing private key is
 * read and stored again under that alias with the new chain, the keystore is saved, and the
 * certificate views are refreshed. A cancelled secret prompt or a keystore exception stops the
 * loop and returns false, which keeps the wizard open, while entries processed before that point
 * stay saved; every other path returns true.
 */
package org.pelnetro.rcp.wizards;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.tools.pelneTroTools;

// -----------------------------------------------------------------------------
// Classes
// -----------------------------------------------------------------------------
public class ImportKeysCertificatesWizard extends Wizard implements INewWizard {

    /* logger */
    private static Logger log = Logger.getLogger(ImportKeysCertificatesWizard.class);

    /** The window */
    private IWorkbenchWindow window;

    private ImportKeysCertificatesWizardPageOne one;
    private ImportKeysCertificatesWizardPageTwo two;

    /**
     * Constructor for ImportKeysCertificatesWizard.
     */
    public ImportKeysCertificatesWizard() {
        setWindowTitle("Import Keys and/or Certificates");
        setNeedsProgressMonitor(true);
    }

    /**
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {

        this.window = workbench.getActiveWorkbenchWindow();
    }

    /**
     * Adding the page to the wizard.
     */

    public void addPages() {
        one = new ImportKeysCertificatesWizardPageOne();
        two = new ImportKeysCertificatesWizardPageTwo();
        addPage(one);
        addPage(two);
    }

    /**
     * This method is called when 'Finish' button is pressed in
     * the wizard.
     */
    public boolean performFinish() {
        // Fetched once; each entry below is written into this keystore and saved on its own.
        IUserKeystore userKeystore = EPKeystoreManager.getInstance().getUserkeystore();
        //x509 chain from csr
        if (one.isCertChainFromCSR()) {
            KeystoreEntry[] kse2import = two.getKeystoreEntries();
            // for each keystore entries selected
            for (KeystoreEntry keystoreEntry : kse2import) {
                //if the alias is already in the current keystore
                if (userKeystore.containsAlias(keystoreEntry.getKeystoreAlias())) {
                    try {
                        String alias = keystoreEntry.getKeystoreAlias();
                        // do we need to ask a secret password to the user?
                        char[] privkeysecret = null;
                        // When any of these three is in use, privkeysecret stays null and getKey
                        // and setKeyEntry run with a null password.
                        if (!EPKeystoreManager.isCAPICOMUsed() && !EPKeystoreManager.isPKCS11Used() && !EPKeystoreManager.isPKCS12Used()) // no secret asked for CAPICOM, PKCS#11 or PKCS#12
                        {
                            String sSecret = PelneTroManager.getInstance().getUI().askUserKeystoreSecret(false, true, alias);

                            // A null or empty answer counts as cancelling and aborts the whole
                            // finish, but entries updated earlier in this loop are already saved.
                            if (sSecret==null || sSecret.equals("")) {
                                String msg = "User cancel private key PIN/Passphrase for "+alias;
                                log.info(msg);
                                pelneTroTools.errorMessage(msg);
                                // user cancelled
                                return false;
                            }
                            privkeysecret = sSecret.toCharArray();
                        }
                        // Reading the key and writing it back with the new chain replaces the
                        // entry's certificate chain while keeping the same private key and
                        // password.
                        Key privkey = userKeystore.getKeystore().getKey(alias, privkeysecret);
                        userKeystore.getKeystore().setKeyEntry(alias, privkey, privkeysecret, keystoreEntry.getCertificateChain());
                        // Saved after every entry, so a later failure in the loop does not undo
                        // earlier imports.
                        userKeystore.saveKeyStore();
                        log.info("Certificate for alias " + alias + " has been changed. (issued by : " + keystoreEntry.getCertificateChain()[0].getIssuerDN().getName() + " )");
                        // reload the view
                        EPReferences.getInstance().getUsercertview().refreshView();
                        // The trusted-certificate view may not be registered, so it is refreshed
                        // only when present, while the user view is refreshed each time.
                        if (EPReferences.getInstance().getTrustcertview() != null) {
                            EPReferences.getInstance().getTrustcertview().refreshView();
                        }
                    } catch (UnrecoverableKeyException e) {
                        // Each of the three checked exceptions is logged, shown to the user and
                        // ends the import with false, keeping the wizard open.
                        log.error("Error while importing a certificate from csr.", e);
                        pelneTroTools.errorMessage("Error while importing a certificate from csr : " + e.getLocalizedMessage());
                        return false;
                    } catch (KeyStoreException e) {
                        log.error("Error while importing a certificate from csr.", e);
                        pelneTroTools.errorMessage("Error while importing a certificate from csr : " + e.getLocalizedMessage());
                        return false;
                    } catch (NoSuchAlgorithmException e) {
                        log.error("Error while importing a certificate from csr.", e);
                        pelneTroTools.errorMessage("Error while importing a certificate from csr : " + e.getLocalizedMessage());
                        return false;
                    }
                }
            }

        }
        return true;
    }
}

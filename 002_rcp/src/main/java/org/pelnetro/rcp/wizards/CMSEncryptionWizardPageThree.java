/*
 * Third encryption page, offering a combo of the algorithm-family labels from
 * CMSEncryptionAlgFamilies with the stored algorithm preselected. The wizard reads the chosen
 * position back through getSymetricAlgorithmIndex, which works only after createControl has built
 * the combo.
 */
package org.pelnetro.rcp.wizards;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.pelnetro.core.encryption.CMSEncryptionParameters;
import org.pelnetro.rcp.tools.BaseWidgetUtils;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.tools.pelneTroTools;

public class CMSEncryptionWizardPageThree extends WizardPage implements IWizardPage {

    private Combo algorithm;
    private CMSEncryptionParameters cmsencryptionparams;

    public CMSEncryptionWizardPageThree(CMSEncryptionParameters mcmsencparams) {
        // In WizardPage's three-argument constructor, the second argument is the page title;
        // setTitle below replaces it.
        super("CMS encryption wizard", "description", GUIIcons.WIZARD_SIGN_IMG);
        cmsencryptionparams = mcmsencparams;
        setTitle("CMS encryption Wizard Page 3/3");
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Group container = BaseWidgetUtils.createGroup(parent, "Encryption algorithm  : ", 1); //$NON-NLS-1$
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 1;
        layout.marginHeight = 1;
        container.setLayout(layout);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        container.setLayoutData(gd);

        // The stored algorithm as an int is used as the position to preselect, so the stored value
        // and the order of CMSEncryptionAlgFamilies must count the same way.
        algorithm = BaseWidgetUtils.createCombo(container, pelneTroTools.getLabel4Combo(CMSEncryptionParameters.CMSEncryptionAlgFamilies), cmsencryptionparams.getEncryptionAlgAsInt(), 0);

        setControl(container);
        // The page is complete as soon as its controls exist; no choice is checked here.
        setPageComplete(true);
    }

    /**
     * Returns the combo position, or -1 when nothing is selected, and the wizard passes it to
     * setEncryptionAlgWithID. For example, the third family yields 2.
     */
    public int getSymetricAlgorithmIndex() {
        return algorithm.getSelectionIndex();
    }

    public Vector<X509Certificate> getRecipientCertificates() {
        return null;
    }
}

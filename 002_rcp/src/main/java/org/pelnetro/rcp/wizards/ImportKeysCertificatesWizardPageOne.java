/*
 * First import page, offering three radio choices of what to import, with only the CSR certificate
 * chain enabled and preselected. During finish the wizard calls isCertChainFromCSR to decide
 * whether to act; the other two queries report the state of the disabled buttons. Each getter
 * reads its button, so the getters work only after createControl has run.
 */
package org.pelnetro.rcp.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.pelnetro.rcp.tools.BaseWidgetUtils;
import org.pelnetro.rcp.tools.GUIIcons;

// -----------------------------------------------------------------------------
// Classes
// -----------------------------------------------------------------------------
public class ImportKeysCertificatesWizardPageOne extends WizardPage implements IWizardPage {

  // -----------------------------------------------------------------------------
  // Fields
  // -----------------------------------------------------------------------------

  private Button importX509fromCSR;
  private Button importTrustedX509;
  private Button importfromKeystore;

  // -----------------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------------

  /**
   * Wizard page one constructor
   * 
   */

  protected ImportKeysCertificatesWizardPageOne() {
    super("Importing keys and/or certificates");
    setTitle("Importing keys and/or certificates 1/2");
    setDescription("This wizard helps you importing certificates, keys and existing keystore.");
    setImageDescriptor(GUIIcons.WIZARD_IMPORT_IMG);
  }

  // -----------------------------------------------------------------------------
  // Methods
  // -----------------------------------------------------------------------------
  
  /**
   * @see IDialogPage#createControl(Composite)
   */

  public void createControl(Composite parent) {
    Composite composite = BaseWidgetUtils.createColumnContainer(parent, 1, 1);

    /* import keys or certificates */
    Group importKC = BaseWidgetUtils.createGroup(composite, "Choose what to import : ", 1);
    // Fills the available width and spans two columns of the surrounding grid.
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    importKC.setLayoutData(gd);
    // The three buttons share one group as parent, so SWT keeps them mutually exclusive; the CSR
    // choice starts selected and is the only one enabled.
    importX509fromCSR = BaseWidgetUtils.createRadiobutton(importKC, "certificate chain (from CSR).", 1);
    importX509fromCSR.setSelection(true);
    importTrustedX509 = BaseWidgetUtils.createRadiobutton(importKC, "trusted certificate.", 1);
    // A disabled button cannot be chosen by the user, so isTrustedCert and isFromAnotherKeystore
    // return false unless code selects these buttons.
    importTrustedX509.setEnabled(false);
    importfromKeystore = BaseWidgetUtils.createRadiobutton(importKC, "Key(s) and certificate(s) from another keystore.", 1);
    importfromKeystore.setEnabled(false);
    setControl(composite);
    // Complete at once, because the CSR choice is preselected and the other two cannot be chosen.
    setPageComplete(true);
  }

  /**
   * @return Returns the importX509fromCSR.
   */

  public boolean isCertChainFromCSR() {
    // True in the default state, since the CSR button is selected when it is created and the other
    // radios are disabled.
    return importX509fromCSR.getSelection();
  }

  /**
   * @return Returns the importTrustedX509.
   */

  public boolean isTrustedCert() {
    return importTrustedX509.getSelection();
  }

  /**
   * @return Returns the importfromKeystore.
   */

  public boolean isFromAnotherKeystore() {
    return importfromKeystore.getSelection();
  }
}

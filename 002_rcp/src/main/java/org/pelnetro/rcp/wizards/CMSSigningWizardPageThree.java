/*
 * Third signing page, where the user picks the digest algorithm and whether the signature is
 * detached or attached. Both controls start from the shared CMSSignatureParameters: the combo
 * selects the stored digest index, and the two radio buttons reflect isDetached. The wizard reads
 * the choices back through getSignatureHash and isDetachedSignature once createControl has run.
 */
package org.pelnetro.rcp.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pelnetro.core.signature.CMSSignatureParameters;
import org.pelnetro.rcp.tools.GUIIcons;

public class CMSSigningWizardPageThree extends WizardPage implements IWizardPage {

  private Button detachedSignature;
  private Button attachedSignature;
  private Button insertCRLs;
  private Button insertTimestamp;
  private Combo format;
  private Composite container;
  private CMSSignatureParameters cmssignatureparams;

  public CMSSigningWizardPageThree(CMSSignatureParameters mcmssignatureparams) {
    super("CMS Signing");
    setTitle("CMS Signature Wizard Page 3/3");
    setDescription("Please select your CMS enveloppe settings.");
    setImageDescriptor(GUIIcons.WIZARD_SIGN_IMG);
    cmssignatureparams = mcmssignatureparams;
  }

  public void createControl(Composite parent) {
    container = new Composite(parent, SWT.SINGLE);
    // Two equal-width columns: each row is a right-aligned label followed by a left-aligned
    // control.
    final GridLayout gridLayout = new GridLayout(2, true);
    container.setLayout(gridLayout);

    Label labelFormat = new Label(container, SWT.NONE);
    labelFormat.setText("Signature Hash : ");
    labelFormat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    // READ_ONLY limits the combo to its items, so getSelectionIndex gives a position in
    // HASH_ITEMS, or -1 when none is selected.
    format = new Combo(container, SWT.BORDER | SWT.READ_ONLY );
    format.setItems(CMSSignatureParameters.HASH_ITEMS);
    // The stored digest as an int is used directly as the index into HASH_ITEMS, so both must be
    // ordered the same way. SWT ignores an out-of-range index, which leaves nothing selected.
    format.select(cmssignatureparams.getSignatureDigestAlgOIDAsInt());
    format.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    Label labelDetachedSignature = new Label(container, SWT.NONE);
    labelDetachedSignature.setText("Detached signature : ");
    labelDetachedSignature.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    // Both radio buttons have the container as parent, so SWT makes them mutually exclusive, and
    // choosing attached clears detached.
    detachedSignature = new Button(container, SWT.RADIO );
    detachedSignature.setText("(*.p7s file, contain signature(s) only)");
    detachedSignature.setToolTipText("generate a p7s file that contain only signature");
    detachedSignature.setSelection(cmssignatureparams.isDetached());
    detachedSignature.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    Label labelAttachedSignature = new Label(container, SWT.NONE);
    labelAttachedSignature.setText("Attached signature : ");
    labelAttachedSignature.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
    attachedSignature = new Button(container, SWT.RADIO );
    attachedSignature.setText("(*.p7m file, contain signature(s) and data)");
    attachedSignature.setToolTipText("generate a p7m file that contain signature(s) and data");
    // Set as the complement of the detached button, so exactly one of the pair starts selected.
    attachedSignature.setSelection(!cmssignatureparams.isDetached());
    attachedSignature.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    setControl(container);
    // Nothing is validated; the page counts as complete as soon as it is built.
    setPageComplete(true);
  }

  /**
   * True only while the detached radio is selected; the attached choice is read as its negation.
   */
  public boolean isDetachedSignature() {
    return detachedSignature.getSelection();
  }

  public boolean isCRLsInSignature() {
    return insertCRLs.getSelection();
  }

  public boolean isTimestampInSignature() {
    return insertTimestamp.getSelection();
  }

  /**
   * Returns the combo position, which the wizard passes to setSignatureDigestAlgWithID. For
   * example, the second entry of HASH_ITEMS yields 1.
   */
  public int getSignatureHash() {
    return format.getSelectionIndex();
  }
}

/*
 * Collects CMS signing settings through three pages that share one CMSSignatureParameters object,
 * created from stored preferences or supplied by the caller. On finish the wizard copies the file
 * selection from page one, the signing alias from page two, and the detached flag and digest index
 * from page three into that object, then reports success. The pages must exist through addPages,
 * and page three's widgets must already be built, because its getters read the radio button and
 * the combo directly.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.pelnetro.core.signature.CMSSignatureParameters;

public class CMSSigningWizard extends Wizard implements INewWizard {

  /* logger */
  private static Logger log = Logger.getLogger(CMSSigningWizard.class);

  /** The window */
  private IWorkbenchWindow window;
  private CMSSigningWizardPageOne one;
  private CMSSigningWizardPageTwo two;
  private CMSSigningWizardPageThree three;
  private CMSSignatureParameters cmssignatureparams;
  /**
   * Starts from the saved signature preferences.
   */
  public CMSSigningWizard() {
    setWindowTitle("CMS Signature settings");
    setNeedsProgressMonitor(true);
    cmssignatureparams = new CMSSignatureParameters();
    cmssignatureparams.setCMSSignatureParamsFromPreferences();
  }

  /**
   * Keeps the caller's object, so the finished choices are visible through the caller's reference.
   */
  public CMSSigningWizard(CMSSignatureParameters mcmssignparams) {
    setWindowTitle("CMS Signature settings");
    setNeedsProgressMonitor(true);
    cmssignatureparams = mcmssignparams;
  }

  public void addPages() {
      one = new CMSSigningWizardPageOne(cmssignatureparams);
      two = new CMSSigningWizardPageTwo(cmssignatureparams);
      three = new CMSSigningWizardPageThree(cmssignatureparams);
      addPage(one);
      addPage(two);
      addPage(three);
  }

  public CMSSignatureParameters getCMSSignatureParams() {
    return cmssignatureparams;
  }

  public boolean performFinish() {
    cmssignatureparams.setFileSelection(one.getFiles2Process());
    cmssignatureparams.setSignatureAlias(two.getSelectedCertificateAlias());
    // The flag comes from the detached radio button alone; the attached button is its complement
    // in the same radio group.
    cmssignatureparams.setDetached(three.isDetachedSignature());
    cmssignatureparams.setSignatureDigestAlgWithID(three.getSignatureHash());

    return true;
  }

  public void init(IWorkbench workbench, IStructuredSelection selection) {
    window = workbench.getActiveWorkbenchWindow();
  }
}

package org.pelnetro.rcp.wizards;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.pelnetro.core.signature.PDFSignatureParameters;

/**
 * Collects the PDF signature settings over four pages: the files, the key, the signature format
 * and a summary. All pages share one parameters object, which performFinish fills in.
 */
public class PDFSigningWizard extends Wizard implements INewWizard {

	/**
	 * These fields are package visible because PDFSigningWizardPageFour reads the other pages
	 * through them for its summary.
	 */
	PDFSigningWizardPageOne one;
	PDFSigningWizardPageTwo two;
	PDFSigningWizardPageThree three;
	PDFSigningWizardPageFour four;
	/**
	 * The pages are built on this same object. It is the caller's instance, changed in place.
	 */
	private PDFSignatureParameters pdfsignatureparams;

	/**
	 * The caller's instance is filled in place when the user finishes.
	 */
	public PDFSigningWizard(PDFSignatureParameters mpdfsp) {
		setWindowTitle("PDF Signature settings");
		setNeedsProgressMonitor(true);
		pdfsignatureparams = mpdfsp;
	}

	public void addPages() {
		one = new PDFSigningWizardPageOne(pdfsignatureparams);
		two = new PDFSigningWizardPageTwo(pdfsignatureparams);
		three = new PDFSigningWizardPageThree(pdfsignatureparams);
		// Page four gets no parameters. It only shows what the other three pages hold.
		four = new PDFSigningWizardPageFour();
		addPage(one);
		addPage(two);
		addPage(three);
		addPage(four);
	}

	/**
	 * Page three can't finish: its settings are reviewed on page four first.
	 */
	public boolean canFinish() {
		// Page three's own canFinish is asked only while page three is shown. On other pages only
		// super.canFinish decides.
		return (getContainer().getCurrentPage() != three || three.canFinish()) && super.canFinish();
	}

	public boolean performFinish() {
		// The pages' choices overwrite the caller's values here and nowhere else, so Cancel leaves
		// them as they were.
		pdfsignatureparams.setFileSelection(one.getFiles2Process());
		pdfsignatureparams.setSignatureAlias(two.getSelectedCertificateAlias());
		pdfsignatureparams.setFormat(three.getSignatureFormat());
		pdfsignatureparams.setDocCert(three.getDocumentCertification());
		pdfsignatureparams.setMultipleSignature(three.isMultipleSignature());
		pdfsignatureparams.setVisibleSignature(three.isVisibleSignature());
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
}

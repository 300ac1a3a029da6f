/*
 * Shows, as read-only text, the files, signing key, format, certification and signature flags
 * chosen on the earlier pages of the PDF signing wizard. The text is rebuilt from those pages each
 * time the page becomes visible. It reads them through the wizard's one, two and three fields, so
 * it only works inside a PDFSigningWizard whose pages were added. When any file lacks the .pdf
 * extension, it also reports whether the office daemon is running.
 */
package org.pelnetro.rcp.wizards;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.pelnetro.core.signature.PDFSignatureParameters;
import org.pelnetro.core.tools.OODaemonManager;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * Last page of the PDF signing wizard: a summary of the choices of the three pages before, and
 * whether the documents that are not PDF can be converted.
 */
public class PDFSigningWizardPageFour extends WizardPage implements IWizardPage {
	private Text summary;

	protected PDFSigningWizardPageFour() {
		super("PDF Signing summary");
		setTitle("PDF Signing Wizard Page 4/4");
		setDescription("Please check your settings and press Finish to sign.");
		setImageDescriptor(GUIIcons.WIZARD_SIGN_IMG);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());
		summary = new Text(container, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		setControl(container);
		setPageComplete(true);
	}

	/**
	 * The summary is written each time the page is shown, from the pages before.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			PDFSigningWizard wizard = (PDFSigningWizard) getWizard();
			StringBuffer sb = new StringBuffer();
			boolean toConvert = false;
			sb.append("Files :\n");
			for (File f : wizard.one.getFiles2Process()) {
				sb.append("   " + f.getAbsolutePath() + "\n");
				// Case is ignored, so report.PDF counts as a PDF. A single file without the
				// extension is enough to add the conversion note.
				toConvert |= !f.getName().toLowerCase().endsWith(".pdf");
			}
			sb.append("Signing key : " + wizard.two.getSelectedCertificateAlias() + "\n");
			sb.append("Format : " + item(PDFSignatureParameters.FORMAT_ITEMS, wizard.three.getSignatureFormat()) + "\n");
			sb.append("Certification : "
					+ item(PDFSignatureParameters.DOCUMENT_CERTIFS_ITEMS, wizard.three.getDocumentCertification()) + "\n");
			sb.append("Multiple signature : " + wizard.three.isMultipleSignature() + "\n");
			sb.append("Visible signature : " + wizard.three.isVisibleSignature() + "\n");
			if (toConvert) {
				sb.append("\nDocuments other than PDF are converted first; the office daemon is "
						+ (OODaemonManager.getInstance().isOpenOfficeRunning() ? "running." : "NOT running."));
			}
			summary.setText(sb.toString());
		}
		super.setVisible(visible);
	}

	private static String item(String[] items, int index) {
		// An out-of-range index, such as -1 when nothing is chosen, prints an empty name instead
		// of throwing.
		return index >= 0 && index < items.length ? items[index] : "";
	}
}

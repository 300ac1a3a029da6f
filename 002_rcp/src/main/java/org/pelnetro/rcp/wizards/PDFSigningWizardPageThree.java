/*
 * Third page of the PDF signing wizard: it shows the signature format, the document certification
 * level, and the multiple-signature and visible-signature options as label/control pairs in a
 * two-column grid. Each control is preset from the shared PDFSignatureParameters when the page is
 * built. The getters read the widgets' current state, so the wizard must call them only after
 * createControl has run. Nothing on this page writes back to the parameters object.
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
import org.pelnetro.core.signature.PDFSignatureParameters;
import org.pelnetro.rcp.tools.GUIIcons;

public class PDFSigningWizardPageThree extends WizardPage implements IWizardPage {
	private Combo format;
	private Combo Certification;
	private Button allowMultipleSignature, visibleSignature;
	private Composite container;
	/**
	 * Shared parameters supplied by the wizard; this page only reads it to preselect its controls.
	 */
	private PDFSignatureParameters pdfsignatureparams;
	
	protected PDFSigningWizardPageThree(PDFSignatureParameters mpdfsignatureparams) {
		super("PDF Signing");
		this.setTitle("PDF Signing Wizard Page 3/4");
		this.setDescription("This wizard helps you configuring your PDF Signature Format.");
		this.setImageDescriptor(GUIIcons.WIZARD_SIGN_IMG);
		pdfsignatureparams=mpdfsignatureparams;
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);

		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		

		Label labelFormat = new Label(container, SWT.NONE);
		labelFormat.setText("Signature Format : ");
		labelFormat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		format = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		format.setItems(PDFSignatureParameters.FORMAT_ITEMS);
		// The stored format is used directly as an index into FORMAT_ITEMS, so its integer codes
		// must follow that array's order; SWT ignores an out-of-range index and leaves the combo
		// with no selection.
		format.select(pdfsignatureparams.getFormatasInt());
		format.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label labelCertification = new Label(container, SWT.NONE);
		labelCertification.setText("Certify the document : ");
		labelCertification.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Certification = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		Certification.setItems(PDFSignatureParameters.DOCUMENT_CERTIFS_ITEMS);
		// Same rule as above: the stored certification level indexes DOCUMENT_CERTIFS_ITEMS.
		Certification.select(pdfsignatureparams.getDocCert());
		Certification.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		
		Label labelMultiSign = new Label(container, SWT.NONE);
		labelMultiSign.setText("Multiple Signature : ");
		labelMultiSign.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		allowMultipleSignature = new Button(container,SWT.CHECK);
		allowMultipleSignature.setToolTipText("erase other signatures if not checked");
		allowMultipleSignature.setSelection(pdfsignatureparams.isMultipleSignature());
		
		Label labelVisibleSign = new Label(container, SWT.NONE);
		labelVisibleSign.setText("Visible Signature in doc: ");
		labelVisibleSign.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		visibleSignature = new Button(container,SWT.CHECK);
		visibleSignature.setToolTipText("Visible signature in the document");
		visibleSignature.setSelection(pdfsignatureparams.isVisibleSignature());

		setControl(container);
		// Every control starts with a value, so the page counts as complete at once and the user
		// may go on without changing anything.
		setPageComplete(true);
	}
	
	/**
	 * Reads the live widget, so it is only valid once createControl has run and before the
	 * controls are disposed.
	 */
	public boolean isMultipleSignature() {
		return allowMultipleSignature.getSelection(); 
	}
	
	public boolean isVisibleSignature() {
		return visibleSignature.getSelection(); 
	}
	
	/**
	 * Returns the index in FORMAT_ITEMS, or -1 if the combo has no selection.
	 */
	public int getSignatureFormat() {
		return format.getSelectionIndex(); 
	}
	
	public int getDocumentCertification() {
		return Certification.getSelectionIndex();
	}
	
	/**
	 * Returns false whatever the selections are.
	 */
	public boolean canFinish() {
		return false;
	}

}

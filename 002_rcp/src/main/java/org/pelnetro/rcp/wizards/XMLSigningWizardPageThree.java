/*
 * Collects XML signature settings through combos, check boxes and a text field, each pre-filled in
 * createControl from the shared parameters by index or flag getters. Only the format combo has a
 * listener; its selection turns the object ID field, the transform combo and the overwrite box on
 * or off. The string getters turn a combo's selection index back into column 1 of the matching
 * family table in XMLSignatureParameters, so combo items must stay in table order. All widgets
 * exist only after createControl, and the wizard reads the getters when it finishes.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.pelnetro.core.signature.XMLSignatureParameters;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.tools.pelneTroTools;

public class XMLSigningWizardPageThree extends WizardPage implements
		IWizardPage, Listener {
	private static Logger log = Logger
			.getLogger(XMLSigningWizardPageThree.class);
	private Button insertCRLs, insertTS, overwriteoriginal, dtdValidation;
	private Combo format, canonical, transform, sigAlg, sigDigest;
	private Text objectID;
	private Composite container;
	/**
	 * Read only for initial widget values; this page never writes to it.
	 */
	private XMLSignatureParameters xmlsignatureparams;

	public XMLSigningWizardPageThree(XMLSignatureParameters xmlsignparams) {
		super("XML DSig Signing");
		setTitle("XML DSig Wizard 3/3");
		setDescription("Please select your XML DSig signature settings.");
		setImageDescriptor(GUIIcons.WIZARD_SIGN_IMG);
		xmlsignatureparams = xmlsignparams;
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.SINGLE);
		// Two equal-width columns, each row a right-aligned label and a left-aligned control.
		container.setLayout(new GridLayout(2, true));

		Label labelFormat = new Label(container, SWT.NONE);
		labelFormat.setText("Signature Format : ");
		labelFormat.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		format = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		format.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		// Item i of the combo is row i of the family table, which the getters use to map the
		// selection back.
		format.setItems(pelneTroTools
				.getLabel4Combo(XMLSignatureParameters.XMLSigFormatFamilies));
		// The preset index must lie inside the table; an index outside it leaves no item selected,
		// and getSignatureFormat then returns -1.
		format.select(xmlsignatureparams.getFormatAsInt());
		// Only the format combo reports changes; the other combos are read only when the wizard
		// finishes.
		format.addListener(SWT.Selection, this);

		Label labelTransform = new Label(container, SWT.NONE);
		labelTransform.setText("XML Doc Transform : ");
		labelTransform.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		transform = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		transform.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		transform.setItems(pelneTroTools
				.getLabel4Combo(XMLSignatureParameters.XMLTransformFamilies));
		transform.select(xmlsignatureparams.getTransformAsInt());

		Label labelCanonical = new Label(container, SWT.NONE);
		labelCanonical.setText("XML Doc Canonical : ");
		labelCanonical.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		canonical = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		canonical.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		canonical.setItems(pelneTroTools
				.getLabel4Combo(XMLSignatureParameters.XMLCanonicalFamilies));
		canonical.select(xmlsignatureparams.getCanonicalAsInt());

		Label labelDigest = new Label(container, SWT.NONE);
		labelDigest.setText("Digest algorithm : ");
		labelDigest.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		sigDigest = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		sigDigest.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		sigDigest.setItems(pelneTroTools
				.getLabel4Combo(XMLSignatureParameters.XMLHashAlgFamilies));
		sigDigest.select(xmlsignatureparams.getDigestAlgAsInt());

		Label labelSigAlg = new Label(container, SWT.NONE);
		labelSigAlg.setText("Signature algorithm : ");
		labelSigAlg.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		sigAlg = new Combo(container, SWT.READ_ONLY | SWT.BORDER);
		sigAlg.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		sigAlg.setItems(pelneTroTools
				.getLabel4Combo(XMLSignatureParameters.XMLSigAlgFamilies));
		sigAlg.select(xmlsignatureparams.getSignatureAlgAsInt());

		Label labelOverwrite = new Label(container, SWT.NONE);
		labelOverwrite.setText("Overwrite xml source file.");
		labelOverwrite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		overwriteoriginal = new Button(container, SWT.CHECK);
		overwriteoriginal.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		overwriteoriginal.setToolTipText("Overwrite xml file ");
		overwriteoriginal.setSelection(xmlsignatureparams
				.isOverwritesignedfile());

		Label labelDTDValidation = new Label(container, SWT.NONE);
		labelDTDValidation.setText("Enable DTD Validation.");
		labelDTDValidation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		labelDTDValidation.setEnabled(true);
		dtdValidation = new Button(container, SWT.CHECK);
		dtdValidation
				.setToolTipText("Enable DTD download for XML Document syntax verification");
		dtdValidation.setSelection(xmlsignatureparams.isDTDValidation());
		dtdValidation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		dtdValidation.setEnabled(true);

		Label labelInsertCRL = new Label(container, SWT.NONE);
		labelInsertCRL.setText("Insert CRL in signature.");
		labelInsertCRL.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// The CRL and timestamp rows are disabled, so the user cannot change them, but the getters
		// still return the preset values.
		labelInsertCRL.setEnabled(false);
		insertCRLs = new Button(container, SWT.CHECK);
		insertCRLs.setToolTipText("Insert CRL to improve signature quality");
		insertCRLs.setSelection(xmlsignatureparams.isInsertCRLs());
		insertCRLs.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		insertCRLs.setEnabled(false);

		Label labelInsertTimestamp = new Label(container, SWT.NONE);
		labelInsertTimestamp.setText("Insert Timestamp in signature.");
		labelInsertTimestamp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		labelInsertTimestamp.setEnabled(false);
		insertTS = new Button(container, SWT.CHECK);
		insertTS.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		insertTS.setToolTipText("Insert Timestamp to improve signature quality");
		insertTS.setSelection(xmlsignatureparams.isInsertTimestamp());
		insertTS.setEnabled(false);

		Label labelLocation = new Label(container, SWT.NONE);
		labelLocation.setText("ObjectID : ");
		labelLocation.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		labelLocation.setEnabled(false);
		objectID = new Text(container, SWT.SINGLE | SWT.BORDER);
		// SWT's Text.setText rejects null, so getObjectIds must return a string.
		objectID.setText(xmlsignatureparams.getObjectIds());
		objectID.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Starts disabled; handleEvent enables it only when the enveloping format is chosen.
		objectID.setEnabled(false);

		setControl(container);
		setPageComplete(true);
	}

	/**
	 * These enable rules run only on a selection event; until then the enabled states set in
	 * createControl stay in force, whatever format was preset.
	 */
	public void handleEvent(Event event) {
		if (event.widget == this.format) {
			// Logs column 1 of the chosen format row.
			log.debug("Signature format selected : "
					+ XMLSignatureParameters.XMLSigFormatFamilies[this.format
							.getSelectionIndex()][1]);
			if (this.format.getSelectionIndex() == XMLSignatureParameters.FORMAT_ENVELOPING) {
				objectID.setEnabled(true);
			} else {
				objectID.setEnabled(false);
			}

			// The selection is compared with the literal index 1, not a named constant.
			if (this.format.getSelectionIndex() == 1) {
				transform.setEnabled(true);
			} else {
				transform.setEnabled(false);
			}

			if (this.format.getSelectionIndex() == XMLSignatureParameters.FORMAT_ENVELOPED) {
				overwriteoriginal.setEnabled(true);
			} else {
				overwriteoriginal.setEnabled(false);
			}

		}
		// Re-applies the current completion state, which also makes the wizard update its buttons.
		setPageComplete(isPageComplete());
	}

	/**
	 * Returns the raw index, not a table string like the other combo getters.
	 */
	public int getSignatureFormat() {
		return this.format.getSelectionIndex();
	}

	/**
	 * Column 1 of the row at the combo's index, e.g. the third item gives
	 * XMLTransformFamilies[2][1]; a disabled combo still reports its selection.
	 */
	public String getXMLTransform() {
		return XMLSignatureParameters.XMLTransformFamilies[transform
				.getSelectionIndex()][1];
	}

	/**
	 * Same mapping as getXMLTransform over the canonical table.
	 */
	public String getXMLCanonical() {
		return XMLSignatureParameters.XMLCanonicalFamilies[canonical
				.getSelectionIndex()][1];
	}

	/**
	 * Same mapping over the digest algorithm table.
	 */
	public String getDigestAlg() {
		return XMLSignatureParameters.XMLHashAlgFamilies[sigDigest
				.getSelectionIndex()][1];
	}

	/**
	 * Same mapping over the signature algorithm table.
	 */
	public String getSignatureAlg() {
		return XMLSignatureParameters.XMLSigAlgFamilies[sigAlg
				.getSelectionIndex()][1];
	}

	/**
	 * Disabled check boxes still report their state, here the preset value.
	 */
	public boolean isCRLsInSignature() {
		return this.insertCRLs.getSelection();
	}

	public boolean isTSInSignature() {
		return this.insertTS.getSelection();
	}

	/**
	 * Reports the box's state even while the format leaves it disabled.
	 */
	public boolean isOverwriteOriginalFile() {
		return this.overwriteoriginal.getSelection();
	}

	public boolean isDTDValidation() {
		return this.dtdValidation.getSelection();
	}

	/**
	 * Returns the field's text even when it is disabled.
	 */
	public String getObjectID() {
		return objectID.getText();
	}
}

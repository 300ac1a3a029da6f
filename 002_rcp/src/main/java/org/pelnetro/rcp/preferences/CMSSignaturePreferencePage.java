package org.pelnetro.rcp.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.pelnetro.core.signature.CMSSignatureParameters;
import org.pelnetro.rcp.Activator;

/**
 * This class represents a preference page
 * that is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class CMSSignaturePreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
	
	public static final String ID = "org.pelnetro.rcp.preferences.CMSSignaturePreferencePage"; 
		
	private ComboFieldEditor signatureDigestAlg;
	private BooleanFieldEditor cmsdetached ;
	private BooleanFieldEditor cmsinsertCRLs ;

	public CMSSignaturePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		// Values are saved in the plug-in's preference store under the keys given to the field
		// editors.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Set your default cms signature settings here");
	}

	public void init(IWorkbench workbench) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {
		
		// The key "CMSHashAlgorithm" is the store key. CMSHashAlgFamilies must be an array of
		// {label, value} rows, as ComboFieldEditor requires.
		signatureDigestAlg = new ComboFieldEditor("CMSHashAlgorithm","&CMS Hash algorithm : ", CMSSignatureParameters.CMSHashAlgFamilies, getFieldEditorParent());
		addField(signatureDigestAlg);
		
		// Style 0 is BooleanFieldEditor.DEFAULT, which puts the checkbox before its label.
		cmsdetached  = new BooleanFieldEditor("CMSDetachedSignature","&Detached CMS Signature", 0, getFieldEditorParent());
		addField(cmsdetached);

	}


	/**
	 * Only delegates, so the default field validation and page state handling are kept.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
		super.propertyChange(event);
		
	}

	@Override
	public boolean performOk() {
		return super.performOk();
	}
}

package org.pelnetro.rcp.preferences;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PathEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.rcp.Activator;
import org.pelnetro.rcp.EPReferences;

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

public class PelneTroPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	private static Logger log = Logger.getLogger(PelneTroPreferencePage.class);

	public static final String ID = "org.pelnetro.rcp.preferences.PelneTroPreferencePage"; 
	/**
	 * Each row is {label, stored value}, and the stored value is the log4j level name. For
	 * example, the label WARNING stores "WARN".
	 */
	private static final String[][] LoglevelFamilies = new String[][]{ {"OFF",  Level.OFF.toString()},
		{"FATAL", Level.FATAL.toString()},{"ERROR", Level.ERROR.toString()}, 
			{"WARNING", Level.WARN.toString()}, {"INFO", Level.INFO.toString()}, {"DEBUG", Level.DEBUG.toString()},
			{"ALL",Level.ALL.toString()}};
	
	PathEditor localdocspath; 
	FileFieldEditor localpsafepath;	
	RadioGroupFieldEditor loglevel; 	

	public PelneTroPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("pelneTro Configuration");
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		
	  	/* ---- LocalDocument Path  editor ---- */
		localdocspath = new PathEditor ("LocalDocumentPath",
				"&Local documents Directories :",
				"Choose a Path",
				getFieldEditorParent());
		addField(localdocspath);
		
		// Seven columns put all seven levels on one row, and the final true wraps them in a group
		// box.
		loglevel =  new RadioGroupFieldEditor("Log4J.level","&pelneTro Log level : ",7,LoglevelFamilies,getFieldEditorParent(),true); 
		addField(loglevel);

		
	}

	public void init(IWorkbench workbench) {
		// Unused
	}
	
	@Override
	public boolean performOk() {
		
		// The fields are written to the store first. The log level and the documents view are only
		// updated afterwards.
		boolean save = super.performOk();
		// The documents view is refreshed only when a reference to it is registered, so the page
		// works before that view exists.
		PelneTroManager.setLogLevel(PelneTroManager.getInstance().getSettings().getEPLogLevel());
		//refresh documents view
		if (EPReferences.getInstance().getDocviews()!= null)
				EPReferences.getInstance().getDocviews().refreshView();
		
		// The result of storing the fields is returned unchanged by the follow-up steps.
		return save;
		
	}
}

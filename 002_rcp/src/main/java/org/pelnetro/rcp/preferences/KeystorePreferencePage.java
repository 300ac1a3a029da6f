package org.pelnetro.rcp.preferences;

import org.apache.log4j.Logger;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.pelnetro.core.interfaces.PelneTroSettings;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.Activator;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.tools.KeystoreFieldEditor;
import org.pelnetro.rcp.tools.pelneTroTools;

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

public class KeystorePreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
	
	private static Logger log = Logger.getLogger(KeystorePreferencePage.class);
	
	public static final String ID = "org.pelnetro.rcp.preferences.KeystorePreferencePage"; 
	

	ComboFieldEditor certstoretype; 
	KeystoreFieldEditor  localfilekeystorepath;
	FileFieldEditor localpkcs11libpath; 
	IntegerFieldEditor localpkcs11slotid;
	
	
	String initialKeystoretype;
	String initialfile;
	int initialPKCS11Slot;
	
	/**
	 * Captured when the page is constructed and used by createFieldEditors. performOk fetches its
	 * own copy.
	 */
	PelneTroSettings settings = PelneTroManager.getInstance().getSettings();

	public KeystorePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("Set your personal keystore that contain your signature keypair/certificate");
		
		// performOk calls initialKeystoretype.equals, so it depends on createFieldEditors having
		// set these fields first.
		initialKeystoretype = null;
		initialfile = null;
	}

	public void init(IWorkbench workbench) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	protected void createFieldEditors() {
		
	  	/* Personal keystore type  editor */
		certstoretype = new ComboFieldEditor("UserKeystoreType","&Choose your key container",EPKeystoreManager.certStoreFamilies,getFieldEditorParent());
		addField(certstoretype);
		
			/* PKCS#12 File path  editor */
			localfilekeystorepath = new KeystoreFieldEditor("UserPKCS12FilePath","PKCS#12 File :", true, getFieldEditorParent());
			// An empty path is accepted so the page stays valid while no file-based keystore is
			// selected.
			localfilekeystorepath.setEmptyStringAllowed(true);
			addField(localfilekeystorepath);
			
			/* PKCS#11 Library File editor  */
			localpkcs11libpath = new FileFieldEditor("pkcs11Path","PKCS#11 Library  : ", getFieldEditorParent());
			addField(localpkcs11libpath);
			
			/* PKCS#11 Slot ID editor  */
			localpkcs11slotid = new IntegerFieldEditor ("pkcs11SlotID","PKCS#11 Slot ID  : ",getFieldEditorParent());
			addField(localpkcs11slotid);
		
		
		// initialfile holds either the PKCS#11 library path or the keystore file path. When a
		// file keystore type is set, the else branch below overwrites it.
		initialfile = settings.getPKCS11LibraryPath();
		// PKCS#11 fields are editable only on Java 1.5 or later with PKCS#11 selected.
		if (!JVMSettings.isJava15Min() || ! EPKeystoreManager.isPKCS11Used()){
			localpkcs11libpath.setEnabled(false,getFieldEditorParent());
			localpkcs11slotid.setEnabled(false, getFieldEditorParent());
		}
		
		// An empty type means no file-based keystore is selected.
		if (FileKeystore.getFileKeystoreType().equals("")){
			localfilekeystorepath.setEnabled(false,getFieldEditorParent());
		}else{
			setKeystoreFileFieldEditor(FileKeystore.getFileKeystoreType());
			initialfile =  localfilekeystorepath.getStringValue();
		}
		
		//remember initial settings
		initialKeystoretype = settings.getKeyStoreType();
		// Baselines that performOk compares against to decide whether the keystore must be
		// reinitialised.
		initialPKCS11Slot = settings.getPKCS11SlotId();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
		super.propertyChange(event);
		
		// This listener receives events from every field editor on the page. Values are compared
		// as strings, and only combo changes act below.
		final String selectedPersonalstore = event.getNewValue().toString();
		String oldselectedPersonalstore = event.getOldValue().toString();
		
		if ((!selectedPersonalstore.equals(oldselectedPersonalstore)) && ( event.getSource() instanceof ComboFieldEditor)){
			
			//PKCS#11
			if (selectedPersonalstore.equals("PKCS11") &&( JVMSettings.isJava15Min())){
				//PKCS11 enabled only for Java 1.5 Min
					localpkcs11libpath.setEnabled(true, getFieldEditorParent());
					localpkcs11slotid.setEnabled(true, getFieldEditorParent());
				}
			else{
				 localpkcs11libpath.setEnabled(false,getFieldEditorParent());
				 localpkcs11slotid.setEnabled(false, getFieldEditorParent());
				}
			
			 //Keystore File
			if (selectedPersonalstore.equals("PKCS12") || selectedPersonalstore.equals("JKS") || selectedPersonalstore.equals("JCEKS") || selectedPersonalstore.equals("UBER") || selectedPersonalstore.equals("CMSKS") || selectedPersonalstore.equals("BKS")){
					// These six types must match the cases handled in setKeystoreFileFieldEditor.
					setKeystoreFileFieldEditor(selectedPersonalstore);
				}
			else{
					localfilekeystorepath.setEnabled(false, getFieldEditorParent());
				}
		
			//unsupported PKCS11 or SunMSCAPI is set | warn
		if (	 selectedPersonalstore.equals("PKCS11") && !JVMSettings.isJava15Min())
					pelneTroTools.errorMessage("Sorry, this feature is only available with Java 1.5 Min and.\r\n"
							+ "Please change");
			
			// SunMSCAPI needs both Windows and Java 1.6 or later. The selection is only warned
			// about and still kept.
			if (	 selectedPersonalstore.equals("SunMSCAPI") && ((!JVMSettings.isWindowsOS()) || (!JVMSettings.isJava16Min())))
				pelneTroTools.errorMessage("Sorry, this feature is only available with Windows and Java 1.6 Min.\r\n"
							+ "Please change");
		
		}
		
	}
	
	
	/**
	 * Repoints the single file editor to the preference key of the given type and loads that key's
	 * last saved path, so each type keeps its own file. BKS and UBER share UserBCFilePath, so
	 * switching between them shows the same path.
	 */
	private void setKeystoreFileFieldEditor(String storetype) {
		
		String labelText = null;
		String latest_filename = null;
		String[] keystorefilefilter = null;
		IPreferenceStore ips = Activator.getDefault().getPreferenceStore();
		if (storetype.equals("PKCS12")){
			//PKCS12
				labelText  ="PKCS#12 file (*.p12) :      ";
				keystorefilefilter = new String[]{"*.p12"};
					 latest_filename= ips.getString("UserPKCS12FilePath");
					// setPreferenceName changes the key that store() writes to on OK.
					localfilekeystorepath.setPreferenceName("UserPKCS12FilePath");
		}
		if (storetype.equals("JKS")){
			//JKS
			labelText  ="JKS file (*.jks) :";
			keystorefilefilter = new String[]{"*.jks"};
			latest_filename= ips.getString("UserJKSFilePath");
			localfilekeystorepath.setPreferenceName("UserJKSFilePath");
		}
		if (storetype.equals("JCEKS")){
			//JCEKS
			labelText  ="JCEKS file (*.jceks) :";
			// JCEKS also accepts *.jks files.
			keystorefilefilter = new String[]{"*.jceks","*.jks"};
			latest_filename= ips.getString("UserJCEKSFilePath");
			localfilekeystorepath.setPreferenceName("UserJCEKSFilePath");
		}
		if (storetype.equals("BKS")){
			//BKS
			labelText  ="BouncyCastle file (*.bks) :";
			keystorefilefilter = new String[]{"*.bks"};
			latest_filename= ips.getString("UserBCFilePath");
			localfilekeystorepath.setPreferenceName("UserBCFilePath");
		}
		if (storetype.equals("UBER")){
			//UBER
			labelText  ="BouncyCastle file (*.uber) :";
			keystorefilefilter = new String[]{"*.uber"};
			latest_filename= ips.getString("UserBCFilePath");
			localfilekeystorepath.setPreferenceName("UserBCFilePath");
		}
		if (storetype.equals("CMSKS")){
			//CMSKS
			labelText  ="IBM CMS Keystore file (*.kdb) :";
			keystorefilefilter = new String[]{"*.kdb"};
			latest_filename= ips.getString("UserKDBFilePath");
			localfilekeystorepath.setPreferenceName("UserKDBFilePath");
		}
		
		localfilekeystorepath.setLabelText(labelText);
		localfilekeystorepath.setStringValue(latest_filename);
		localfilekeystorepath.setFileExtensions(keystorefilefilter);
		localfilekeystorepath.setEnabled(true, getFieldEditorParent());

	}
	
	@Override
	public boolean performOk() {
		
		// Fields are stored before the checks below. Returning false keeps the dialog open but
		// does not undo the stored values.
		boolean save = super.performOk();
		
		// The keystore is reinitialised only when the type, PKCS#11 library or slot, or keystore
		// file differs from the values recorded in createFieldEditors.
		PelneTroSettings settings = PelneTroManager.getInstance().getSettings();
		
		//try to initialize CMS Keystore (IBM CMS only)
		if (EPKeystoreManager.isCMSKSUsed() && !EPCryptoProviderManager.LoadIBMCMSKSProvider()){
						// A CMSKS keystore can only be used once the IBM provider has loaded.
						pelneTroTools.errorMessage("Failed to initialize IBM CMSProvider, please change it.\r\n"
								+ " To use it, use IBM JVM or add ibmcmsprovider.jar to your $JAVA_HOME\\lib\\ext directory.");
						return false;
			}
		// then  check wether keystore type has changed
		if (!initialKeystoretype.equals(settings.getKeyStoreType()) 
											//check for slot ID & PKCS#11 Lib has changed if used
				||  (EPKeystoreManager.isPKCS11Used()  && !initialfile.equals(settings.getPKCS11LibraryPath())) 
											//check for Filename  has changed if used
				|| (!FileKeystore.getFileKeystoreType().equals("") && !initialfile.equals(localfilekeystorepath.getStringValue())) 
											//check for Slot ID has changed if used
				||( (EPKeystoreManager.isPKCS11Used()  && initialPKCS11Slot != settings.getPKCS11SlotId()))){
			
			//re-Initialize new user keystore
				if (!EPKeystoreManager.getInstance().initUserKeystore())
					return false;
					//load key list
					if (!EPKeystoreManager.getInstance().getUserkeystore().loadKeyStore()){
						
						// Reached when reinitialisation succeeded but the keystore could not be
						// opened.
						pelneTroTools.errorMessage("Failed to Open Keystore.\r\n" +
								"Please retry, change or cancel.");
						return false;
					}
				}
		
			//restart tracking thread
				EPKeystoreManager.getInstance().startTrackingThread();
			
	 	//refresh users view
		if (EPReferences.getInstance().getUsercertview()!= null)
				EPReferences.getInstance().getUsercertview().refreshView();
		
		// Every path that reaches here has restarted the tracking thread and refreshed the users
		// view, whether or not the keystore changed.
		return save;
		
	}


}

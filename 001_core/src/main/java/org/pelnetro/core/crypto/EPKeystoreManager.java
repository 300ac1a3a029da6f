/*
 * Chooses and builds the user keystore and the trust store from the keystore type in the
 * application settings. Each static check compares that setting with one configuration name, and
 * initUserKeystore and initTrustKeystore use these checks to pick a hardware, Windows or file
 * keystore. getCertStoreFamilies lists the keystore kinds offered for selection; some entries
 * depend on the OS, the Java version and whether the IBM CMS provider can be loaded. A single
 * shared instance is created on first request, and for PKCS#11 it can also start a token tracking
 * thread.
 */
package org.pelnetro.core.crypto;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.pelnetro.core.crypto.keystore.HardwareKeyStore;
import org.pelnetro.core.crypto.keystore.MSCAPIKeystore;
import org.pelnetro.core.crypto.keystore.smartcard.TrackingThread;
import org.pelnetro.core.interfaces.ITrustStore;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.JVMSettings;

/**
 * Keystore logical manager for file based keystores and certificates Keystores
 */
public class EPKeystoreManager {

    private static Logger			log					= Logger.getLogger(EPKeystoreManager.class);
    
    // MSCAPI Keystore
    public static final String		MSCAPI_CONFIGNAME	= "SunMSCAPI";
    
    // PKCS11 Keystore
    public static final String		PKCS11_CONFIGNAME	= "PKCS11";
    
    // File based Keystores
    public static final String		JKS_CONFIGNAME		= "JKS";
    public static final String		JCEKS_CONFIGNAME	= "JCEKS";
    public static final String		PKCS12_CONFIGNAME	= "PKCS12";
    public static final String		BC_CONFIGNAME	    = "BKS";
    public static final String      UBER_CONFIGNAME         = "UBER";
    public static final String      KDB_CONFIGNAME          = "CMSKS";
    
    /**
     * Holds only the file formats opened by path; MSCAPI, PKCS11 and CMSKS are not included.
     */
    public static final String[] KSFILEFORMAT = {JKS_CONFIGNAME, JCEKS_CONFIGNAME, PKCS12_CONFIGNAME, BC_CONFIGNAME, UBER_CONFIGNAME};

    /**
     * Refilled by every constructor call, so it reflects the environment at the time the latest
     * instance was built.
     */
    public static String			 certStoreFamilies[][]	= null;

    private static EPKeystoreManager	singleton			= null;

    private TrackingThread			myTrackingSystem	= null;

    private IUserKeystore			myuserkeystore		= null;
    private ITrustStore				mytrustkeystore		= null;

    public static EPKeystoreManager getInstance() {

	// The object is instantiated once only when the first client requests
	// the reference.
	if (singleton == null) {
	    singleton = new EPKeystoreManager();
	}
	return singleton;
    }

    public EPKeystoreManager() {

	certStoreFamilies = getCertStoreFamilies();
    }

    /**
     * Each row is {display label, configuration name}, in the order added here with PKCS#11 last.
     * Example: on Windows with Java 1.6 or later and no CMS provider, there are 7 rows with
     * Microsoft CAPICOM first.
     */
    public String[][] getCertStoreFamilies() {

	ArrayList<String[]> families = new ArrayList<String[]>();

	// Add Microsoft CAPICOM only if JDK 1.6 min and Windows OS
	if (JVMSettings.isWindowsOS() && JVMSettings.isJava16Min()) {
	    families.add(new String[] { "Microsoft CAPICOM", MSCAPI_CONFIGNAME });
	}
	families.add(new String[] { "JKS File", JKS_CONFIGNAME });
	families.add(new String[] { "JCEKS File", JCEKS_CONFIGNAME });
	families.add(new String[] { "PKCS#12 File", PKCS12_CONFIGNAME });
	families.add(new String[] { "BC/BKS File (BouncyCastle)", BC_CONFIGNAME });
	families.add(new String[] { "UBER File (BouncyCastle)", UBER_CONFIGNAME });
	
	// If initCryptoProviders has not run yet, this call may register the IBM CMS provider as a
	// side effect.
	if (EPCryptoProviderManager.LoadIBMCMSKSProvider()) {
		families.add(new String[] { "KDB File (CMSKS-IBM)", KDB_CONFIGNAME });
	}
	
	families.add(new String[] { "PKCS#11 Token (smartcard, usb token,...)", PKCS11_CONFIGNAME });

	return families.toArray(new String[][] {});
    }

    /**
     * Return the configured User Keystore
     * 
     * @return
     */
    public IUserKeystore getUserkeystore() {
	// Built on the first call; null is returned when initUserKeystore reports failure, and a
	// keystore that does not exist yet is initialized before it is returned.
	if (myuserkeystore == null) {
	    if (!initUserKeystore()) {
	        return null;
	    }

	    if (!myuserkeystore.exists()) {
		myuserkeystore.initialize();
	    }
	}

	return myuserkeystore;
    }

    /**
     * Return the configured Trust Keystore
     * 
     * @return
     */
    public ITrustStore getTrustStore() {

	// Null until initTrustKeystore has been called.
	return mytrustkeystore;
    }

    /**
     * Initialize the trust keystore
     * 
     * @return
     */
    public boolean initTrustKeystore() {
	log.debug("Loading trust keystore");

	// If CAPICOM is used as crypto provider, use Trust MSCAPI keystore
	// location
	if (isCAPICOMUsed()) {
	    mytrustkeystore = new MSCAPIKeystore();
	} else {
	    // Otherwise the JRE's own cacerts file, read as JKS, serves as the trust store.
	    String JRETrustStore = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
		    + File.separator + "cacerts";
	    mytrustkeystore = new FileKeystore(JKS_CONFIGNAME, JRETrustStore);
	}

	return mytrustkeystore.loadTrustStore();
    }

    /**
     * Initialize the user keystore
     * 
     * @return
     */
    public boolean initUserKeystore() {
	log.debug("Loading user keystore");

	// PKCS11 is checked first. Success depends on whether the hardware keystore's PKCS#11 bridge
	// loaded, and the object is kept even when it did not load.
	if (isPKCS11Used()) {

	    myuserkeystore = new HardwareKeyStore();
	    return ((HardwareKeyStore) myuserkeystore).isPkcs11BridgeLoaded();

	}

	if (isCAPICOMUsed()) {

	    myuserkeystore = new MSCAPIKeystore();

	    return true;
	} else if (isBCUsed() || isJCEKSUsed() || isJKSUsed() || isPKCS12Used() || isCMSKSUsed() || isUBERUsed()) {

	    // Every file format uses the keystore path from the settings; the concrete type is taken
	    // from FileKeystore.getFileKeystoreType.
	    myuserkeystore = new FileKeystore(FileKeystore.getFileKeystoreType(), PelneTroManager.getInstance()
		    .getSettings().getFileKeystorePath());

	    return true;
	} else {

	    // For an unknown type name, no keystore is created.
	    return false;
	}
    }

    public void startTrackingThread() {
	// Any previous tracker is stopped before a new one may be created.
	if (myTrackingSystem != null) {
	    myTrackingSystem.stop();
	}

	// Only for PKCS11 tracker
	if (isPKCS11Used()) {
	    try {
		// The sleep time comes from the settings; a failure to create or start the thread is only
		// logged, and the caller is not told.
		myTrackingSystem = new TrackingThread(PelneTroManager.getInstance().getSettings()
			.getPKCS11TrackingSleepTime());
		myTrackingSystem.start();
		log.info("Token Tracking thread for PKCS11 started");
	    } catch (Exception e) {
		log.error("PKCS11 Tracking thread not started : " + e.getLocalizedMessage(), e);
	    }
	}
    }

    public static boolean isPKCS11Used() {

	// Each of these checks needs settings set on PelneTroManager and compares names
	// case-sensitively.
	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(PKCS11_CONFIGNAME);
    }

    public static boolean isPKCS12Used() {

	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(PKCS12_CONFIGNAME);
    }

    public static boolean isBCUsed() {

	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(BC_CONFIGNAME);
    }

    public static boolean isUBERUsed() {

    	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(UBER_CONFIGNAME);
    }
    	        
    public static boolean isJKSUsed() {

	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(JKS_CONFIGNAME);
    }

    public static boolean isJCEKSUsed() {

	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(JCEKS_CONFIGNAME);
    }
    
    public static boolean isCMSKSUsed() {

        return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(KDB_CONFIGNAME);
    }

    public static boolean isCAPICOMUsed() {

	return PelneTroManager.getInstance().getSettings().getKeyStoreType().equals(MSCAPI_CONFIGNAME);
    }

}

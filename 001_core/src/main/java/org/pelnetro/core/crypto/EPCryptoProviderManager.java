/*
 * Registers JCE security providers with java.security.Security and keeps the provider objects it
 * creates in static fields. initCryptoProviders adds Bouncy Castle and tries the IBM CMS keystore
 * provider, and the providersLoaded flag stops it from doing this a second time. For tokens,
 * InitPKCS11Provider writes a PKCS#11 configuration file from the settings held by
 * PelneTroManager. LoadPKCS11Provider then builds a PKCS#11 provider for the JRE vendor from that
 * file and records which keystore type name it serves. The isUsing checks compare the loaded
 * PKCS#11 provider's name with the simple class names of known implementations.
 */
package org.pelnetro.core.crypto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.tools.JVMSettings;

/**
 * JCE Crypto provider manager
 */
public class EPCryptoProviderManager {

    private static Logger					log							= Logger.getLogger(EPCryptoProviderManager.class);

    /**
     * Becomes true once initCryptoProviders has run; after that, LoadIBMCMSKSProvider no longer
     * registers anything and only reports what was loaded earlier.
     */
    private static boolean					providersLoaded				= false;
    private static Provider					currentPKCS11SecurityProvider	= null;
    private static Provider					currentBCSecurityProvider	= null;
    private static Provider					currentIBMCMSKSSecurityProvider	= null;
    
    /**
     * Keystore type name for the loaded PKCS#11 provider, set by LoadPKCS11Provider: "PKCS11" for
     * the JDK provider and "PKCS11IMPLKS" for the IBM one.
     */
    private static String					KeystoreImpl				= null;

    /**
     * Fully qualified class names; isUsingPKCS11Impl uses only the part after the last dot.
     */
    private static final String				PKCS11_IBM_PROVIDER			= "com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl";
    private static final String				PKCS11_SUN_PROVIDER			= "sun.security.pkcs11.SunPKCS11";
    private static final String				PKCS11_IAIK_PROVIDER		= "iaik.pkcs.pkcs11.provider.IAIKPkcs11";
    private static final String             IBM_CMSKS_PROVIDER          = "com.ibm.security.cmskeystore.CMSProvider";

    /**
     * Retrieve the provider
     * 
     * @param provider
     * @return
     * @throws NoSuchProviderException
     */
    static Provider getProvider(String provider) throws NoSuchProviderException {

	// Looks the provider up by its registered name, not by its class.
	Provider prov = Security.getProvider(provider);
	if (prov == null) {
	    throw new NoSuchProviderException("Provider " + provider + " not found");
	}
	return prov;
    }

    public static List<String> getAvailableSecurityProviders() {
	List<String> securityProvider = new ArrayList<String>();

	Provider[] p = Security.getProviders();
	for (int i = 0; i < p.length; i++) {
	    securityProvider.add(p[i].getName());
	}

	return securityProvider;
    }

    public static void initCryptoProviders() {
	if (!providersLoaded) {

	    // Load Bouncy Castle if not already loaded
	    if (currentBCSecurityProvider == null) {
		currentBCSecurityProvider = new BouncyCastleProvider();
		// Security.addProvider returns -1 when a provider with the same name is already installed;
		// the new object is then not registered, but it is still kept in the field.
		int position = Security.addProvider(currentBCSecurityProvider);
		if (position == -1) {
		    log.info("Bouncy Castle Provider already loaded");
		} else {
		    log.info("Bouncy Castle Provider loaded at position : " + position);
		}
	    }
	    
	    if (currentIBMCMSKSSecurityProvider == null) {
	        LoadIBMCMSKSProvider();
	    }

	    providersLoaded = true;
	} else {
	    log.debug("Crypto providers already loaded");
	}
    }

    public static boolean isCryptoProvidersLoaded() {

	return providersLoaded;
    }

    public static boolean InitPKCS11Provider() {
	/**
	 * Before loading the PKCS11 provider, force using local configuration
	 * file if available and accessible
	 */

	String configFile = PelneTroManager.getInstance().getSettings().getPKCS11ConfigFilePath();
	File cfgFile = new File(configFile);

	// The file is rewritten when possible, either when it is missing and its directory is
	// writable, or when it exists and is writable; otherwise an existing file is used as it is.
	if ((!cfgFile.exists() && cfgFile.getAbsoluteFile().getParentFile().canWrite()) || (cfgFile.exists() && cfgFile.canWrite())) {

	    try {
		// Writes three key=value lines: a fixed provider name, then the library path and the slot
		// id from the settings.
		PrintStream p = new PrintStream(new FileOutputStream(configFile));
		p.println("name=pelnetro-pkcs11-config");
		p.println("library=" + PelneTroManager.getInstance().getSettings().getPKCS11LibraryPath());
		p.println("slot=" + PelneTroManager.getInstance().getSettings().getPKCS11SlotId());
		p.close();
	    } catch (FileNotFoundException e) {
		log.error("Writing PKCS#11 configuration file '" + configFile + "' failed", e);
	    }
	}
	else {
	    log.warn("Cannot write PKCS11 Configuration to : " + configFile);
	}

	log.info("Use local PKCS11 Config : " + configFile);

	// Whether it was written now or earlier, the file must exist before the provider is built from
	// it.
	if (!(new File(configFile).exists())) {
	    log.error("SunPKCS11 insertion failed : File " + configFile + " not found");
	    return false;
	}

	return LoadPKCS11Provider();

    }

    public static boolean LoadIBMCMSKSProvider() {
        if (!providersLoaded) {
            try {
                Class myClass = null;
                Constructor myConstructor = null;
                Object myObject = null;

                // Loading by reflection means a missing IBM class or any construction failure ends
                // in the catch below and returns false.
                if (!JVMSettings.isJava15Min()) {
                    log.warn("Cannot Load IBM CMSKS Security Provider ("+IBM_CMSKS_PROVIDER+") if JDK<1.5");
                    return false;
                }
                
                myClass = Class.forName(IBM_CMSKS_PROVIDER);
                myConstructor = myClass.getConstructor();
                myObject = myConstructor.newInstance();

                if (!(myObject instanceof Provider)) {
                    return false;
                }

                Provider cmsks = (Provider) myObject;

                currentIBMCMSKSSecurityProvider = cmsks;
                int position = Security.addProvider(cmsks);
                if (position == -1) {
                    log.info("IBM CMSProvider already loaded");
                } else {
                    log.info("IBM CMSProvider loaded at position : " + position);
                }

            } catch (Exception e) {
                log.warn("Cannot Load IBM CMSProvider to manage KDB Files : " + e.getLocalizedMessage());
                return false;
            } 
        } else {
            // After initCryptoProviders has run, nothing more is loaded; the result only tells
            // whether a CMS provider was kept earlier.
            if (currentIBMCMSKSSecurityProvider != null) {
                return true;
            }
            return false;
        }

        return true;
    }
    
    public static boolean LoadPKCS11Provider() {

	// Load PKCS#11 lib
	try {
	    Class myClass = null;
	    Constructor myConstructor = null;
	    Object myObject = null;

	    String configFile = PelneTroManager.getInstance().getSettings().getPKCS11ConfigFilePath();

	    // The class depends on the JRE vendor and needs Java 1.5 or later; Class.forName throws if
	    // the class is absent, and the catch below turns that into false.
	    if (!JVMSettings.isIBMJRE() && JVMSettings.isJava15Min()) {
		myClass = Class.forName(PKCS11_SUN_PROVIDER);
	    } else if (JVMSettings.isIBMJRE() && JVMSettings.isJava15Min()) {
		myClass = Class.forName(PKCS11_IBM_PROVIDER);
	    } else {
		log.error("Java vendor not supporting PKCS11 Security Provider");
		return false;
	    }

	    if (!JVMSettings.isIBMJRE() && JVMSettings.isJava15Min()) {
		// Since Java 9 the JDK's SunPKCS11 is configured from the file (no InputStream constructor)
		myObject = Security.getProvider("SunPKCS11").configure(configFile);
		KeystoreImpl = "PKCS11";
	    } else if (JVMSettings.isIBMJRE() && JVMSettings.isJava15Min()) {
		// The IBM provider takes the configuration file path in its constructor.
		myConstructor = myClass.getConstructor(String.class);
		myObject = myConstructor.newInstance(configFile);
		KeystoreImpl = "PKCS11IMPLKS";
	    }

	    if (!(myObject instanceof Provider)) {
		return false;
	    }

	    Provider pkcs11 = (Provider) myObject;

	    currentPKCS11SecurityProvider = pkcs11;
	    int position = Security.addProvider(pkcs11);
	    if (position == -1) {
		log.info("PKCS11 Provider already loaded");
	    } else {
		log.info("PKCS11 Provider loaded at position : " + position);
	    }

	    log.info(getAvailableSecurityProviders().toString());

	} catch (Exception e) {
	    log.error("Fail to load PKCS11 Security Provider : " + e.getLocalizedMessage(), e);
	    return false;
	}

	return true;
    }

    public static void removePKCS11Provider() {

	// A PKCS#11 provider must be loaded first; it is removed from Security by name and then
	// forgotten, so the isUsing checks return false afterwards.
	Security.removeProvider(currentPKCS11SecurityProvider.getName());
	currentPKCS11SecurityProvider = null;
    }

    public static Provider getPKCS11Provider() {

	return currentPKCS11SecurityProvider;
    }
    
    public static String getKSImpl() {
        
        return KeystoreImpl;
    }

    public static boolean isUsingIBMPKCS11() {
	return isUsingPKCS11Impl(PKCS11_IBM_PROVIDER);
    }

    public static boolean isUsingSUNPKCS11() {
	return isUsingPKCS11Impl(PKCS11_SUN_PROVIDER);
    }

    public static boolean isUsingIAIKPKCS11() {
	return isUsingPKCS11Impl(PKCS11_IAIK_PROVIDER);
    }

    /**
     * Checks whether the loaded PKCS11 provider matches the given provider class
     */
    private static boolean isUsingPKCS11Impl(String providerName) {

	// The check only passes while the settings select PKCS11. Example: for
	// com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl the prefix is IBMPKCS11Impl, and a loaded
	// provider whose name starts with that prefix matches.
	if (currentPKCS11SecurityProvider != null && providerName != null) {
	    if (EPKeystoreManager.isPKCS11Used()) {
		int lastDotIndex = providerName.lastIndexOf(".");
		String pkcs11ProviderClassName = providerName.substring(lastDotIndex + 1);
		String pkcs11name = currentPKCS11SecurityProvider.getName();
		if (pkcs11name.startsWith(pkcs11ProviderClassName)) {
		    return true;
		}
	    }
	}
	return false;
    }

    public static Provider[] getSecurityProviders() {
	return Security.getProviders();
    }

    public static Set<Provider.Service> getProvidersServices(Provider prov) {
	return prov.getServices();
    }

    public static String getDefaultProviderName() {
	// The name under which Bouncy Castle registers, offered as the default provider.
	return BouncyCastleProvider.PROVIDER_NAME;
    }

}

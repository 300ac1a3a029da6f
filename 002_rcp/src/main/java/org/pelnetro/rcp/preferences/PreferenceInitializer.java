/*
 * Registers a default value for each preference key that RCPSettings reads. setDefault changes
 * only defaults, so values the user has saved still take effect. As a side effect, it also creates
 * the default documents folder.
 */
package org.pelnetro.rcp.preferences;

import java.io.File;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.pelnetro.core.encryption.CMSEncryptionParameters;
import org.pelnetro.core.signature.CMSSignatureParameters;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.Activator;

/**
 * Default values of every preference of the program: the keystore files live in the application
 * directory, the documents in ~/PelneTroDocuments (created if missing).
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Ends with the separator so file names can be appended directly.
		String appdir = JVMSettings.getPelneTroAppDirectory() + File.separator;

		File docs = new File(JVMSettings.getUserHome(), "PelneTroDocuments");
		// Runs at each default initialization, and a folder that already exists is left as it is.
		docs.mkdirs();
		store.setDefault("LocalDocumentPath", docs.getAbsolutePath());
		store.setDefault("Log4J.level", "INFO");

		store.setDefault("UserKeystoreType", "PKCS12");
		store.setDefault("UserPKCS12FilePath", appdir + "pelnetro.p12");
		store.setDefault("UserJKSFilePath", appdir + "pelnetro.jks");
		store.setDefault("UserJCEKSFilePath", appdir + "pelnetro.jceks");
		store.setDefault("UserBCFilePath", appdir + "pelnetro.bks");
		store.setDefault("UserKDBFilePath", appdir + "pelnetro.kdb");
		// RCPSettings reads these empty aliases back as null.
		store.setDefault("KeyStoreSignatureAlias", "");
		store.setDefault("KeyStoreAuthenticationAlias", "");
		store.setDefault("KeyStoreEncryptionAlias", "");

		// SoftHSM2 (Debian's path) when it is installed; the page refuses a missing library file
		File softhsm = new File("/usr/lib/softhsm/libsofthsm2.so");
		// The library default is empty when that file is absent at start-up.
		store.setDefault("pkcs11Path", softhsm.exists() ? softhsm.getPath() : "");
		store.setDefault("pkcs11SlotID", 0);
		store.setDefault("pkcs11ConfigFile", appdir + "pkcs11.cfg");
		// Stored as a long so that getLong reads it back unchanged.
		store.setDefault("pkcs11TrackingSleepTime", 2000L);

		// Password policy: a master switch and one switch per rule, then the minimum counts each
		// rule requires, such as at least 8 characters and 1 number character.
		store.setDefault("SecPolCheck", true);
		store.setDefault("SecPolCheckCharLength", true);
		store.setDefault("SecPolCheckUpperChar", true);
		store.setDefault("SecPolCheckLowerChar", true);
		store.setDefault("SecPolCheckNumberChar", true);
		store.setDefault("SecPolCheckSpecialChar", true);
		store.setDefault("SecPolMinCharLength", 8);
		store.setDefault("SecPolMinUpperChar", 1);
		store.setDefault("SecPolMinLowerChar", 1);
		store.setDefault("SecPolMinNumberChar", 1);
		store.setDefault("SecPolMinSpecialChar", 1);

		// SHA256, detached (.p7s)
		store.setDefault("CMSHashAlgorithm", CMSSignatureParameters.CMSHashAlgFamilies[2][1]);
		store.setDefault("CMSDetachedSignature", true);
		// The first entry of the encryption algorithm families is the default.
		store.setDefault("CMSEncryptionAlgorithm", CMSEncryptionParameters.CMSEncryptionAlgFamilies[0][1]);
	}
}

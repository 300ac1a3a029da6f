/*
 * Implements the core library's settings interface over the plug-in preference store. Each getter
 * reads its key afresh, so changes made in the preferences take effect on the next call. A few
 * values are shaped on the way: the document path list is split, empty aliases become null, and
 * the keystore type selects which file path key is read.
 */
package org.pelnetro.rcp.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.pelnetro.core.interfaces.PelneTroSettings;
import org.pelnetro.rcp.Activator;

/**
 * The settings of the core library, read from the plug-in's preference store (the keys of the
 * preference pages; defaults from PreferenceInitializer). Every call reads the current value.
 */
public class RCPSettings implements PelneTroSettings {

	private static IPreferenceStore store() {
		return Activator.getDefault().getPreferenceStore();
	}

	/**
	 * @return the document folders of the preference "LocalDocumentPath", as PathEditor stores them
	 *         (separated by File.pathSeparator)
	 */
	public static String[] getSecureDocumentPath() {
		ArrayList<String> paths = new ArrayList<String>();
		// Splits on the platform path separator and on line breaks, and empty pieces are dropped.
		// On Unix "/a:/b" gives ["/a", "/b"], and an empty value gives an empty array.
		StringTokenizer st = new StringTokenizer(store().getString("LocalDocumentPath"), File.pathSeparator + "\n\r");
		while (st.hasMoreTokens()) {
			paths.add(st.nextToken());
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * @return the value of key, null when it is empty
	 */
	private static String alias(String key) {
		String alias = store().getString(key);
		// Empty, which is the registered default, means no alias has been chosen.
		return alias.length() == 0 ? null : alias;
	}

	public String getEPLogLevel() {
		return store().getString("Log4J.level");
	}

	public String getKeyStoreType() {
		return store().getString("UserKeystoreType");
	}

	/**
	 * BKS and UBER share the key UserBCFilePath.
	 */
	public String getFileKeystorePath() {
		String type = getKeyStoreType();
		// Types are matched case-sensitively, so "PKCS12" and any unlisted type, such as "jks" in
		// lower case, read UserPKCS12FilePath.
		if (type.equals("JKS")) {
			return store().getString("UserJKSFilePath");
		} else if (type.equals("JCEKS")) {
			return store().getString("UserJCEKSFilePath");
		} else if (type.equals("BKS") || type.equals("UBER")) {
			return store().getString("UserBCFilePath");
		} else if (type.equals("CMSKS")) {
			return store().getString("UserKDBFilePath");
		} else {
			return store().getString("UserPKCS12FilePath");
		}
	}

	public String getKeyStoreSignatureAlias() {
		return alias("KeyStoreSignatureAlias");
	}

	public String getKeyStoreAuthenticationAlias() {
		return alias("KeyStoreAuthenticationAlias");
	}

	public String getKeyStoreEncryptionAlias() {
		return alias("KeyStoreEncryptionAlias");
	}

	public String getPKCS11ConfigFilePath() {
		return store().getString("pkcs11ConfigFile");
	}

	public String getPKCS11LibraryPath() {
		return store().getString("pkcs11Path");
	}

	public int getPKCS11SlotId() {
		// getInt and getLong give 0 when there is no value or the stored text is not a number.
		return store().getInt("pkcs11SlotID");
	}

	public long getPKCS11TrackingSleepTime() {
		// Registered as a long default, so this returns 2000 unless the user has changed it.
		return store().getLong("pkcs11TrackingSleepTime");
	}

	public boolean isSecPolCheck() {
		// Master switch only; the per-rule switches below are separate keys and are returned as
		// stored, whatever this one says.
		return store().getBoolean("SecPolCheck");
	}

	public boolean isSecPolCheckCharLength() {
		return store().getBoolean("SecPolCheckCharLength");
	}

	public boolean isSecPolCheckUpperChar() {
		return store().getBoolean("SecPolCheckUpperChar");
	}

	public boolean isSecPolCheckLowerChar() {
		return store().getBoolean("SecPolCheckLowerChar");
	}

	public boolean isSecPolCheckNumberChar() {
		return store().getBoolean("SecPolCheckNumberChar");
	}

	public boolean isSecPolCheckSpecialChar() {
		return store().getBoolean("SecPolCheckSpecialChar");
	}

	public int getSecPolMinCharLength() {
		// The minimum counts are returned as stored, whatever the matching switch says; the
		// defaults are 8 for length and 1 for the others.
		return store().getInt("SecPolMinCharLength");
	}

	public int getSecPolMinUpperChar() {
		return store().getInt("SecPolMinUpperChar");
	}

	public int getSecPolMinLowerChar() {
		return store().getInt("SecPolMinLowerChar");
	}

	public int getSecPolMinNumberChar() {
		return store().getInt("SecPolMinNumberChar");
	}

	public int getSecPolMinSpecialChar() {
		return store().getInt("SecPolMinSpecialChar");
	}

	public String getCMSHashAlgorithm() {
		// Returns the stored algorithm string, by default the one PreferenceInitializer takes from
		// CMSHashAlgFamilies.
		return store().getString("CMSHashAlgorithm");
	}

	public boolean isCMSDetachedSignature() {
		return store().getBoolean("CMSDetachedSignature");
	}

	public String getCMSEncryptionAlgorithm() {
		return store().getString("CMSEncryptionAlgorithm");
	}
}

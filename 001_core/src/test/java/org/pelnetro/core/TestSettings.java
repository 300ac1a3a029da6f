/*
 * Supplies the core with settings held in public fields. Tests assign these fields directly before
 * passing the object to PelneTroManager. Most getters return a field, some are fixed, and several
 * share one field.
 */
package org.pelnetro.core;

import org.pelnetro.core.interfaces.PelneTroSettings;

/**
 * Settings of the tests: plain fields that each test sets.
 */
public class TestSettings implements PelneTroSettings {

	/**
	 * The keystore file path is left unset here, so each test gives its own file.
	 */
	public String keyStoreType = "PKCS12";
	public String fileKeystorePath;
	public String signatureAlias;
	public String pkcs11ConfigFilePath;
	public String pkcs11LibraryPath;
	public int pkcs11SlotId;
	public boolean secPolCheck = true;
	/**
	 * TestUI's default secret "Secret#123" meets these minimums: 9 characters (at least 8), 1
	 * upper case "S", 5 lower case, 3 digits and 1 special "#".
	 */
	public int minLength = 8, minUpper = 1, minLower = 1, minNumber = 1, minSpecial = 1;

	public String getEPLogLevel() { return "INFO"; }
	public String getKeyStoreType() { return keyStoreType; }
	public String getFileKeystorePath() { return fileKeystorePath; }
	public String getKeyStoreSignatureAlias() { return signatureAlias; }
	/**
	 * The signature alias is also used for authentication and encryption, so one key pair serves
	 * all three uses.
	 */
	public String getKeyStoreAuthenticationAlias() { return signatureAlias; }
	public String getKeyStoreEncryptionAlias() { return signatureAlias; }
	public String getPKCS11ConfigFilePath() { return pkcs11ConfigFilePath; }
	public String getPKCS11LibraryPath() { return pkcs11LibraryPath; }
	public int getPKCS11SlotId() { return pkcs11SlotId; }
	public long getPKCS11TrackingSleepTime() { return 200; }
	/**
	 * All five password checks follow this one flag, so setting it to false turns off every rule
	 * at once.
	 */
	public boolean isSecPolCheck() { return secPolCheck; }
	public boolean isSecPolCheckCharLength() { return secPolCheck; }
	public boolean isSecPolCheckUpperChar() { return secPolCheck; }
	public boolean isSecPolCheckLowerChar() { return secPolCheck; }
	public boolean isSecPolCheckNumberChar() { return secPolCheck; }
	public boolean isSecPolCheckSpecialChar() { return secPolCheck; }
	public int getSecPolMinCharLength() { return minLength; }
	public int getSecPolMinUpperChar() { return minUpper; }
	public int getSecPolMinLowerChar() { return minLower; }
	public int getSecPolMinNumberChar() { return minNumber; }
	public int getSecPolMinSpecialChar() { return minSpecial; }
	/**
	 * The algorithm is held in dotted OID form and is public, so a test can change it.
	 */
	public String cmsHashAlgorithm = "2.16.840.1.101.3.4.2.1";
	public String getCMSHashAlgorithm() { return cmsHashAlgorithm; }
	public boolean cmsDetached = true;
	public boolean isCMSDetachedSignature() { return cmsDetached; }
	public String cmsEncryptionAlgorithm = "2.16.840.1.101.3.4.1.42";
	public String getCMSEncryptionAlgorithm() { return cmsEncryptionAlgorithm; }
}

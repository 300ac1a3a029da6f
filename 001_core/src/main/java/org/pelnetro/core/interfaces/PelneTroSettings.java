package org.pelnetro.core.interfaces;

/**
 * Application settings read by the core library. The program that uses the library gives its own
 * implementation to PelneTroManager.setSettings.
 */
public interface PelneTroSettings {

	/**
	 * @return the log4j level name of the root logger (DEBUG, INFO, WARN, ...)
	 */
	public String getEPLogLevel();

	/**
	 * @return the user keystore type (see EPKeystoreManager *_CONFIGNAME)
	 */
	public String getKeyStoreType();

	/**
	 * @return the path of the file keystore of the configured type
	 */
	public String getFileKeystorePath();

	public String getKeyStoreSignatureAlias();

	public String getKeyStoreAuthenticationAlias();

	public String getKeyStoreEncryptionAlias();

	public String getPKCS11ConfigFilePath();

	public String getPKCS11LibraryPath();

	public int getPKCS11SlotId();

	/**
	 * @return the token polling period in milliseconds
	 */
	public long getPKCS11TrackingSleepTime();

	// password policy
	public boolean isSecPolCheck();

	/**
	 * Each isSecPolCheck* flag turns on the matching getSecPolMin* limit in PasswordPolicyManager.
	 */
	public boolean isSecPolCheckCharLength();

	public boolean isSecPolCheckUpperChar();

	public boolean isSecPolCheckLowerChar();

	public boolean isSecPolCheckNumberChar();

	public boolean isSecPolCheckSpecialChar();

	/**
	 * The limits are minimum counts compared with >=, so a limit of 0 always passes.
	 */
	public int getSecPolMinCharLength();

	public int getSecPolMinUpperChar();

	public int getSecPolMinLowerChar();

	public int getSecPolMinNumberChar();

	public int getSecPolMinSpecialChar();

	// CMS signature (preference keys CMSHashAlgorithm, CMSDetachedSignature)
	/**
	 * @return the digest OID, a value of CMSSignatureParameters.CMSHashAlgFamilies
	 */
	public String getCMSHashAlgorithm();

	/**
	 * True gives a .p7s holding only the signature; false gives a .p7m that also holds the data.
	 */
	public boolean isCMSDetachedSignature();

	// CMS encryption (preference key CMSEncryptionAlgorithm)
	/**
	 * @return the content encryption OID, a value of CMSEncryptionParameters.CMSEncryptionAlgFamilies
	 */
	public String getCMSEncryptionAlgorithm();
}

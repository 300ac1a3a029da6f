package org.pelnetro.core.tools;

import java.io.File;

import org.pelnetro.core.PelneTroManager;

public abstract class DefaulteParapherParameters {
	private String signatureAlias = null;
	private String authenticationAlias = null;
	private String encryptionAlias = null;

	/**
	 * Starts as an empty array so getFileSelection returns no files rather than null until a
	 * selection is set.
	 */
	private File[] files2Sign = new File[0];

	/**
	 * Replaces all three aliases with the keystore settings, including any set through the setters
	 * before the call. Until it runs they are null.
	 */
	protected void loadDefaultParameters() {
		authenticationAlias = PelneTroManager.getInstance().getSettings()
				.getKeyStoreAuthenticationAlias();
		signatureAlias = PelneTroManager.getInstance().getSettings()
				.getKeyStoreSignatureAlias();
		encryptionAlias = PelneTroManager.getInstance().getSettings()
				.getKeyStoreEncryptionAlias();
	}

	/**
	 * @return the signature alias
	 */
	public String getSignatureAlias() {
		return signatureAlias;
	}

	/**
	 * @param pAlias
	 *            the signature alias to set
	 */
	public void setSignatureAlias(String pAlias) {
		signatureAlias = pAlias;
	}

	/**
	 * @return the encryption alias
	 */
	public String getEncryptionAlias() {
		return encryptionAlias;
	}

	/**
	 * @param pAlias
	 *            the encryption alias to set
	 */
	public void setEncryptionAlias(String pAlias) {
		encryptionAlias = pAlias;
	}

	public abstract String getAlias();

	/**
	 * @return the authentification alias
	 */
	public String getAuthenticationAlias() {
		return authenticationAlias;
	}

	/**
	 * @param pAlias
	 *            the authentification alias to set
	 */
	public void setAuthenticationAlias(String pAlias) {
		authenticationAlias = pAlias;
	}

	public File[] getFileSelection() {
		return files2Sign;
	}

	public void setFileSelection(File[] pFile2Sign) {
		files2Sign = pFile2Sign;
	}
}

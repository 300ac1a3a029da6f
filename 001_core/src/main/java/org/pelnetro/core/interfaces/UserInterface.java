package org.pelnetro.core.interfaces;

/**
 * What the core library asks of the user. The program that uses the library gives its own
 * implementation to PelneTroManager.setUI.
 */
public interface UserInterface {

	/**
	 * Ask a keystore passphrase, a PIN or a private key secret
	 * 
	 * @param isNew
	 *            true to define a new secret, false to type an existing one
	 * @param isPK
	 *            true for a private key secret, false for the keystore secret
	 * @param alias
	 *            the private key alias
	 * @return the secret, or null if the user cancelled
	 */
	public String askUserKeystoreSecret(boolean isNew, boolean isPK, String alias);

	/**
	 * @return true if the user answered yes
	 */
	public boolean askUserYesNo(String question);

	/**
	 * Let the user create a new key pair and certificate in the user keystore
	 * 
	 * @return true if a certificate (or a CSR) was created, false if cancelled
	 */
	public boolean askUserNewCertificate();

	/**
	 * Show the keystore settings to the user
	 */
	public void showKeystoreSettings();

	/**
	 * Nothing is returned, so the user can't cancel the operation that shows it.
	 */
	public void infoMessage(String message);

	/**
	 * Refresh the lists that show the user keystore's certificates
	 */
	public void refreshCertificateList();
}

package org.pelnetro.core.encryption;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * An encryption engine for one format. Encrypted and decrypted files are written beside the
 * original.
 */
public abstract class GenericCypher {

	/**
	 * @return true when the parameters and the certificate can't be used together, so the job is
	 *         skipped
	 */
	public abstract boolean isNotSupported(DefaultEncryptionParameters params, X509Certificate certificate);

	/**
	 * Encrypts for the recipients of the parameters, or for the given certificate when none are set.
	 * 
	 * @return the encrypted file
	 */
	public abstract File encrypt(File file, DefaultEncryptionParameters params, X509Certificate certificate)
			throws Exception;

	/**
	 * Decrypts with the private key of the recipient whose certificate is given.
	 * 
	 * @return the decrypted file
	 */
	public abstract File decrypt(File file, DefaultEncryptionParameters params, PrivateKey key,
			X509Certificate certificate) throws Exception;
}

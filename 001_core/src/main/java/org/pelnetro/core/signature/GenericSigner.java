package org.pelnetro.core.signature;

import java.io.File;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.pelnetro.core.crypto.EPCryptoProviderManager;

/**
 * A signature engine for one format. The signed file is written beside the original.
 */
public abstract class GenericSigner {

	/**
	 * @return true when the parameters and the certificate can't be used together, so the job is
	 *         skipped
	 */
	public abstract boolean isNotSupported(DefaultSignatureParameters params, X509Certificate certificate);

	/**
	 * @return the signed file, written beside the original
	 */
	public abstract File sign(File file, DefaultSignatureParameters params, PrivateKey key, X509Certificate[] chain)
			throws Exception;

	/**
	 * True when there is no certificate, or when its key usage extension is present and allows
	 * neither digitalSignature (bit 0) nor nonRepudiation (bit 1).
	 */
	protected static boolean isNotSigningCertificate(X509Certificate certificate) {
		if (certificate == null) {
			return true;
		}
		boolean[] usage = certificate.getKeyUsage();
		// A null array means the certificate has no key usage extension, so any use is allowed.
		// The length test guards bit 1 on a short array. For example, a certificate allowing only
		// keyEncipherment can't sign.
		return usage != null && !usage[0] && !(usage.length > 1 && usage[1]);
	}

	/**
	 * The provider that signs (or decrypts) with the key: the PKCS#11 provider for a token key,
	 * BouncyCastle for a software key.
	 */
	public static Provider getSignatureProvider(PrivateKey key) {
		// Registers the providers before they are looked up.
		EPCryptoProviderManager.initCryptoProviders();
		Provider p11 = EPCryptoProviderManager.getPKCS11Provider();
		// A null encoding marks a key that can't be exported, such as a token key. The package
		// test catches key classes of the PKCS#11 provider itself.
		if (p11 != null && (key.getEncoded() == null
				|| key.getClass().getName().startsWith(p11.getClass().getPackage().getName()))) {
			return p11;
		}
		return Security.getProvider(EPCryptoProviderManager.getDefaultProviderName());
	}
}

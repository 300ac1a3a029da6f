package org.pelnetro.core.crypto;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.Test;

/**
 * Encrypts and decrypts a short text with AES, Triple DES and RC4 keys. It also checks that the
 * JCE policy allows unlimited key lengths.
 */
public class EPSymKeyManagerTest {

	@Test
	public void symmetricRoundTrip() throws Exception {
		EPCryptoProviderManager.initCryptoProviders();
		byte[] clear = "PelneTro secret document".getBytes();
		for (String alg : new String[] { EPSymKeyManager.AES, EPSymKeyManager.TRIPLE_DES, EPSymKeyManager.RC4 }) {
			// Triple DES takes a 168-bit key. AES and RC4 take 256 bits here.
			SecretKey key = EPSymKeyManager.genSymetricKey(alg, alg.equals(EPSymKeyManager.TRIPLE_DES) ? 168 : 256);
			byte[] ciphered = EPSymKeyManager.encryptWithSymetricKey(key, clear);
			// The clear word must not appear in the ciphered bytes.
			assertFalse(alg, new String(ciphered).contains("PelneTro"));
			assertArrayEquals(alg, clear, EPSymKeyManager.decryptWithSymetricKey(key, ciphered));
		}
		// a block cipher gives other bits for the same clear bits, so equal data does not show
		SecretKey aes = EPSymKeyManager.genSymetricKey(EPSymKeyManager.AES, 128);
		assertFalse(Arrays.equals(EPSymKeyManager.encryptWithSymetricKey(aes, clear), EPSymKeyManager.encryptWithSymetricKey(aes, clear)));
	}

	@Test
	public void unlimitedJcePolicy() {
		// The 256-bit AES keys above need the unlimited policy.
		assertTrue(JCEPolicyDetection.QuickJCEPolicyTest());
	}
}

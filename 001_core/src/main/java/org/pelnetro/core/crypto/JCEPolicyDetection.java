/*
 * Checks whether the running JVM allows strong symmetric keys. QuickJCEPolicyTest generates a
 * 256-bit AES key and initializes an AES cipher with it, treating success as unlimited strength
 * and any failure as restricted. testPolicyRestrictionsForAllAlgorithms runs EPSymKeyManager key
 * generation and encryption over several algorithms and key sizes, and records for each pair
 * whether both steps worked.
 */
package org.pelnetro.core.crypto;

import java.security.InvalidKeyException;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;
import org.pelnetro.core.tools.JVMSettings;

/**
 * Class used to test JCE Policy Strengh.
 */
public class JCEPolicyDetection {

    private static Logger		   log		= Logger.getLogger(JCEPolicyDetection.class);

    /**
     * Fixed 12-byte sample that testAlgorithm encrypts.
     */
    private static final byte[]	hw4test	= "Hello World!".getBytes();

    public static boolean QuickJCEPolicyTest() {

	long start = System.currentTimeMillis();
	try {

	    // create an example 256 bit AES SecretKey to use to encrypt a
	    // message
	    KeyGenerator keygen = KeyGenerator.getInstance("AES");
	    keygen.init(256);
	    SecretKey aesKey = keygen.generateKey();

	    // initialize a 256 bit AES cipher
	    Cipher aesCipher = Cipher.getInstance("AES");
	    // A key longer than the policy allows is rejected here in cipher init, not during key
	    // generation.
	    aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);

	    byte[] clearText = ("This is an example!").getBytes();
	    log.debug("ClearText: " + new String(clearText));

	    log.info("JCE Unlimited strength detected on this JVM (" + JVMSettings.getJavaHome() + ")");

	} catch (InvalidKeyException e) {
	    // An InvalidKeyException whose message mentions an illegal key size is read as the
	    // restricted policy; other messages are reported as a possible policy problem, and both
	    // cases return false.
	    if (e.getMessage().toLowerCase().indexOf("illegal key size") >= 0) {
		log.warn("Warning : JCE Unlimited strength not detected on this JVM! ("
			+ JVMSettings.getJavaHome() + ")");
	    } else {
		log.warn("Warning : could be a JCE Policy problem!", e);
	    }

	    return false;
	} catch (Throwable e) {

	    // Any other failure, such as AES being unavailable, also returns false.
	    log.warn("Unknown problem while doing AES-256", e);
	    return false;
	}

	long stop = System.currentTimeMillis();
	log.debug("JCE Policy test take " + (stop - start) + "ms");
	return true;
    }

    private static Hashtable<String, Boolean> testPolicyRestrictionsForAllAlgorithms() {

	log.info("---- Testing Policy Restrictions ----");
	Hashtable<String, Boolean> results = new Hashtable<String, Boolean>();

	// The same sizes are tried for DES and DESede; a size an algorithm does not support simply
	// records false.
	int[] kl = { 56, 112, 168 };
	testAlgorithm(results, EPSymKeyManager.DES, kl);
	testAlgorithm(results, EPSymKeyManager.TRIPLE_DES, kl);
	int[] klbf = { 128, 192, 256, 448 };
	testAlgorithm(results, EPSymKeyManager.BLOWFISH, klbf);
	int[] klrc4 = { 128, 192, 256, 512 };
	testAlgorithm(results, EPSymKeyManager.RC4, klrc4);
	int[] klaes = { 128, 192, 256 };
	testAlgorithm(results, EPSymKeyManager.AES, klaes);

	log.info("-------------------------");

	return results;
    }

    private static void testAlgorithm(Hashtable<String, Boolean> results, String alg, int[] kl) {

	for (int i = 0; i < kl.length; i++) {
	    try {
		SecretKey sk = EPSymKeyManager.genSymetricKey(alg, kl[i]);
		EPSymKeyManager.encryptWithSymetricKey(sk, hw4test);
		// Keys look like "AES 256" and map to true only when key generation and encryption both
		// succeed; any exception, including a missing BC provider, stores false.
		results.put(alg + " " + kl[i], new Boolean(true));
	    } catch (Exception e) {
		results.put(alg + " " + kl[i], new Boolean(false));
	    }
	}
    }
}

/*
 * Generates symmetric keys through the Bouncy Castle provider and encrypts or decrypts byte arrays
 * with them. Encryption returns the IV followed by the ciphertext, and decryption expects exactly
 * that layout, so the two methods must be used as a pair with the same key. The string constants
 * are JCE algorithm names, grouped into block and stream lists for selection.
 */
package org.pelnetro.core.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

/**
 * Symetric key Manager
 */
public class EPSymKeyManager {

    private static Logger			log					= Logger.getLogger(EPSymKeyManager.class);

    public static final String		AES					= "AES";

    public static final String		AESWRAP				= "AESWrap";

    public static final String		BLOWFISH			= "Blowfish";

    public static final String		CAMELLIA			= "Camellia";
    public static final String		CAMELLIAWRAP		= "CamelliaWrap";

    public static final String		CAST5				= "CAST5";

    public static final String		CAST6				= "CAST6";

    public static final String		DES					= "DES";

    public static final String		TRIPLE_DES			= "DESede";

    public static final String		GOST28147			= "GOST28147";

    public static final String		IDEA				= "IDEA";

    public static final String		Noekeon				= "Noekeon";

    public static final String		RC2					= "RC2";

    public static final String		RC5					= "RC5";

    public static final String		RC5_64				= "RC5-64";

    public static final String		RC6					= "RC6";

    public static final String		RIJNDAEL			= "RIJNDAEL";

    public static final String		SEED				= "SEED";
    public static final String		SEEDWRAP			= "SEEDWRAP";

    public static final String		SERPENT				= "Serpent";

    public static final String		SKIPJACK			= "Skipjack";

    public static final String		TEA					= "TEA";

    public static final String		TWOFISH				= "TWOFISH";

    public static final String		XTEA				= "XTEA";

    // Streams algorithms
    public final static String		RC4					= "RC4";

    public final static String		HC128				= "HC128";

    public final static String		HC256				= "HC256";

    public final static String		Salsa20				= "SALSA20";

    public final static String		ISAAC				= "ISAAC";

    public final static String		VMPC				= "VMPC";

    public final static String		Grainv1				= "GRAINV1";

    public final static String		Grain128			= "GRAIN128";

    /**
     * CAMELLIAWRAP, SEEDWRAP and RC5_64 are defined above but are in neither list.
     */
    public static final String[]	SYMETRIC_ENCRYPTION_BLOCK_ALGORITHMS = { AES, AESWRAP, BLOWFISH, CAMELLIA,
	    CAST5, CAST6, DES, TRIPLE_DES, GOST28147, Noekeon, RC2, RC5, RC6, RIJNDAEL, SEED, SERPENT, SKIPJACK,
	    TEA, TWOFISH, XTEA };

    public static final String[]	SYMETRIC_ENCRYPTION_STREAM_ALGORITHMS = { RC4, HC128, HC256, Salsa20, ISAAC,
	    VMPC, Grainv1, Grain128 };

    /**
     * Generate symetric key
     * 
     * @param algo
     * @param size
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static SecretKey genSymetricKey(String algo, int size) throws NoSuchAlgorithmException,
	    NoSuchProviderException {

	log.debug("Generating " + algo + " symetric key with " + size + " bits size");
	// Asks for the provider named BC, so Bouncy Castle must already be registered, for example by
	// initCryptoProviders, or NoSuchProviderException is thrown.
	KeyGenerator kgen = KeyGenerator.getInstance(algo, "BC");
	// The size is in bits; a size the algorithm does not accept makes init throw
	// InvalidParameterException.
	kgen.init(size, new SecureRandom());
	// Generate the secret key specs.
	SecretKey sKey = kgen.generateKey();
	log.debug("Symetric key generation done" + " (" + algo + "-" + size + ")");
	return sKey;

    }

    /**
     * Encrypt bits with the given symetric key
     * 
     * @param sKey
     *            : secret key to use
     * @param clearbits
     * 
     * @return Encrypted bits : cipheredbits[]
     */
    public static byte[] encryptWithSymetricKey(SecretKey sKey, byte[] clearbits) throws NoSuchAlgorithmException,
	    NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

	// Instantiate the cipher. A block cipher is chained (CBC) from a random IV, written before the
	// ciphered bits, so that equal clear blocks do not give equal ciphered blocks.
	Cipher cipher = Cipher.getInstance(sKey.getAlgorithm());
	// A stream cipher reports a block size of 0 and keeps the default transformation; a block
	// cipher is created again in CBC mode with PKCS5 padding.
	if (cipher.getBlockSize() > 0) {
	    cipher = Cipher.getInstance(sKey.getAlgorithm() + "/CBC/PKCS5Padding");
	}
	cipher.init(Cipher.ENCRYPT_MODE, sKey);
	// Initializing without parameters lets CBC generate a random IV; a stream cipher returns null
	// here, which gives an empty prefix.
	byte[] iv = cipher.getIV() == null ? new byte[0] : cipher.getIV();
	byte[] cipheredBits = cipher.doFinal(clearbits);
	if (log.isDebugEnabled()) {
	    log.debug("Ciphered bits with " + sKey.getAlgorithm() + " : " + new String(cipheredBits));
	}

	// Layout is IV then ciphertext. Example: with AES, the 12 bytes of "Hello World!" pad to 16
	// cipher bytes, behind a 16-byte IV, for 32 bytes in all.
	byte[] ivAndCipheredBits = new byte[iv.length + cipheredBits.length];
	System.arraycopy(iv, 0, ivAndCipheredBits, 0, iv.length);
	System.arraycopy(cipheredBits, 0, ivAndCipheredBits, iv.length, cipheredBits.length);
	return ivAndCipheredBits;
    }

    /**
     * Decrypt bits with the given symetric key
     * 
     * @param sKey
     *            : secret key to use
     * @param cipheredBits
     * @return Decrypted bits : clearbits[]
     */
    public static byte[] decryptWithSymetricKey(SecretKey sKey, byte[] cipheredBits) throws NoSuchAlgorithmException,
	    NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
	    InvalidAlgorithmParameterException {

	// Instantiate the cipher
	Cipher cipher = Cipher.getInstance(sKey.getAlgorithm());
	// This reverses encryptWithSymetricKey: a block cipher reads its IV from the first block.
	int ivLength = cipher.getBlockSize();
	// The IV length equals the block size, for example 16 for AES, and the IV is read from the
	// first bytes. In the 32-byte example, the remaining 16 bytes decrypt back to the 12 clear
	// bytes.
	if (ivLength > 0) {
	    cipher = Cipher.getInstance(sKey.getAlgorithm() + "/CBC/PKCS5Padding");
	    cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(cipheredBits, 0, ivLength));
	} else {
	    // For a stream cipher ivLength is 0, so the whole array is decrypted.
	    cipher.init(Cipher.DECRYPT_MODE, sKey);
	}

	// A wrong key or altered data usually shows up here as BadPaddingException in CBC mode.
	byte[] clearbits = cipher.doFinal(cipheredBits, ivLength, cipheredBits.length - ivLength);
	log.debug("Clear bits with " + sKey.getAlgorithm() + " Key is OK.");

	return clearbits;
    }
}

package org.pelnetro.core.crypto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * Message digests of byte arrays and files, given in lower case hexadecimal
 */
public class EPDigestManager {

	/**
	 * Shared by every caller through getInstance; it is created on the first call.
	 */
	private static Logger log = Logger.getLogger(EPDigestManager.class);

	/**
	 * Names as accepted by MessageDigest (the RIPEMD, Tiger, Whirlpool and GOST ones need the
	 * Bouncy Castle provider of EPCryptoProviderManager.initCryptoProviders)
	 */
	public static final String[] DIGEST_ALGORITHMS = { "MD2", "MD4", "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384",
			"SHA-512", "RIPEMD128", "RIPEMD160", "RIPEMD256", "RIPEMD320", "Tiger", "Whirlpool", "GOST3411" };

	private static EPDigestManager instance = null;

	public static EPDigestManager getInstance() {
		if (instance == null) {
			instance = new EPDigestManager();
		}
		return instance;
	}

	/**
	 * @return the digest in hexadecimal, or "" (logged) when the algorithm is unknown
	 */
	public String hashInHex(String alg, byte[] data) {
		try {
			// Hex.encode gives two lower case ASCII characters a byte, so an MD5 digest of 16
			// bytes becomes 32 characters.
			return new String(Hex.encode(MessageDigest.getInstance(alg).digest(data)));
		} catch (Exception e) {
			log.error("Digest " + alg + " failed : " + e.getLocalizedMessage(), e);
			// No digest is an empty string, so callers can take "" as the failure mark.
			return "";
		}
	}

	/**
	 * Reads the file by blocks, so any size can be hashed
	 * 
	 * @return the digest in hexadecimal, or "" (logged) on error
	 */
	public String hashFileInHex(String alg, String path) {
		try {
			MessageDigest md = MessageDigest.getInstance(alg);
			InputStream in = new FileInputStream(path);
			try {
				// The fixed 64 KiB buffer keeps memory use the same whatever the file size.
				byte[] buf = new byte[65536];
				int n;
				// read returns -1 at the end of the file, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				// Closed in finally so the file is released even when reading or hashing throws.
				in.close();
			}
			return new String(Hex.encode(md.digest()));
		} catch (Exception e) {
			log.error("Digest " + alg + " of " + path + " failed : " + e.getLocalizedMessage(), e);
			return "";
		}
	}
}

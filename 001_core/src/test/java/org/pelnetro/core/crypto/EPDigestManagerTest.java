package org.pelnetro.core.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.tools.FileUtil;

/**
 * Checks EPDigestManager's hex digests against the well-known results for "abc" and for one
 * million 'a' bytes. It also checks that hashing from a stream and hashing a whole array agree,
 * and that failures give an empty string instead of an exception.
 */
public class EPDigestManagerTest {

	static EPDigestManager dm;

	@BeforeClass
	public static void setUp() {
		// The providers must be registered first. Algorithms such as RIPEMD160 and Whirlpool are
		// not part of the JDK's default providers.
		EPCryptoProviderManager.initCryptoProviders();
		dm = EPDigestManager.getInstance();
	}

	@Test
	public void bytesDigestsMatchKnownVectors() {
		byte[] abc = "abc".getBytes();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", dm.hashInHex("MD5", abc));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", dm.hashInHex("SHA-1", abc));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", dm.hashInHex("SHA-256", abc));
		assertEquals("8eb208f7e05d987a9b044a8e98c6b087f15a0bfc", dm.hashInHex("RIPEMD160", abc));
		// Every algorithm the manager lists has to give a non-empty digest, so a listed name with
		// no provider fails here.
		for (String alg : EPDigestManager.DIGEST_ALGORITHMS)
			assertNotEquals(alg, "", dm.hashInHex(alg, abc));
		// An unknown algorithm yields "" rather than throwing.
		assertEquals("", dm.hashInHex("NOPE", abc));
	}

	@Test
	public void fileDigestStreamsLargeFile() throws Exception {
		// one million 'a', larger than the read buffer
		byte[] data = new byte[1000000];
		Arrays.fill(data, (byte) 'a');
		File f = File.createTempFile("digest", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", dm.hashFileInHex("SHA-1", f.getPath()));
		assertEquals("cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0", dm.hashFileInHex("SHA-256", f.getPath()));
		// Whirlpool has no vector here, so the streamed result is compared with hashing the whole
		// array read into memory.
		assertEquals(dm.hashFileInHex("Whirlpool", f.getPath()), dm.hashInHex("Whirlpool", FileUtil.readFile(f.getPath())));
		assertFalse(FileUtil.isFileTooLargeForJVMFreeRAM(f.getPath()));
		// A file that does not exist also yields "".
		assertEquals("", dm.hashFileInHex("SHA-1", f.getPath() + ".missing"));
	}
}

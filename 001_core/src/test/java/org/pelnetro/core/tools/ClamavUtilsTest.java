/*
 * Starts a real clamd on a free local port with a temporary signature directory and checks how
 * ClamavUtils reports its answers. The class setup writes a clean file, a file whose MD5 and size
 * form the only hash signature, and a config, then starts clamd and polls ping until it answers.
 * The tests share that one daemon and its files. They check the version string and the code for a
 * clean file, an infected file, an empty path and a missing file. A second test checks the client
 * against a port where nothing listens.
 */
package org.pelnetro.core.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against a clamd (Debian clamav-daemon) started here on 127.0.0.1 with a one-line
 * signature database
 */
public class ClamavUtilsTest {

	static final String CLAMD = "/usr/sbin/clamd";
	static Process clamd;
	static ClamavUtils clamav;
	static File dir, clean, infected;

	@BeforeClass
	public static void startClamd() throws Exception {
		// Stops the whole class at once when the daemon binary is absent, instead of waiting for a
		// server that cannot start.
		assertTrue("clamd is not installed", new File(CLAMD).canExecute());
		dir = Files.createTempDirectory("clamd").toFile();
		File db = new File(dir, "db");
		db.mkdir();
		clean = new File(dir, "clean.txt");
		Files.write(clean.toPath(), "nothing to see here\n".getBytes());
		infected = new File(dir, "infected.txt");
		byte[] bad = "PELNETRO-TEST-SIGNATURE-0123456789\n".getBytes();
		Files.write(infected.toPath(), bad);
		// hdb line: md5:size:name
		String md5 = new String(Hex.encode(MessageDigest.getInstance("MD5").digest(bad)));
		// The size field is the byte count of the content: the 35 bytes of the test line, newline
		// included, so only that exact file matches.
		Files.write(new File(db, "test.hdb").toPath(), (md5 + ":" + bad.length + ":PelneTro.Test.Sig\n").getBytes());
		// The OS gives an unused port and the socket is closed at once, so clamd can bind that
		// port next.
		int port = freePort();
		File conf = new File(dir, "clamd.conf");
		// Foreground keeps clamd in the started process, so the Process handle tracks it and
		// destroy stops it.
		Files.write(conf.toPath(), ("TCPSocket " + port + "\nTCPAddr 127.0.0.1\nForeground yes\nDatabaseDirectory "
				+ db.getPath() + "\n").getBytes());
		// The daemon's output goes to clamd.log, the file the start assertion points to when ping
		// never answers.
		clamd = new ProcessBuilder(CLAMD, "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "clamd.log")).start();
		clamav = new ClamavUtils("127.0.0.1", port);
		// Polls at most 120 times, 500 ms apart, so about 60 seconds in all. It stops early once
		// ping gives a non-null answer or the process has exited.
		for (int i = 0; i < 120 && clamav.ping() == null && clamd.isAlive(); i++) {
			Thread.sleep(500);
		}
		assertEquals("clamd did not start, see " + dir + "/clamd.log", Boolean.TRUE, clamav.ping());
	}

	@AfterClass
	public static void stopClamd() throws Exception {
		// Null when setup failed before the process was started.
		if (clamd != null) {
			clamd.destroy();
			// Waits for the process to end, so the daemon is gone before the test run finishes.
			clamd.waitFor();
		}
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Test
	public void scanAndCommands() {
		assertTrue(clamav.getVersion().startsWith("ClamAV "));
		assertEquals(ClamavUtils.CODE_RETOUR_FICHIER_SAIN, clamav.scanFile(clean.getPath()));
		assertEquals(ClamavUtils.CODE_RETOUR_FICHIER_VEROLE, clamav.scanFile(infected.getPath()));
		// An empty path is expected to give the not-processed code rather than the scan-error
		// code.
		assertEquals(ClamavUtils.CODE_RETOUR_FICHIER_NON_TRAITE, clamav.scanFile(""));
		assertEquals(ClamavUtils.CODE_RETOUR_ERREUR_SCAN, clamav.scanFile(new File(dir, "missing").getPath()));
	}

	@Test
	public void noServer() throws Exception {
		// A newly freed port has no listener, so ping gives null and a scan gives the scan-error
		// code.
		ClamavUtils none = new ClamavUtils("127.0.0.1", freePort());
		assertNull(none.ping());
		assertEquals(ClamavUtils.CODE_RETOUR_ERREUR_SCAN, none.scanFile(clean.getPath()));
	}
}

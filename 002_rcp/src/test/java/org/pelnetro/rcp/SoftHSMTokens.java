package org.pelnetro.rcp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Two SoftHSM2 tokens for the run, in the folder of the file SOFTHSM2_CONF names (WorkbenchIT sets
 * it). Both are made before the program first loads SoftHSM2, which reads its tokens only then.
 */
public class SoftHSMTokens {

	public static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
	public static final String[] PINS = { "1234", "5678" };
	private static String[] slots;

	/** the slot ids of the tokens */
	public static synchronized String[] slots() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		// A missing library or configuration fails the test; it does not skip it.
		assertTrue("SoftHSM2 is not installed", new File(LIB).exists() && conf != null);
		// The tokens are made once per JVM, and later calls return the same slots.
		if (slots == null) {
			File dir = new File(new File(conf).getParentFile(), "softhsm");
			dir.mkdirs();
			// Rewrites the configuration so the token folder lies in this run's home.
			Files.writeString(new File(conf).toPath(), "directories.tokendir = " + dir + "\nobjectstore.backend = file\n");
			String[] made = new String[PINS.length];
			for (int i = 0; i < made.length; i++) {
				// --free takes a free slot. SoftHSM2 then gives the token a new slot id, which is
				// read from its output.
				Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "pelnetro-" + i, "--pin",
						PINS[i], "--so-pin", "567890").redirectErrorStream(true).start();
				String out = new String(p.getInputStream().readAllBytes());
				Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
				// The tool's output is the failure message.
				assertTrue(out, p.waitFor() == 0 && slot.find());
				made[i] = slot.group(1);
			}
			slots = made;
		}
		return slots;
	}
}

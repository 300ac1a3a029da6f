/*
 * Integration test that launches the packaged program through its start script under a virtual X
 * server, each time with a freshly emptied home folder and the output sent to a log in the work
 * folder. One test waits up to two minutes for the log to show the workbench's started marker. The
 * other starts the test application, waits for its result file and fails unless the file reports
 * zero failures. end stops the program's java process first and force-kills whatever remains.
 */
package org.pelnetro.rcp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Starts the built program with the start script under Xvfb (run by failsafe in verify).
 * inWorkbenchTests runs the *Test classes inside the started workbench (-Dpelnetro.test=Name
 * picks classes, see WorkbenchTestApplication).
 */
public class WorkbenchIT {

	private static final String ROOT = System.getProperty("pelnetro.root");
	private static final String BUNDLES = System.getProperty("pelnetro.bundles");
	private static final File WORK = new File(System.getProperty("pelnetro.work"));

	@Test
	public void readmeStartOpensDocumentsView() throws Exception {
		File log = new File(WORK, "start.log");
		Process p = start("start-home", BUNDLES, "", log);
		try {
			long end = System.currentTimeMillis() + 120000;
			// The log is reread every half second, and the loop fails early if the process exits
			// before printing the marker.
			while (!Files.readString(log.toPath()).contains(ApplicationWorkbenchAdvisor.STARTED)) {
				if (!p.isAlive() || System.currentTimeMillis() > end)
					fail("no workbench window with the documents view:\n" + Files.readString(log.toPath()));
				Thread.sleep(500);
			}
		} finally {
			end(p);
		}
	}

	@Test
	public void inWorkbenchTests() throws Exception {
		File log = new File(WORK, "workbench-tests.log");
		File result = new File(WORK, "workbench-tests.result");
		// An old result file is deleted first so that a leftover one can't pass the checks after a
		// run that wrote nothing.
		result.delete();
		String filter = System.getProperty("pelnetro.test", "");
		String vmargs = "-Dpelnetro.test.result=" + result + (filter.isEmpty() ? "" : " -Dpelnetro.test=" + filter);
		Process p = start("test-home", BUNDLES + " " + System.getProperty("pelnetro.testbundles"), vmargs, log,
				"-application", "org.pelnetro.rcp.testapplication");
		// Defaults to 1800 seconds, and can be changed with -Dpelnetro.test.timeout.
		boolean ended = p.waitFor(Long.getLong("pelnetro.test.timeout", 1800), TimeUnit.SECONDS);
		if (!ended)
			end(p);
		System.out.println(Files.readString(log.toPath()));
		assertTrue("the workbench tests did not end in time", ended);
		assertTrue("no result: the workbench did not run the tests", result.exists());
		String text = Files.readString(result.toPath());
		System.out.println(text);
		// A filter that selects nothing yields tests=0, which fails here. Without a filter, a run
		// of zero tests is accepted.
		if (!text.startsWith("tests=") || !text.contains(" failures=0") || (!filter.isEmpty() && text.startsWith("tests=0 ")))
			fail(text);
	}

	/** xvfb-run -a -s "-screen 0 1280x1024x24" ./pelnetro.sh args, HOME a fresh folder in WORK */
	private static Process start(String home, String bundles, String vmargs, File log, String... args) throws IOException {
		File h = new File(WORK, home);
		if (h.exists())
			try (Stream<Path> s = Files.walk(h.toPath())) {
				// Reverse order visits entries before their parent folders, so each folder is
				// already empty when it is deleted.
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		h.mkdirs();
		List<String> cmd = new ArrayList<String>(Arrays.asList("xvfb-run", "-a", "-s", "-screen 0 1280x1024x24", "./pelnetro.sh"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(ROOT)).redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("HOME", h.getPath());
		pb.environment().put("PELNETRO_BUNDLES", bundles);
		pb.environment().put("PELNETRO_VMARGS", vmargs);
		// SoftHSM2's configuration (its tokens in this home): SoftHSMTokens writes it
		pb.environment().put("SOFTHSM2_CONF", new File(h, "softhsm2.conf").getPath());
		return pb.start();
	}

	/** Ends the program like a terminal would (SIGTERM to java), then what is left. */
	private static void end(Process p) throws InterruptedException {
		// Only descendants whose command ends in /java get a normal termination request. The whole
		// tree is killed forcibly only if the started process hasn't ended within 30 seconds.
		p.descendants().filter(d -> d.info().command().orElse("").endsWith("/java")).forEach(ProcessHandle::destroy);
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
	}
}

package org.pelnetro.core.tools;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.jodconverter.core.office.OfficeException;
import org.jodconverter.local.LocalConverter;
import org.jodconverter.local.office.ExistingProcessAction;
import org.jodconverter.local.office.LocalOfficeManager;

/**
 * The office daemon (LibreOffice or OpenOffice, headless, listening on a free port chosen when it
 * starts) driven by JODConverter, which converts documents to PDF. It is this program's own: no
 * office process that it did not start is connected to or killed. The office home is found by
 * JODConverter (system property office.home, else the usual places such as /usr/lib/libreoffice).
 */
public class OODaemonManager {

	private static Logger log = Logger.getLogger(OODaemonManager.class);

	private static OODaemonManager instance = null;

	private LocalOfficeManager officeManager = null;

	/**
	 * Made on the first call; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized OODaemonManager getInstance() {
		if (instance == null) {
			instance = new OODaemonManager();
		}
		return instance;
	}

	public boolean isOpenOfficeRunning() {
		return officeManager != null && officeManager.isRunning();
	}

	/**
	 * Starts the daemon.
	 * 
	 * @return true when the daemon runs
	 */
	public synchronized boolean startDaemon() {
		if (isOpenOfficeRunning()) {
			return true;
		}
		try {
			// With FAIL, start throws when an office process already holds the port, rather than
			// connecting to it or killing it.
			officeManager = LocalOfficeManager.builder().portNumbers(getFreePort())
					.existingProcessAction(ExistingProcessAction.FAIL).build();
			officeManager.start();
			log.info("Office daemon started");
			return true;
		} catch (Exception e) {
			log.error("Office daemon can't be started", e);
			// Cleared so that isOpenOfficeRunning is false and the next call builds a new manager.
			officeManager = null;
			return false;
		}
	}

	/**
	 * @return a port that no process listens on now
	 */
	private static int getFreePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed so the office can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	public synchronized void stopDaemon() {
		if (officeManager != null) {
			try {
				officeManager.stop();
				log.info("Office daemon stopped");
			} catch (OfficeException e) {
				log.warn("Office daemon stop failed", e);
			}
			// Cleared even when stop fails, so a later start builds a new manager.
			officeManager = null;
		}
	}

	/**
	 * Converts x.odt (x.doc, x.txt...) to x.pdf beside it (x_1.pdf... when x.pdf exists), starting
	 * the daemon when needed. A PDF is returned as it is.
	 */
	public File convertToPDF(File document) throws Exception {
		String name = document.getName();
		// Case-insensitive, so "X.PDF" is also returned unchanged.
		if (name.toLowerCase().endsWith(".pdf")) {
			return document;
		}
		if (!startDaemon()) {
			throw new OfficeException("Office daemon is not running");
		}
		int dot = name.lastIndexOf('.');
		// "report.odt" gives "report.pdf", or "report_1.pdf" when that exists. A name with no
		// extension just gets ".pdf".
		File pdf = FileUtil.getUnusedFile(document.getAbsoluteFile().getParentFile(),
				(dot > 0 ? name.substring(0, dot) : name) + ".pdf");
		LocalConverter.make(officeManager).convert(document).to(pdf).execute();
		log.info(document + " converted to " + pdf);
		return pdf;
	}
}

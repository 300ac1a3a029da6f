package org.pelnetro.rcp;

import org.apache.log4j.Logger;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.JCEPolicyDetection;
import org.pelnetro.core.tools.OODaemonManager;
import org.pelnetro.rcp.perspective.MyDocumentsPerspective;
import org.pelnetro.rcp.tools.RCPGUI;
import org.pelnetro.rcp.tools.RCPSettings;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

/**
 * Prepares the core library before the first window opens, and names the perspective that window
 * shows.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static Logger log = Logger.getLogger(ApplicationWorkbenchAdvisor.class);

	/** Logged once the window shows the documents view (the start test waits for it). */
	public static final String STARTED = "PelneTro started: documents view open";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	/**
	 * The first window opens on the documents perspective.
	 */
	public String getInitialWindowPerspectiveId() {
		return MyDocumentsPerspective.ID;
	}

	/**
	 * The core library gets its settings and user interface, then providers, policy check, trust
	 * store and token tracking; the office daemon starts in the background and stops with the JVM. Runs before the
	 * window opens: the status line items read the settings.
	 */
	public void preStartup() {
		PelneTroManager.getInstance().setSettings(new RCPSettings());
		PelneTroManager.getInstance().setUI(new RCPGUI());
		EPCryptoProviderManager.initCryptoProviders();
		JCEPolicyDetection.QuickJCEPolicyTest();
		// A trust store that fails to load only logs a warning, and the program still starts.
		if (!EPKeystoreManager.getInstance().initTrustKeystore())
			log.warn("Trust keystore not loaded");
		EPKeystoreManager.getInstance().startTrackingThread();
		// The office daemon starts on a daemon thread. A slow start does not hold up the window,
		// and the thread does not keep the JVM alive.
		Thread office = new Thread("OpenOffice daemon start") {
			public void run() {
				OODaemonManager.getInstance().startDaemon();
			}
		};
		office.setDaemon(true);
		office.start();
		// stops the daemon however the program ends (window closed or process terminated)
		Runtime.getRuntime().addShutdownHook(new Thread("OpenOffice daemon stop") {
			public void run() {
				OODaemonManager.getInstance().stopDaemon();
			}
		});
	}

	public void postStartup() {
		// Either the window or the page may be missing. STARTED is logged only when the shell is
		// visible and the documents view is on the page.
		IWorkbenchWindow window = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page != null && window.getShell().isVisible() && page.findView(SecuredDocumentsView.ID) != null)
			log.info(STARTED);
	}
}

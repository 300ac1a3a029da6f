package org.pelnetro.core.crypto.keystore.smartcard;

import org.apache.log4j.Logger;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.HardwareKeyStore;
import org.pelnetro.core.interfaces.IUserKeystore;

/**
 * Polls the PKCS#11 token and keeps the loaded state of the HardwareKeyStore true to it: a token
 * that is removed or logged out makes the keystore unloaded.
 */
public class TrackingThread implements Runnable {

	private static Logger log = Logger.getLogger(TrackingThread.class);

	private final long sleepTime;
	/**
	 * Volatile so the polling thread sees stop() clear the flag without taking the lock.
	 */
	private volatile boolean running = false;
	private Thread thread = null;

	/**
	 * @param sleep
	 *            the polling period in milliseconds
	 */
	public TrackingThread(long sleep) {
		sleepTime = sleep;
	}

	public synchronized void start() {
		// A second start() while a thread is set does nothing.
		if (thread == null) {
			running = true;
			thread = new Thread(this, "PKCS11 token tracking");
			// Daemon, so a tracker that is never stopped does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void stop() {
		running = false;
		if (thread != null) {
			// Wakes the thread from its sleep; run() returns on the interrupt instead of waiting
			// out sleepTime.
			thread.interrupt();
			thread = null;
		}
	}

	public void run() {
		while (running) {
			IUserKeystore userks = EPKeystoreManager.getInstance().getUserkeystore();
			// Only a loaded hardware keystore is probed. Once it is marked unloaded it is not
			// probed again until something marks it loaded.
			if (userks instanceof HardwareKeyStore && ((HardwareKeyStore) userks).isKeystoreLoaded()) {
				try {
					// reads the token objects again without a PIN: fails once the token is gone or
					// its login is lost (the aliases of the provider are only a cache)
					userks.getKeystore().load(null, null);
				} catch (Exception e) {
					log.info("PKCS#11 token removed or logged out (" + e.getLocalizedMessage() + ")");
					((HardwareKeyStore) userks).setKeystoreLoaded(false);
				}
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

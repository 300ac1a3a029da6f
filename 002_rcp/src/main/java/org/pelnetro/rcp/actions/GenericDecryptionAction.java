/*
 * Decrypts the files selected in the action's parameters inside a background Eclipse job. run()
 * builds a DecryptionJob whose constructor prepares the shared user keystore and loads its private
 * key, and the job is scheduled only if that load succeeded. When the parameters are supported,
 * the job calls the subclass hooks in order: predecryption, decryptFile for each file, then
 * postdecryption. It finally puts back the keystore's original default alias, which stays switched
 * while the job is pending or running.
 */
package org.pelnetro.rcp.actions;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.encryption.DefaultEncryptionParameters;
import org.pelnetro.core.encryption.GenericCypher;
import org.pelnetro.core.interfaces.IUserKeystore;

public abstract class GenericDecryptionAction extends GenericAction {

	private static Logger log = Logger.getLogger(GenericDecryptionAction.class);

	public	GenericDecryptionAction(String decipherActionName) {
		super(decipherActionName);
	}

	public	GenericDecryptionAction(TreeViewer viewer,
			boolean useWizard,
			String actionName) {
		super(viewer, useWizard, actionName);
	}

	public GenericDecryptionAction(IWorkbenchWindow window,
			String actionName) {
		super(window, actionName);
	}

	/**
	 * Subclasses supply the cypher and the three hooks; the job calls them on its worker thread
	 * with the same cypher and parameters each time.
	 */
	abstract GenericCypher getCypher();

	abstract void predecryption(IProgressMonitor monitor, GenericCypher cypher,
			DefaultEncryptionParameters ciphValues);

	abstract void decryptFile(IProgressMonitor monitor, File file,
			GenericCypher cypher, DefaultEncryptionParameters ciphValues);

	abstract void postdecryption(IProgressMonitor monitor, GenericCypher cypher,
			DefaultEncryptionParameters ciphValues);

	@Override
	public void run() {
		GenericDecryptionAction.DecryptionJob job = new GenericDecryptionAction.DecryptionJob();
		// The flag stays false when the parameters are null, the selection is empty or the key
		// fails to load, and then nothing is scheduled.
		if (job != null && job.isPrivateKeyLoaded) {
			job.setUser(true); // long task job must be a user job
			job.schedule();
		} else {
			log.debug("Private key is not ready : cancelling decryption");
		}
	}

	private class DecryptionJob extends Job {

		private String originalAlias;
		private boolean isPrivateKeyLoaded;
		protected GenericCypher cipher;
		private DefaultEncryptionParameters encparams;

		protected DecryptionJob() {
			super(actionName + " job");

			// A value of another runtime type fails here with ClassCastException.
			encparams = (DefaultEncryptionParameters) getParameters();
			// Returning here, before originalAlias is read, leaves the keystore untouched and the
			// key flag false, so run() only logs.
			if (encparams == null) {
				log.info("Encryption parameters is empty");
				return;
			}
			if (encparams.getFileSelection().length == 0) {
				log.info("Nothing to decrypt");
				return;
			}

			IUserKeystore userKeystore = EPKeystoreManager.getInstance().getUserkeystore();

			if (encparams != null) {
				// The current default alias is saved first; a requested alias is applied only if
				// the keystore holds it, and before the key is loaded.
				originalAlias = userKeystore.getDefaultAlias();
				if (encparams.getEncryptionAlias() != null &&
						userKeystore.containsAlias(encparams.getEncryptionAlias())) {
					userKeystore.setDefaultAlias(encparams.getEncryptionAlias());
				}
				isPrivateKeyLoaded = userKeystore.loadPrivateKey();
				if (isPrivateKeyLoaded) {
					cipher = getCypher();
					// An unsupported combination nulls the parameters instead of cancelling: the
					// job is still scheduled, but its run() skips every hook and only restores the
					// alias.
					if (cipher.isNotSupported(encparams, userKeystore.getX509Certificate())) {
						encparams = null;
					}

					addJobChangeListener(new JobChangeAdapter() {
						public void done(IJobChangeEvent event) {
							if (event.getResult().isOK()) {
								log.info(actionName + " job completed successfully");
							} else {
								log.warn(actionName + " job did not complete successfully");
							}
						}
					});
				} else if (originalAlias != null) {
					// the job does not run, so the original alias is put back here
					userKeystore.setDefaultAlias(originalAlias);
				}
			}
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (encparams != null && isPrivateKeyLoaded) {
				//predecryption
				predecryption(monitor, cipher, encparams);
				//actual decryption
				monitor.beginTask(actionName, encparams.getFileSelection().length);
				// For example, three selected files give a task of three units, and decryptFile
				// followed by a view refresh runs three times.
				File[] files = encparams.getFileSelection();
				for (int i = 0; i < files.length; i++) {
					decryptFile(monitor, files[i], cipher, encparams);
					refreshView();
				}
				monitor.done();
				//postdecryption
				postdecryption(monitor, cipher, encparams);
			}

			// Runs whether or not work was done, so the alias switched in the constructor is reset
			// at the end of run().
			if (originalAlias != null) {
				EPKeystoreManager.getInstance().getUserkeystore().setDefaultAlias(originalAlias);
			}
			return Status.OK_STATUS;
		}

		private void refreshView() {
			if (viewer != null) {
				// The refresh is posted to the display thread because the job runs off the UI
				// thread, and SWT widgets must be touched there.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						viewer.refresh();
					}
				});
			}
		}
	}
}

/*
 * Encrypts the files selected in the action's parameters inside a background Eclipse job. run()
 * creates an EncryptionJob whose constructor points the shared user keystore at the requested
 * alias and loads the public information, and the job is scheduled only when that load succeeds.
 * Supported parameters then pass through preencryption, encryptFile for each file and
 * postencryption. The keystore's original default alias is restored at the end of the job's run().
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

public abstract class GenericEncryptionAction extends GenericAction {

	private static Logger log = Logger.getLogger(GenericEncryptionAction.class);

	public	GenericEncryptionAction(String cipherActionName) {
		super(cipherActionName);
	}

	public	GenericEncryptionAction(TreeViewer viewer,
			boolean useWizard,
			String actionName) {
		super(viewer, useWizard, actionName);
	}

	public GenericEncryptionAction(IWorkbenchWindow window,
			String actionName) {
		super(window, actionName);
	}

	/**
	 * Subclasses provide the cypher and the three hooks, which the job invokes on its worker
	 * thread with one cypher and one parameters object.
	 */
	abstract GenericCypher getCypher();

	abstract void preencryption(IProgressMonitor monitor, GenericCypher cypher,
			DefaultEncryptionParameters ciphValues);

	abstract void encryptFile(IProgressMonitor monitor, File file,
			GenericCypher cypher, DefaultEncryptionParameters ciphValues);

	abstract void postencryption(IProgressMonitor monitor, GenericCypher cypher,
			DefaultEncryptionParameters ciphValues);

	@Override
	public void run() {
		GenericEncryptionAction.EncryptionJob job = new GenericEncryptionAction.EncryptionJob();
		// isPublicKeyLoaded is false for null parameters, an empty selection or a failed load; in
		// each case only a warning is logged.
		if (job != null && job.isPublicKeyLoaded) {
			job.setUser(true); // long task job must be a user job
			job.schedule();
		} else {
			log.warn("Public key is not ready : cancelling encryption");
		}
	}

	private class EncryptionJob extends Job {

		private String originalAlias;
		private boolean isPublicKeyLoaded;
		protected GenericCypher cipher;
		private DefaultEncryptionParameters encparams;

		protected EncryptionJob() {
			super(actionName + " job");

			// A value of another runtime type fails here with ClassCastException.
			encparams = (DefaultEncryptionParameters) getParameters();
			// Null parameters return without any log entry, unlike an empty selection, and no
			// alias is saved or changed.
			if (encparams == null) return;
			if (encparams.getFileSelection().length == 0) {
				log.info("Nothing to encrypt");
				return;
			}

			IUserKeystore userKeystore = EPKeystoreManager.getInstance().getUserkeystore();

			if (encparams != null) {
				// Saved before any switch so that either the failure branch below or run() can put
				// it back.
				originalAlias = userKeystore.getDefaultAlias();

				// if an alias is passed from param, we need to replace the keystore original alias by the new one
				// it will be used to load the correct public information, in loadPublicInformation()
				if (encparams.getEncryptionAlias() != null &&
						userKeystore.containsAlias(encparams.getEncryptionAlias())) {
					userKeystore.setDefaultAlias(encparams.getEncryptionAlias());
				}

				isPublicKeyLoaded = userKeystore.loadPublicInformation();
				if (isPublicKeyLoaded) {
					cipher = getCypher();
					// Unsupported parameters are dropped rather than refusing the job, so the
					// scheduled job does no encryption and just restores the alias.
					if (cipher.isNotSupported(encparams, userKeystore.getX509Certificate())) {
						encparams = null;
					}

					// Logs the outcome from the job's final status once it finishes.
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
			if (encparams != null && isPublicKeyLoaded) {
				//preencryption
				preencryption(monitor, cipher, encparams);
				//actual encryption
				monitor.beginTask(actionName + " for " + encparams.getFileSelection().length + " files", encparams.getFileSelection().length);
				// With three files the monitor label is the action name followed by "for 3 files",
				// the task has three units, and encryptFile plus a refresh run once per file.
				File[] files = encparams.getFileSelection();
				for (int i = 0; i < files.length; i++) {
					encryptFile(monitor, files[i], cipher, encparams);
					refreshView();
				}
				monitor.done();
				//postencryption
				postencryption(monitor, cipher, encparams);
			}

			// Executed even when the work was skipped, returning the keystore to the alias it had
			// before the constructor ran.
			if (originalAlias != null) {
				EPKeystoreManager.getInstance().getUserkeystore().setDefaultAlias(originalAlias);
			}
			return Status.OK_STATUS;
		}

		private void refreshView() {
			if (viewer != null) {
				// Posted with asyncExec because run() executes on a background thread while the
				// tree viewer belongs to the display thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						viewer.refresh();
					}
				});
			}
		}
	}

}

/*
 * Signs the files selected in the action's parameters inside a background Eclipse job. run()
 * constructs a SecurityJob, which switches the shared user keystore to the requested signature
 * alias when the keystore holds it and loads the private key; scheduling happens only after a
 * successful load. Supported parameters then go through presignature, signFile per file and
 * postsignature. The keystore's previous default alias is set again when run() finishes.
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
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.signature.DefaultSignatureParameters;
import org.pelnetro.core.signature.GenericSigner;

public abstract class GenericSignatureAction extends GenericAction {

	private static Logger log = Logger.getLogger(GenericSignatureAction.class);

	public	GenericSignatureAction(String signActionName) {
		super(signActionName);
	}

	public	GenericSignatureAction(TreeViewer viewer,
			boolean useWizard,
			String actionName) {
		super(viewer, useWizard, actionName);
	}

	public GenericSignatureAction(IWorkbenchWindow window,
			String actionName) {
		super(window, actionName);
	}

	/**
	 * Subclasses give the signer and the three hooks, all called from the job's worker thread with
	 * the same signer and parameters.
	 */
	abstract GenericSigner getSigner();

	abstract void presignature(IProgressMonitor monitor, GenericSigner signer,
			DefaultSignatureParameters sigparams);

	abstract void signFile(IProgressMonitor monitor, File file,
			GenericSigner signer, DefaultSignatureParameters sigparams);

	abstract void postsignature(IProgressMonitor monitor, GenericSigner signer,
			DefaultSignatureParameters sigparams);

	@Override
	public void run() {
		GenericSignatureAction.SecurityJob job = new GenericSignatureAction.SecurityJob();
		// False after null parameters, an empty selection or a failed key load; the job is then
		// discarded with a warning.
		if (job != null && job.isSigningPrivateKeyLoaded) {
			job.setUser(true); // long task job must be a user job
			job.schedule();
		} else {
			log.warn("Private key is not ready : cancelling signature");
		}
	}

	private class SecurityJob extends Job {

		private String originalAlias;
		private boolean isSigningPrivateKeyLoaded;
		protected GenericSigner signer;
		private DefaultSignatureParameters signparams;

		protected SecurityJob() {
			super(actionName + " job");

			// A parameters object of another runtime type throws ClassCastException here, before
			// the keystore is touched.
			signparams = (DefaultSignatureParameters) getParameters();
			if (signparams == null) return;
			if (signparams.getFileSelection().length == 0) {
				log.info("Nothing to sign");
				return;
			}

			IUserKeystore userKeystore = EPKeystoreManager.getInstance()
					.getUserkeystore();

			if (signparams != null) {
				// Recorded before the switch so the failure branch or run() can restore it; the
				// early returns above leave it null and the keystore unchanged.
				originalAlias = userKeystore.getDefaultAlias();
				// if an alias is passed from param, we need to replace the keystore original alias by the new one
				// it will be used to load the correct private key, in loadPrivateKey()
				if (signparams.getSignatureAlias() != null &&
						userKeystore.containsAlias(signparams.getSignatureAlias())) {
					userKeystore.setDefaultAlias(signparams.getSignatureAlias());
				}
				isSigningPrivateKeyLoaded = userKeystore.loadPrivateKey();
				if (isSigningPrivateKeyLoaded) {
					signer = getSigner();
					// When the signer rejects the parameters and certificate, they are nulled; the
					// job still runs but skips signing and only resets the alias.
					if (signer.isNotSupported(signparams,
							userKeystore.getX509Certificate())) {
						signparams = null;
					}

					// Writes a success or failure log line from the finished job's status.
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
			if (signparams != null && isSigningPrivateKeyLoaded) {
				//presignature
				presignature(monitor, signer, signparams);
				//actual signing
				monitor.beginTask(actionName, signparams.getFileSelection().length);
				// For instance, two selected files give a two-unit task, and signFile followed by
				// a refresh runs twice.
				File[] files = signparams.getFileSelection();
				for (int i = 0; i < files.length; i++) {
					signFile(monitor, files[i], signer, signparams);
					refreshView();
				}
				monitor.done();
				//postsignature
				postsignature(monitor, signer, signparams);
			}

			// Runs even if signing was skipped, undoing the constructor's alias switch.
			if (originalAlias != null) {
				EPKeystoreManager.getInstance().getUserkeystore().setDefaultAlias(originalAlias);
			}
			return Status.OK_STATUS;
		}

		private void refreshView() {
			if (viewer != null) {
				// The viewer refresh is handed to the display thread since this job runs in the
				// background.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						viewer.refresh();
					}
				});
			}
		}
	}
}

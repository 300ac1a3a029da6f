/*
 * Shows the user keystore's entries in a multi-selection CertificateView, with toolbar actions
 * opening the new certificate, import and export wizards. Each action goes through openWizard,
 * which shows the wizard only once the keystore loads and then calls refreshView, so the list
 * reflects whatever the wizard changed. The view registers itself in EPReferences for refreshes
 * from elsewhere and unregisters on dispose.
 */
package org.pelnetro.rcp.views;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.tools.CertificateView;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.wizards.ExportKeysCertificatesWizard;
import org.pelnetro.rcp.wizards.ImportKeysCertificatesWizard;
import org.pelnetro.rcp.wizards.NewCertificateWizard;

/**
 * The keys and certificates of the user keystore (opened, asking its secret, when the view is
 * shown), with the actions new certificate, import and export of the selected entries.
 */
public class UserCertificateStoreView extends ViewPart {

	public static final String ID = "org.pelnetro.rcp.views.UserCertificateStoreView";

	private CertificateView certView;

	public void createPartControl(Composite parent) {
		certView = new CertificateView(parent, SWT.MULTI, null);
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		// The default alias is set only when a user keystore exists.
		if (ks != null) {
			certView.setDefaultAlias(ks.getDefaultAlias());
			certView.refresh();
		}
		getSite().setSelectionProvider(certView);
		// The actions go on this view's own toolbar.
		makeActions(getViewSite().getActionBars().getToolBarManager());
		EPReferences.getInstance().setUsercertview(this);
	}

	private void makeActions(IToolBarManager tb) {
		tb.add(new Action("New certificate", GUIIcons.WIZARD_NEW_KEYPAIR) {
			public void run() {
				openWizard(new NewCertificateWizard());
			}
		});
		tb.add(new Action("Import", GUIIcons.WIZARD_IMPORT_IMG) {
			public void run() {
				ImportKeysCertificatesWizard wizard = new ImportKeysCertificatesWizard();
				// The import wizard is initialised with the workbench and no selection before it
				// is shown.
				wizard.init(getSite().getWorkbenchWindow().getWorkbench(), null);
				openWizard(wizard);
			}
		});
		tb.add(new Action("Export", GUIIcons.WIZARD_KEYST_IMG) {
			public void run() {
				ArrayList<String> aliases = new ArrayList<String>();
				// Each selected element is cast to KeystoreEntry; its alias is what the export
				// wizard receives, in selection order.
				for (Object o : ((IStructuredSelection) certView.getSelection()).toList()) {
					aliases.add(((KeystoreEntry) o).getKeystoreAlias());
				}
				// With nothing selected no wizard opens and the user is told to select entries.
				if (aliases.isEmpty()) {
					PelneTroManager.getInstance().getUI().infoMessage("Select the keys or certificates to export.");
				} else {
					openWizard(new ExportKeysCertificatesWizard(aliases.toArray(new String[aliases.size()])));
				}
			}
		});
	}

	/**
	 * Opens the wizard once the keystore is open, then shows the keystore again.
	 */
	private void openWizard(IWizard wizard) {
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		// loadKeyStore must succeed before the wizard opens; when it returns false, or no keystore
		// exists, the wizard is skipped.
		if (ks != null && ks.loadKeyStore()) {
			new WizardDialog(getSite().getShell(), wizard).open();
		}
		// Runs whether the wizard was finished, cancelled or skipped, so the list matches the
		// keystore's current state.
		refreshView();
	}

	/**
	 * Shows the entries of the current user keystore (none while it is not open), without asking
	 * anything.
	 */
	public void refreshView() {
		if (certView == null || certView.getControl().isDisposed()) {
			return;
		}
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		KeystoreEntry[] entries = new KeystoreEntry[0];
		// A non-null getKeystore() is taken as already loaded; unlike openWizard this never calls
		// loadKeyStore, so a refresh never prompts.
		if (ks != null && ks.getKeystore() != null) {
			entries = ks.getAllEntries();
			certView.setDefaultAlias(ks.getDefaultAlias());
		}
		// An unloaded keystore clears the list instead of leaving stale entries.
		certView.setContent(entries);
	}

	public void setFocus() {
		certView.getControl().setFocus();
	}

	public void dispose() {
		// Clears the reference only while it still points here, so a newer instance registered
		// later is kept.
		if (EPReferences.getInstance().getUsercertview() == this) {
			EPReferences.getInstance().setUsercertview(null);
		}
		super.dispose();
	}
}

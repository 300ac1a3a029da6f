package org.pelnetro.rcp.wizards;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.rcp.tools.BaseWidgetUtils;
import org.pelnetro.rcp.tools.CertificateView;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * Page listing the aliases of the user keystore, to choose the key or certificate of a job. The
 * alias of the parameters is selected first. By default only key entries are listed (a signature
 * needs a private key).
 */
public class KeysAndCertificateSelectionPage extends WizardPage implements IWizardPage {

	private static Logger log = Logger.getLogger(KeysAndCertificateSelectionPage.class);

	private DefaulteParapherParameters params;
	private CertificateView certificates;
	/**
	 * By default only key entries are listed.
	 */
	private boolean hideCertificatesEntries = true;
	private boolean hideKeysEntries = false;

	public KeysAndCertificateSelectionPage(DefaulteParapherParameters mparams) {
		super("Keys and certificates");
		setTitle("Keys and certificates");
		setDescription("Please select the key and certificate to use.");
		setImageDescriptor(GUIIcons.WIZARD_KEYST_IMG);
		params = mparams;
	}

	/**
	 * Hide the trusted certificate entries (no private key); read when the page is built.
	 */
	public void setHideCertificatesEntries(boolean hide) {
		hideCertificatesEntries = hide;
	}

	/**
	 * Hide the private key entries; read when the page is built.
	 */
	public void setHideKeysEntries(boolean hide) {
		hideKeysEntries = hide;
	}

	public void createControl(Composite parent) {
		Composite container = BaseWidgetUtils.createColumnContainer(parent, 1, 1);
		// The entries are computed once, here. The hide setters must be called before the page is
		// built.
		certificates = new CertificateView(container, SWT.SINGLE, getEntries());
		certificates.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		certificates.setDefaultAlias(params.getAlias());
		// the alias of the parameters is selected, else the first entry
		KeystoreEntry[] entries = certificates.getKeystoreEntries();
		for (KeystoreEntry entry : entries) {
			// The loop does not stop, so if an alias appears twice, the last match stays selected.
			if (entry.getKeystoreAlias().equals(params.getAlias())) {
				certificates.setSelection(new StructuredSelection(entry), true);
			}
		}
		// If the parameters' alias is absent, the first entry is selected. With no entries,
		// nothing is selected and the page is incomplete.
		if (certificates.getSelection().isEmpty() && entries.length > 0) {
			certificates.setSelection(new StructuredSelection(entries[0]), true);
		}
		certificates.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				setPageComplete(getSelectedCertificateAlias() != null);
			}
		});
		setControl(container);
		// The listener handles later changes, so this sets the state for the initial selection.
		setPageComplete(getSelectedCertificateAlias() != null);
	}

	/**
	 * The keystore entries that may be chosen: secret keys never, key and certificate entries
	 * unless hidden.
	 */
	private KeystoreEntry[] getEntries() {
		List<KeystoreEntry> entries = new ArrayList<KeystoreEntry>();
		IUserKeystore userKeystore = EPKeystoreManager.getInstance().getUserkeystore();
		if (userKeystore != null && userKeystore.loadKeyStore()) {
			for (KeystoreEntry entry : userKeystore.getAllEntries()) {
				try {
					// Each alias is checked in its own try, so one unreadable alias is logged and
					// the others are still listed.
					boolean isKey = userKeystore.getKeystore().isKeyEntry(entry.getKeystoreAlias());
					// Entries with no certificate chain, such as secret keys, are never listed.
					if (entry.getCertificateChain() != null && entry.getCertificateChain().length > 0
							&& (isKey ? !hideKeysEntries : !hideCertificatesEntries)) {
						entries.add(entry);
					}
				} catch (Exception e) {
					log.error("Cannot read alias " + entry.getKeystoreAlias(), e);
				}
			}
		}
		return entries.toArray(new KeystoreEntry[entries.size()]);
	}

	/**
	 * @return the selected alias, or null when the keystore lists none
	 */
	public String getSelectedCertificateAlias() {
		// Elements of the view are taken to be KeystoreEntry.
		Object selected = ((IStructuredSelection) certificates.getSelection()).getFirstElement();
		if (selected != null) {
			return ((KeystoreEntry) selected).getKeystoreAlias();
		}
		return null;
	}
}

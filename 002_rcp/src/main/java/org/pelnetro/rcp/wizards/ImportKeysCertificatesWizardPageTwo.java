package org.pelnetro.rcp.wizards;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.tools.BaseWidgetUtils;
import org.pelnetro.rcp.tools.CertificateView;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * Second import page: the answer of a CA to a certificate request, a file holding the certificate
 * chain (PEM, DER or PKCS#7). Each certificate of the file that certifies the public key of a key
 * entry of the user keystore gives that alias its new chain, up to a root found in the file, the
 * keystore or the trust store.
 */
public class ImportKeysCertificatesWizardPageTwo extends WizardPage implements IWizardPage, Listener {

	private static Logger log = Logger.getLogger(ImportKeysCertificatesWizardPageTwo.class);

	Text chainFile;
	private Button browse;
	private CertificateView entries;

	protected ImportKeysCertificatesWizardPageTwo() {
		super("Importing a certificate chain");
		setTitle("Importing keys and/or certificates 2/2");
		setDescription("Please select the certificate chain file (PEM, DER or PKCS#7) sent by your CA.");
		setImageDescriptor(GUIIcons.WIZARD_IMPORT_IMG);
	}

	public void createControl(Composite parent) {
		Composite container = BaseWidgetUtils.createColumnContainer(parent, 2, 1);
		chainFile = new Text(container, SWT.BORDER);
		chainFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		chainFile.addListener(SWT.Modify, this);
		browse = new Button(container, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, this);
		// The view starts empty. The page stays incomplete until a file matches a key.
		entries = new CertificateView(container, SWT.SINGLE, new KeystoreEntry[0]);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		entries.getTable().setLayoutData(gd);
		setControl(container);
		setPageComplete(false);
	}

	/**
	 * Browse fills the file name; each change of the name reads the file again.
	 */
	public void handleEvent(Event event) {
		if (event.widget == browse) {
			FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
			fd.setFilterPath(JVMSettings.getPelneTroCSRDirectory());
			fd.setFilterExtensions(new String[] { "*.p7b;*.p7c;*.pem;*.crt;*.cer;*.der", "*.*" });
			String file = fd.open();
			if (file != null) {
				chainFile.setText(file);
			}
			return;
		}
		// Each keystroke reads the file again. A partial name fails to open, gives no entries and
		// shows the error message.
		KeystoreEntry[] found = readChains(chainFile.getText());
		entries.setContent(found);
		setErrorMessage(found.length == 0 ? "No certificate of this file matches a key of your keystore." : null);
		setPageComplete(found.length > 0);
	}

	/**
	 * @return the aliases to update, each with its chain from the file (its certificate first)
	 */
	public KeystoreEntry[] getKeystoreEntries() {
		// These are the entries the view shows, from the last read of the file.
		return entries.getKeystoreEntries();
	}

	private KeystoreEntry[] readChains(String file) {
		List<KeystoreEntry> found = new ArrayList<KeystoreEntry>();
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		try {
			InputStream in = new FileInputStream(file);
			try {
				// One call reads every certificate of the file, whether PEM, DER or PKCS#7. The
				// cast holds because the factory is X.509.
				for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					certs.add((X509Certificate) c);
				}
			} finally {
				in.close();
			}
			IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
			// The file is parsed first. Without a loaded keystore, nothing can match.
			if (ks == null || !ks.loadKeyStore()) {
				return new KeystoreEntry[0];
			}
			for (String alias : Collections.list(ks.getKeystore().aliases())) {
				Certificate current = ks.getKeystore().getCertificate(alias);
				// Only key entries with a certificate can take a new chain. Trusted certificate
				// entries are skipped.
				if (!ks.getKeystore().isKeyEntry(alias) || current == null) {
					continue;
				}
				for (X509Certificate cert : certs) {
					// Matching is by public key, not by name. Two certificates in the file with
					// the same key give the alias two entries.
					if (cert.getPublicKey().equals(current.getPublicKey())) {
						// The certificates of the file are offered as candidates for the chain.
						List<X509Certificate> chain = CertificateManager.establishCertChain(cert, true, certs);
						found.add(new KeystoreEntry(alias, chain.toArray(new X509Certificate[chain.size()])));
					}
				}
			}
		} catch (Exception e) {
			log.debug("No certificate chain read from " + file + " : " + e.getLocalizedMessage());
		}
		return found.toArray(new KeystoreEntry[found.size()]);
	}
}

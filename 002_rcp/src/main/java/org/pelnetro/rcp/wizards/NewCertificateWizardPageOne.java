/*
 * Collects the owner of a new key pair: alias, subject DN, three subject alternative names,
 * validity in days, and a choice between a plain self-signed certificate and one with a CSR. Each
 * text field revalidates the page on every change. NewCertificateWizard.performFinish reads the
 * package-visible fields directly, trimming the texts and turning the validity days into
 * milliseconds.
 */
package org.pelnetro.rcp.wizards;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * First page of the new certificate wizard: the alias, the subject and its alternative names, the
 * validity, and whether a certificate request is written for a CA.
 */
public class NewCertificateWizardPageOne extends WizardPage implements IWizardPage, Listener {

	/**
	 * Read by NewCertificateWizard once the page is finished.
	 */
	Text alias, subjectDN, email, dnsName, otherName;
	Spinner validity;
	Button selfSigned, csr;

	protected NewCertificateWizardPageOne() {
		super("New certificate");
		setTitle("New certificate 1/2");
		setDescription("Please enter the owner of the new key pair and certificate.");
		setImageDescriptor(GUIIcons.WIZARD_NEW_KEYPAIR);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		String user = System.getProperty("user.name");
		// Defaults come from the user.name system property; "CN=" plus the same name gives a
		// subject that parses.
		alias = text(container, "Alias : ", user);
		subjectDN = text(container, "Subject DN : ", "CN=" + user);
		subjectDN.setToolTipText("e.g. CN=John Smith, OU=Sales, O=Company, C=FR");
		email = text(container, "E-mail (subject alt. name) : ", "");
		dnsName = text(container, "DNS name (subject alt. name) : ", "");
		otherName = text(container, "User principal name (subject alt. name) : ", "");

		new Label(container, SWT.NONE).setText("Validity (days) : ");
		validity = new Spinner(container, SWT.BORDER);
		// 365 days by default, from 1 to 36500, no decimals, step 1, page step 30;
		// NewCertificateWizard multiplies by 86400000 ms, so 365 gives 31,536,000,000 ms.
		validity.setValues(365, 1, 36500, 0, 1, 30);

		new Label(container, SWT.NONE).setText("Certificate : ");
		// A composite of their own makes the two radios one exclusive group; only csr is read
		// later.
		Composite radios = new Composite(container, SWT.NONE);
		radios.setLayout(new GridLayout(1, false));
		selfSigned = new Button(radios, SWT.RADIO);
		selfSigned.setText("self-signed");
		selfSigned.setSelection(true);
		csr = new Button(radios, SWT.RADIO);
		csr.setText("self-signed, and a request (CSR) to send to a CA, in " + JVMSettings.getPelneTroCSRDirectory());

		setControl(container);
		// Validates the defaults at once; the event is not used, so null is accepted, and an alias
		// already in the keystore leaves the page incomplete from the start.
		handleEvent(null);
	}

	private Text text(Composite container, String label, String value) {
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setText(value);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Every keystroke reruns handleEvent.
		text.addListener(SWT.Modify, this);
		return text;
	}

	/**
	 * The page is complete with a new alias and a valid subject DN.
	 */
	public void handleEvent(Event event) {
		String msg = null;
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		// The checks stop at the first failure, so only one message shows.
		if (alias.getText().trim().length() == 0) {
			msg = "Please enter an alias.";
		} else if (ks != null && ks.containsAlias(alias.getText().trim())) {
			msg = "The alias " + alias.getText().trim() + " already exists.";
		} else {
			try {
				// The DN is parsed untrimmed; "CN=bob" passes, while "bob" throws
				// IllegalArgumentException and its message is shown.
				new X500Principal(subjectDN.getText());
			} catch (IllegalArgumentException e) {
				msg = "Invalid subject DN : " + e.getLocalizedMessage();
			}
		}
		setErrorMessage(msg);
		// Next and Finish are enabled only when no error message was set.
		setPageComplete(msg == null);
	}
}

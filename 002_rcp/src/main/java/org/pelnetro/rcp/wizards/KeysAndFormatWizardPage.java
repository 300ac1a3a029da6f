package org.pelnetro.rcp.wizards;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.tools.BaseWidgetUtils;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * First export page: the certificates alone (one .crt file each, written in a folder), or the
 * private keys with their certificates in a new keystore file of the chosen type. Only the
 * keystore export goes on to the page of the new keystore secret.
 */
public class KeysAndFormatWizardPage extends WizardPage implements IWizardPage, Listener {

	Button certificates, privateKeys, keepPassword, browse;
	Combo keystoreType;
	Text file;

	protected KeysAndFormatWizardPage() {
		super("Exporting keys and/or certificates");
		setTitle("Exporting keys and/or certificates");
		setDescription("Please choose what to export and where.");
		setImageDescriptor(GUIIcons.WIZARD_KEYST_IMG);
	}

	public void createControl(Composite parent) {
		Composite composite = BaseWidgetUtils.createColumnContainer(parent, 2, 1);
		Group what = BaseWidgetUtils.createGroup(composite, "Choose what to export : ", 1);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		what.setLayoutData(gd);
		certificates = BaseWidgetUtils.createRadiobutton(what, "certificate(s) only, as .crt files in a folder.", 1);
		// Certificates are the default, so the keystore type and the secret box start disabled.
		certificates.setSelection(true);
		certificates.addListener(SWT.Selection, this);
		privateKeys = BaseWidgetUtils.createRadiobutton(what, "private key(s) and certificate(s), in a keystore file.", 1);
		privateKeys.addListener(SWT.Selection, this);
		keystoreType = BaseWidgetUtils.createCombo(what, EPKeystoreManager.KSFILEFORMAT, 2, 1);
		keepPassword = new Button(what, SWT.CHECK);
		keepPassword.setText("keep the passphrase of my keystore for the private keys");
		file = new Text(composite, SWT.BORDER);
		file.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		file.setText(JVMSettings.getUserHome());
		file.addListener(SWT.Modify, this);
		browse = new Button(composite, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, this);
		setControl(composite);
		// This empty event has no widget. It only sets the enabled states and completeness from
		// the defaults, and the user home makes the page start complete.
		handleEvent(new Event());
	}

	public void handleEvent(Event event) {
		// A keystore export needs a file, while certificates need a folder. Cancelling the dialog
		// leaves the text unchanged.
		if (event.widget == browse) {
			String path;
			if (isPrivateKeyExported()) {
				FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
				fd.setFilterPath(JVMSettings.getUserHome());
				path = fd.open();
			} else {
				path = new DirectoryDialog(getShell()).open();
			}
			if (path != null) {
				// setText fires Modify, which runs handleEvent again.
				file.setText(path);
			}
		}
		// Radio changes fire for both buttons, and each one reaches this line.
		keystoreType.setEnabled(isPrivateKeyExported());
		keepPassword.setEnabled(isPrivateKeyExported());
		// Only a non-empty name is required. Whether the path exists is not checked.
		setPageComplete(getKeystoreFile().length() > 0);
	}

	/**
	 * The page of the new keystore secret follows only a keystore export.
	 */
	public IWizardPage getNextPage() {
		// With no next page, a certificate export finishes from this page without asking a secret.
		return isPrivateKeyExported() ? super.getNextPage() : null;
	}

	public boolean isPrivateKeyExported() {
		return privateKeys.getSelection();
	}

	/**
	 * @return one of EPKeystoreManager.KSFILEFORMAT
	 */
	public String getKeystoreType() {
		return keystoreType.getText();
	}

	/**
	 * @return the keystore file, or the folder of the certificate files
	 */
	public String getKeystoreFile() {
		return file.getText().trim();
	}

	/**
	 * @return true when the exported keys keep the secret of the user keystore
	 */
	public boolean isPrivateKeyPassword() {
		return keepPassword.getSelection();
	}
}

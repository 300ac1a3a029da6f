/*
 * Builds the wizard page where a new certificate's key pair algorithm, key size or curve,
 * signature algorithm and key usages are chosen. The first combo lists the first entry of each
 * KEYPAIR_ALGS row. Its selection listener, handleEvent, refills the size and signature combos
 * from that row, and createControl calls it once so both start filled. getKeyUsage ORs together
 * the KEY_USAGE_BITS of the checked boxes, which line up with KEY_USAGES by index.
 */
package org.pelnetro.rcp.wizards;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * Second page of the new certificate wizard: the key pair algorithm and size (the curve for EC),
 * the signature algorithm of the certificate and its key usage.
 */
public class NewCertificateWizardPageTwo extends WizardPage implements IWizardPage, Listener {

	/** Rows: key pair algorithm, sizes (curves for EC), certificate signature algorithms */
	static final String[][][] KEYPAIR_ALGS = {
			{ { "RSA" }, { "2048", "1024", "4096" },
					{ "SHA256WithRSAEncryption", "SHA1WithRSAEncryption", "SHA512WithRSAEncryption" } },
			{ { "DSA" }, { "1024" }, { "SHA1WithDSA" } },
			{ { "EC" }, { CertificateManager.DEFAULT_EC_SPEC, "secp384r1" }, { "SHA256WithECDSA", "SHA1WithECDSA" } } };
	static final String[] KEY_USAGES = { "digital signature", "non repudiation", "key encipherment", "data encipherment" };
	/**
	 * Must keep the same length and order as KEY_USAGES: entry i here is the bit for label i
	 * there, and getKeyUsage reads both arrays by that shared index.
	 */
	static final int[] KEY_USAGE_BITS = { KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment,
			KeyUsage.dataEncipherment };

	Combo keypairAlg, keypairSize, sigAlg;
	Button[] keyUsages = new Button[KEY_USAGES.length];

	protected NewCertificateWizardPageTwo() {
		super("New key pair");
		setTitle("New certificate 2/2");
		setDescription("Please choose the key pair and the certificate settings.");
		setImageDescriptor(GUIIcons.WIZARD_NEW_KEYPAIR);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		keypairAlg = combo(container, "Key pair algorithm : ");
		for (String[][] alg : KEYPAIR_ALGS) {
			keypairAlg.add(alg[0][0]);
		}
		keypairAlg.select(0);
		keypairAlg.addListener(SWT.Selection, this);
		keypairSize = combo(container, "Key size / curve : ");
		sigAlg = combo(container, "Certificate signature algorithm : ");
		for (int i = 0; i < KEY_USAGES.length; i++) {
			new Label(container, SWT.NONE).setText(i == 0 ? "Key usage : " : "");
			keyUsages[i] = new Button(container, SWT.CHECK);
			keyUsages[i].setText(KEY_USAGES[i]);
			// The first three usages start checked, so an untouched page gives digitalSignature |
			// nonRepudiation | keyEncipherment.
			keyUsages[i].setSelection(i < 3);
		}
		// A null event is enough because handleEvent reads only the algorithm combo. This call
		// fills the other two combos for the RSA row before the page is shown.
		handleEvent(null);
		setControl(container);
		setPageComplete(true);
	}

	private Combo combo(Composite container, String label) {
		new Label(container, SWT.NONE).setText(label);
		return new Combo(container, SWT.READ_ONLY | SWT.BORDER);
	}

	/**
	 * The sizes and signature algorithms follow the key pair algorithm.
	 */
	public void handleEvent(Event event) {
		// The selection index is the KEYPAIR_ALGS row, because the combo was filled in that order.
		// Choosing EC (index 2) gives the two curves and the two ECDSA algorithms, and each combo
		// is reset to its first item.
		String[][] alg = KEYPAIR_ALGS[keypairAlg.getSelectionIndex()];
		keypairSize.setItems(alg[1]);
		keypairSize.select(0);
		sigAlg.setItems(alg[2]);
		sigAlg.select(0);
	}

	/**
	 * @return the BouncyCastle KeyUsage bits of the checked usages
	 */
	int getKeyUsage() {
		int bits = 0;
		for (int i = 0; i < keyUsages.length; i++) {
			if (keyUsages[i].getSelection()) {
				bits |= KEY_USAGE_BITS[i];
			}
		}
		return bits;
	}
}

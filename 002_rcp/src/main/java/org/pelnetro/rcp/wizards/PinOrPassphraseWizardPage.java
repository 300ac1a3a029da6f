/*
 * Builds the single page that collects a PIN or passphrase, in one of two modes. To enter an
 * existing secret it shows one password field and is complete at once. To define a new one it adds
 * a confirmation field, five strength icons and a group with one OK/KO indicator per policy rule
 * enabled in settings, and it starts incomplete. In that mode, key-up events on both fields run
 * handleEvent, which sets page completion from whether the entries match. For the first field,
 * handleEvent also runs updatePasswordPolicyFields, which re-rates the entry through the password
 * policy manager. Wording says PIN Code or passphrase depending on whether PKCS#11 is in use.
 */
package org.pelnetro.rcp.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.FileKeystore;
import org.pelnetro.core.crypto.keystore.HardwareKeyStore;
import org.pelnetro.core.crypto.tools.PasswordPolicyManager;
import org.pelnetro.core.interfaces.PelneTroSettings;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * Private key Secret Wizard page. Simple page to ask user to type
 * a passphrase. Can ask to define / set this passphrase or to really
 * enter this passphrase.
 */
public class PinOrPassphraseWizardPage extends WizardPage implements Listener {
	protected Text privateKeySecretText;
	protected Text privateKeySecretConfirmationText;
	private boolean isPrivateKey;
	private boolean isSecretcreation;
	private String ksSecretName;
	private String ksType;
	private String alias = "";
	/**
	 * Column count of the grid; each row must fill it, so text fields span numCol-1 after their
	 * label and the strength row is one label plus five icons.
	 */
	private int numCol = 6;

	/**
	 * Created only in creation mode, so these stay null otherwise; each policy label is further
	 * created only when its rule is enabled in settings.
	 */
	Label[] pwdStrengthIcon;
	Label ppupperletter, pplowerletter, ppnumber, ppnumchar, ppspechar;

	protected PinOrPassphraseWizardPage(boolean misNew, boolean misPK,
			String malias) {
		super("Keystore Protection");
		alias = malias;
		isPrivateKey = misPK;
		isSecretcreation = misNew;
		// Picks the user-facing names used in every title and description below.
		if(EPKeystoreManager.isPKCS11Used()){
			ksType = "Token"; 
			ksSecretName = "PIN Code";
		}else{
			ksType = "file keystore"; 
			ksSecretName = "passphrase";
		}
		if (isSecretcreation) {
			this.setDescription("Please enter twice your new " + ksSecretName);
		} else {
			IUserKeystore userks = EPKeystoreManager.getInstance()
					.getUserkeystore();
			if (userks instanceof FileKeystore) {
				setDescription("Please enter your "
						+ ksSecretName
						+ " to open :\r\n\t "
						+ ((FileKeystore) userks).getKeystoreFileName());
			} else if (userks instanceof HardwareKeyStore) {
				setDescription("Please enter your " + ksType + " " + ksSecretName);
			}
		}
		if (isPrivateKey) {
			if (isSecretcreation) {
				this.setTitle("New private key secret for " + alias);
				this.setImageDescriptor(GUIIcons.WIZARD_NEW_KEYPAIR);
				// A new secret starts incomplete, so Finish stays disabled until handleEvent sees
				// two equal, non-empty entries.
				this.setPageComplete(false);
			} else {
				this.setTitle("Accessing your private key " + alias);
				this.setImageDescriptor(GUIIcons.WIZARD_PKEY_IMG);
				// Replaces the description set above, so for an existing private key the keystore
				// file name is not shown.
				this.setDescription("Please enter your " + ksSecretName
						+ " to access your " + alias + " private key.");
			}
		} else {// is keystore
			if (isSecretcreation) {
				this.setTitle("New keystore secret");
				this.setImageDescriptor(GUIIcons.WIZARD_NEW_KEYST);
				this.setPageComplete(false);
			} else {
				this.setTitle("Keystore secret");
				if(EPKeystoreManager.isPKCS11Used())
					this.setImageDescriptor(GUIIcons.WIZARD_SCARD_IMG);
				else
					this.setImageDescriptor(GUIIcons.WIZARD_KEYST_IMG);
			}
		}

	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);

		
		GridLayout gl = new GridLayout(numCol, false);
		gl.marginBottom = 0;
		gl.marginTop = 0;
		container.setLayout(gl);
		container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL));

		GridData gd = null;
		
		Label label = new Label(container, SWT.NONE);
		label.setText(ksSecretName + " : ");
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		privateKeySecretText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numCol-1;
		privateKeySecretText.setLayoutData(gd);

		if (isSecretcreation) {
			Label label2 = new Label(container, SWT.NONE);
			label2.setText("Confirm " + ksSecretName + " : ");
			label2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

			privateKeySecretConfirmationText = new Text(container, SWT.BORDER
					| SWT.PASSWORD);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = numCol-1;
			privateKeySecretConfirmationText.setLayoutData(gd);
			
			// This label plus five icons fill exactly the six columns, so the group below starts
			// on its own row.
			Label labelps = new Label(container, SWT.NONE);
			labelps.setText("Password strength : ");
			labelps.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			pwdStrengthIcon = new Label[5];
			for(int i=0; i<pwdStrengthIcon.length ;i++){
				pwdStrengthIcon[i] = new Label(container, SWT.NONE);
				pwdStrengthIcon[i].setImage(GUIIcons.LOCK32KO_ICON_IMAGE);
				pwdStrengthIcon[i].setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
			}
			
			PelneTroSettings settings = PelneTroManager.getInstance().getSettings();
			// Wording here comes from the settings' keystore type, not from isPKCS11Used as in the
			// constructor.
			String secret = (settings.getKeyStoreType().equals("PKCS11"))?"PIN":"Passphrase";
			// The group says must when the policy is enforced and might when it is not.
			String conditionnel =  (settings.isSecPolCheck())?" must":" might"; 
			Group ng = new Group(container, SWT.NONE); 
			ng.setText("Your new "+ secret + conditionnel +" have more than : ");
			ng.setLayout(new GridLayout(2, false));
			gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = numCol;
			ng.setLayoutData(gd);

			if(settings.isSecPolCheckCharLength()){
				ppnumchar = setPPLiveChecker(ng, settings.getSecPolMinCharLength() + " character(s)");				
			}
			if(settings.isSecPolCheckUpperChar()){
				ppupperletter = setPPLiveChecker(ng, settings.getSecPolMinUpperChar() + " uppercase character(s)");
			}
			if(settings.isSecPolCheckLowerChar()){
				pplowerletter = setPPLiveChecker(ng,settings.getSecPolMinLowerChar() + " lowercase character(s)");
			}
			if(settings.isSecPolCheckNumberChar()){
				ppnumber = setPPLiveChecker(ng, settings.getSecPolMinNumberChar() + " single number character(s)");
			}
			if(settings.isSecPolCheckSpecialChar()){
				ppspechar = setPPLiveChecker(ng, settings.getSecPolMinSpecialChar() + " special character(s)");				
			}
			// With an enforced policy, the confirmation field stays disabled until
			// updatePasswordPolicyFields finds that the first entry meets the policy, so an entry
			// failing it cannot be confirmed.
			if(settings.isSecPolCheck())
				privateKeySecretConfirmationText.setEnabled(false);
			
			privateKeySecretConfirmationText.addListener(SWT.KeyUp, this);
			privateKeySecretText.addListener(SWT.KeyUp, this);
			// Shown until the first key-up, when handleEvent replaces it.
			setErrorMessage("Please define a new passphrase");
		}
		setControl(container);
	}
	
	/**
	 * Adds one row to the two-column group: a KO icon cell and the rule text. Only the icon label
	 * is returned, because later updates change just its image.
	 */
	private Label setPPLiveChecker(Composite container,String title){
		Label lbl = new Label(container, SWT.NONE);
		lbl.setImage(GUIIcons.KO_ICON_IMAGE);
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		Label textlabel = new Label(container, SWT.NONE);
		textlabel.setText(title);
		
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		textlabel.setLayoutData(gd);
		return lbl;
	}


	/**
	 * Titles and descriptions were already built from alias in the constructor, so calling this
	 * later changes neither.
	 */
	public void setAlias(String malias) {
		alias = malias;
	}

	public String getSecret() {
		return privateKeySecretText.getText();
	}

	/**
	 * The confirmation field exists only in creation mode, hence the null check; focus goes back
	 * to the first field for the next try.
	 */
	public void setEmptySecretField() {
		if (privateKeySecretConfirmationText != null)
			privateKeySecretConfirmationText.setText("");
		privateKeySecretText.setText("");
		privateKeySecretText.setFocus();
	}

	/**
	 * Usable only in creation mode; otherwise the confirmation field is null.
	 */
	public String getSecretConfirmation() {
		return privateKeySecretConfirmationText.getText();
	}

	public void setEmptySecretConfirmationField() {
		privateKeySecretConfirmationText.setText("");
	}

	/**
	 * An empty first field, or entries differing in any character, case included ('Abc' vs 'abc'),
	 * keeps the page incomplete; only equal, non-empty entries complete it.
	 */
	public void handleEvent(Event event) {
		if (getSecret().equalsIgnoreCase("")) {
			setErrorMessage("Please enter twice your new passphrase or cancel.");
			setPageComplete(false);
		} else if (!getSecret().equals(getSecretConfirmation())) {
			setErrorMessage("Input values are differents.");
			setPageComplete(false);
		} else {
			setErrorMessage(null);
			setMessage("Your passphrase has been successfully confirmed.");
			setPageComplete(true);
		}
		// Policy icons follow only the first field; a key-up in the confirmation field just
		// rechecks the match.
		if (event.widget==privateKeySecretText){
			updatePasswordPolicyFields();
		}
	}
	/**
	 * Update the state of password policy icons
	 */
	private void updatePasswordPolicyFields() {
		PasswordPolicyManager ppmgr = PasswordPolicyManager.getIstance();
		PelneTroSettings settings= PelneTroManager.getInstance().getSettings();
		
		// Each label exists only if createControl saw the same rule enabled, so these checks rely
		// on the settings returning the same flags as then.
		if(settings.isSecPolCheckCharLength()){
			if(ppmgr.isMinCharsCheck(getSecret()))
				ppnumchar.setImage(GUIIcons.OK_ICON_IMAGE);
			else
				ppnumchar.setImage(GUIIcons.KO_ICON_IMAGE);
		}
		if(settings.isSecPolCheckUpperChar()){
			if(ppmgr.isMinUpperCheck(getSecret()))
				ppupperletter.setImage(GUIIcons.OK_ICON_IMAGE);
			else
				ppupperletter.setImage(GUIIcons.KO_ICON_IMAGE);
		}
		if(settings.isSecPolCheckLowerChar()){
			if(ppmgr.isMinLowerCheck(getSecret()))
				pplowerletter.setImage(GUIIcons.OK_ICON_IMAGE);
			else
				pplowerletter.setImage(GUIIcons.KO_ICON_IMAGE);
		}
		if(settings.isSecPolCheckNumberChar()){
			if(ppmgr.isMinNumberCheck(getSecret()))
				ppnumber.setImage(GUIIcons.OK_ICON_IMAGE);
			else
				ppnumber.setImage(GUIIcons.KO_ICON_IMAGE);
		}
		if(settings.isSecPolCheckSpecialChar()){
			if(ppmgr.isMinSpecialCheck(getSecret()))
				ppspechar.setImage(GUIIcons.OK_ICON_IMAGE);
			else
				ppspechar.setImage(GUIIcons.KO_ICON_IMAGE);
		}
		// Strength n lights the first n lock icons: a strength of 3 gives three closed and two
		// open icons, 5 or more lights all of them, and 0 or less lights none.
		int strength = ppmgr.getPasswordStrength(getSecret()); 
		for(int i=0; i<pwdStrengthIcon.length;i++){
			if (strength > i )
				pwdStrengthIcon[i].setImage(GUIIcons.LOCK32_ICON_IMAGE);
			else
				pwdStrengthIcon[i].setImage(GUIIcons.LOCK32KO_ICON_IMAGE);
		}
		// Confirmation is enabled only while the entry passes the whole policy; if a later edit
		// fails it, the field is disabled again but keeps its text.
		if(settings.isSecPolCheck()){
			if(ppmgr.isSecPolicyValidated(getSecret()))
				privateKeySecretConfirmationText.setEnabled(true);
			else
				privateKeySecretConfirmationText.setEnabled(false);
		}
	}
}

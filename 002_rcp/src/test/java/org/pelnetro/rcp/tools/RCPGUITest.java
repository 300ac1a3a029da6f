/*
 * Calls the keystore prompts of the program's UserInterface, which setUp requires to be an RCPGUI,
 * and answers the dialogs they open with a DialogDriver queued beforehand. The driver's handlers
 * are queued in order: answer gives a message-box result, and on runs a lambda against a shell of
 * the given dialog class. tearDown calls driver.done inside a try and restores the fixture in
 * finally, so the fixture is restored even when done throws.
 */
package org.pelnetro.rcp.tools;

import static org.junit.Assert.*;
import static org.pelnetro.rcp.DialogDriver.press;
import static org.pelnetro.rcp.DialogDriver.type;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.interfaces.UserInterface;
import org.pelnetro.rcp.DialogDriver;
import org.pelnetro.rcp.UserKeystoreFixture;

/**
 * The keystore prompts of the program (its RCPGUI), answered in their dialogs.
 */
public class RCPGUITest {

	/**
	 * FINISH is the wizard button label that press looks for; SECRET is the fixture's keystore
	 * secret.
	 */
	static final String FINISH = IDialogConstants.FINISH_LABEL, SECRET = UserKeystoreFixture.SECRET;
	final UserInterface gui = PelneTroManager.getInstance().getUI();
	UserKeystoreFixture fx;
	DialogDriver driver = new DialogDriver();

	@Before
	public void setUp() throws Exception {
		assertTrue(gui instanceof RCPGUI);
		fx = new UserKeystoreFixture();
	}

	@After
	public void tearDown() {
		try {
			driver.done();
		} finally {
			fx.restore();
		}
	}

	static List<Text> texts(Shell s) {
		return DialogDriver.widgets(s, Text.class);
	}

	@Test
	public void aMissingKeystoreIsMadeWithItsSecretAndFirstCertificate() throws Exception {
		File p12 = new File(fx.dir, "new.p12");
		fx.set("UserKeystoreType", "PKCS12");
		fx.set("UserPKCS12FilePath", p12.getPath());
		PelneTroManager.getInstance().setUI(gui);
		// The queue holds a YES answer, then a secret wizard, then a certificate wizard whose
		// first text field takes the new alias.
		driver.answer(SWT.YES).on(WizardDialog.class, s -> {
			// a secret against the password policy can't be confirmed
			type(texts(s).get(0), "weak");
			// The confirmation field stays disabled while the first entry fails the password
			// policy, so Finish is refused.
			assertFalse(texts(s).get(1).isEnabled());
			assertFalse(press(s, FINISH));
			type(texts(s).get(0), SECRET);
			type(texts(s).get(1), SECRET);
			assertTrue(press(s, FINISH));
		}).on(WizardDialog.class, s -> {
			texts(s).get(0).setText("made");
			assertTrue(press(s, FINISH));
		});
		// Creating and loading the missing keystore opens the queued prompts.
		assertTrue(EPKeystoreManager.getInstance().initUserKeystore());
		assertTrue(EPKeystoreManager.getInstance().getUserkeystore().loadKeyStore());
		driver.done();
		// The new file is read back with the JDK's PKCS12 loader and the same secret, which shows
		// the key entry was saved under the alias typed in the wizard.
		KeyStore saved = KeyStore.getInstance("PKCS12");
		saved.load(new FileInputStream(p12), SECRET.toCharArray());
		assertTrue(saved.isKeyEntry("made"));
	}

	@Test
	public void questionsAndTheSecretOfAKeystore() throws Exception {
		// The two answers are used by the two questions in order.
		driver.answer(SWT.NO).answer(SWT.YES);
		assertFalse(gui.askUserYesNo("No?"));
		assertTrue(gui.askUserYesNo("Yes?"));

		fx.openPKCS12();
		assertTrue(EPKeystoreManager.getInstance().initUserKeystore());
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		// Two wizards are queued: the first gets a wrong secret and then the right one, and the
		// second is cancelled, so the next askUserKeystoreSecret returns null.
		driver.on(WizardDialog.class, s -> {
			// a wrong secret keeps the dialog open
			type(texts(s).get(0), "wrong");
			assertTrue(press(s, FINISH));
			assertFalse(s.isDisposed());
			type(texts(s).get(0), SECRET);
			assertTrue(press(s, FINISH));
		}).on(WizardDialog.class, s -> assertTrue(press(s, IDialogConstants.CANCEL_LABEL)));
		// The returned secret also opens the keystore, as the non-null getKeystore shows.
		assertEquals(SECRET, gui.askUserKeystoreSecret(false, false, null));
		assertNotNull(ks.getKeystore());
		assertNull(gui.askUserKeystoreSecret(false, false, null));
		driver.done();

		// the secret of another key is checked on that key, and the default alias stays
		KeyStore k = ks.getKeystore();
		// Copies the key and chain of me under the alias other with the same secret, so the prompt
		// can check the secret against other.
		k.setKeyEntry("other", k.getKey("me", SECRET.toCharArray()), SECRET.toCharArray(), k.getCertificateChain("me"));
		ks.setDefaultAlias("me");
		driver.on(WizardDialog.class, s -> {
			type(texts(s).get(0), SECRET);
			assertTrue(press(s, FINISH));
		});
		// Asking for the secret of other leaves the default alias at me.
		assertEquals(SECRET, gui.askUserKeystoreSecret(false, true, "other"));
		assertEquals("me", ks.getDefaultAlias());
		driver.done();
	}
}

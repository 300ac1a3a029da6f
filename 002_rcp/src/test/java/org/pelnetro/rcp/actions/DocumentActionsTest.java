/*
 * Drives the document actions of the documents view against a PKCS#12 keystore and a folder of
 * sample files built once for the class: two text files, one in a sub folder, an XML file and a
 * PDF. Each test selects tree nodes by path, runs an action, waits for background jobs and checks
 * the written files, the parameters or the messages the fixture collected. Wizard tests either
 * build the dialog without opening it or let DialogDriver press a button once the modal dialog
 * opens. The last test switches the keystore to a SoftHSM2 token and back.
 */
package org.pelnetro.rcp.actions;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.encryption.CMSEncryptionParameters;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.signature.CMSSignatureParameters;
import org.pelnetro.core.signature.PDFSignatureParameters;
import org.pelnetro.core.signature.XMLSignatureParameters;
import org.pelnetro.rcp.DialogDriver;
import org.pelnetro.rcp.SoftHSMTokens;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.WorkbenchTestUtil;
import org.pelnetro.rcp.preferences.CMSSignaturePreferencePage;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;
import org.pelnetro.rcp.wizards.CMSEncryptionWizard;
import org.pelnetro.rcp.wizards.CMSSigningWizard;
import org.pelnetro.rcp.wizards.NewCertificateWizard;
import org.pelnetro.rcp.wizards.PDFSigningWizard;
import org.pelnetro.rcp.wizards.XMLSigningWizard;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The document actions on files selected in the documents tree, with a keystore the test made.
 */
public class DocumentActionsTest {

	static UserKeystoreFixture fx;
	static File docs;
	static SecuredDocumentsView view;
	static TreeViewer viewer;

	@BeforeClass
	public static void setUp() throws Exception {
		fx = new UserKeystoreFixture();
		// The fixture's user interface answers every prompt, so opening creates the keystore and
		// the key "me" that all tests sign and decrypt with.
		fx.openPKCS12();
		docs = new File(fx.dir, "docs");
		new File(docs, "sub").mkdirs();
		Files.writeString(new File(docs, "a.txt").toPath(), "PelneTro a");
		Files.writeString(new File(docs, "sub/d.txt").toPath(), "PelneTro d");
		Files.writeString(new File(docs, "e.txt").toPath(), "PelneTro e");
		Files.writeString(new File(docs, "b.xml").toPath(), "<doc><p>PelneTro</p></doc>");
		Document pdf = new Document();
		PdfWriter.getInstance(pdf, new FileOutputStream(new File(docs, "c.pdf")));
		pdf.open();
		pdf.add(new Paragraph("PelneTro c"));
		pdf.close();
		// Set before the view is shown, so the tree lists the sample folder.
		fx.set("LocalDocumentPath", docs.getPath());
		view = (SecuredDocumentsView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(SecuredDocumentsView.ID);
		viewer = (TreeViewer) view.getSite().getSelectionProvider();
	}

	@AfterClass
	public static void tearDown() {
		fx.restore();
		// Refreshing after restore makes the view show the folder preference from before the
		// tests.
		view.refreshView();
	}

	/** selects the tree nodes of the paths (relative to docs) */
	static void select(String... paths) {
		// Refreshing first makes files written by earlier actions appear as nodes.
		view.refreshView();
		ITreeContentProvider cp = (ITreeContentProvider) viewer.getContentProvider();
		List<Object> nodes = new ArrayList<Object>();
		for (String path : paths)
			nodes.add(find(cp, cp.getElements(view.getViewSite())[0], path.split("/"), 0));
		viewer.expandAll();
		viewer.setSelection(new StructuredSelection(nodes));
	}

	static Object find(ITreeContentProvider cp, Object node, String[] names, int i) {
		if (i == names.length)
			return node;
		for (Object child : cp.getChildren(node))
			if (child.toString().equals(names[i]))
				return find(cp, child, names, i + 1);
		// A name that isn't found fails the test at once instead of selecting null.
		throw new AssertionError(names[i] + " is not in the tree");
	}

	static File run(GenericAction action, String result) {
		action.run();
		// The actions run as jobs, so the result file exists only once the job manager is idle.
		// The short spin then lets UI updates queued by the jobs run.
		WorkbenchTestUtil.waitForJobs(120000);
		WorkbenchTestUtil.spin(200);
		return new File(docs, result);
	}

	@Test
	public void theCMSPreferencePageSetsTheQuickSignature() throws Exception {
		fx.set("CMSDetachedSignature", "true");
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(view.getSite().getShell(), CMSSignaturePreferencePage.ID, null, null);
		dialog.create();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		// The first button on the page is used as the detached option. The Selection event lets
		// the page react as it would to a click.
		Button detached = DialogDriver.widgets((Composite) page.getControl(), Button.class).get(0);
		detached.setSelection(false);
		detached.notifyListeners(SWT.Selection, new Event());
		assertTrue(page.performOk());
		dialog.close();
		select("sub/d.txt");
		// attached: the signature holds the document
		assertTrue(run(new CMSSignDocumentAction(viewer, false), "sub/d.txt.p7m").length() > 0);
		// Puts the detached preference back, since the quick actions test expects a .p7s result.
		fx.set("CMSDetachedSignature", "true");
	}

	@Test
	public void quickActionsWriteTheSignedAndEncryptedFilesShownInTheTree() throws Exception {
		select("a.txt");
		assertTrue(run(new CMSSignDocumentAction(viewer, false), "a.txt.p7s").length() > 0);
		// select fails unless the new file is a tree node, so this checks that the tree shows the
		// result.
		select("a.txt.p7s"); // the result appears in the tree

		select("b.xml");
		assertTrue(Files.readString(run(new XMLSignDocumentAction(viewer, false), "b_signed.xml").toPath()).contains("Signature"));

		select("c.pdf", "e.txt");
		// Both files are signed in one run: c.pdf as it is, and e.txt after conversion to PDF.
		assertTrue(run(new ToPDFAndSignDocumentAction(viewer, false), "c_signed.pdf").length() > 0);
		// converted by LibreOffice, then signed
		assertTrue(new File(docs, "e_signed.pdf").length() > 0);

		select("a.txt");
		assertTrue(run(new CMSEncryptionAction(viewer, false), "a.txt.p7m").length() > 0);
		select("a.txt.p7m");
		// The decrypted copy is written as a_1.txt beside the original, and its text must equal
		// what a.txt held.
		assertEquals("PelneTro a", Files.readString(run(new CMSDecryptionAction(viewer, false), "a_1.txt").toPath()));
		// Any message from these five runs would be in the list, and the assertion prints the list
		// when it fails.
		assertEquals(fx.messages.toString(), 0, fx.messages.size());
	}

	@Test
	public void anAliasWithoutPrivateKeyLeavesTheDefaultAlias() throws Exception {
		IUserKeystore ks = EPKeystoreManager.getInstance().getUserkeystore();
		String alias = ks.getDefaultAlias();
		// Adds a certificate-only entry "ca", holding the default alias's certificate without its
		// key, and points both alias preferences at it.
		ks.getKeystore().setCertificateEntry("ca", ks.getKeystore().getCertificate(alias));
		fx.set("KeyStoreSignatureAlias", "ca");
		fx.set("KeyStoreEncryptionAlias", "ca");
		try {
			select("a.txt");
			new CMSSignDocumentAction(viewer, false).run();
			// Neither action may make the alias without a private key the default.
			assertEquals(alias, ks.getDefaultAlias());
			new CMSDecryptionAction(viewer, false).run();
			assertEquals(alias, ks.getDefaultAlias());
		} finally {
			fx.set("KeyStoreSignatureAlias", "me");
			fx.set("KeyStoreEncryptionAlias", "me");
			ks.getKeystore().deleteEntry("ca");
		}
	}

	@Test
	public void aFailedFileIsReportedAndTheOthersAreDone() {
		fx.messages.clear();
		select("sub/d.txt", "b.xml");
		new File(docs, "b_signed.xml").delete();
		// The test expects exactly one failure message, for d.txt, while b.xml is still signed in
		// the same run.
		assertTrue(run(new XMLSignDocumentAction(viewer, false), "b_signed.xml").exists());
		assertEquals(fx.messages.toString(), 1, fx.messages.size());
		assertTrue(fx.messages.get(0).startsWith("XML Signature of d.txt failed"));
		fx.messages.clear();
	}

	@Test
	public void parametersComeFromTheSelectionOrTheWizard() {
		// a folder gives the files under it; the rest comes from the preferences
		select("sub", "a.txt");
		// Without the wizard, the parameters come from the selection and the preferences, and the
		// folder sub expands to d.txt. The files are compared as sets, so their order doesn't
		// matter.
		CMSSignatureParameters params = (CMSSignatureParameters) new CMSSignDocumentAction(viewer, false).getParameters();
		assertEquals(new HashSet<File>(Arrays.asList(new File(docs, "a.txt"), new File(docs, "sub/d.txt"))),
				new HashSet<File>(Arrays.asList(params.getFileSelection())));
		assertEquals("me", params.getSignatureAlias());
		assertTrue(params.isDetached());

		// the wizard starts from the selection: Finish keeps it, Cancel gives no parameters and no job
		select("a.txt");
		// The driver is armed before the action opens its modal wizard. It presses Finish from the
		// event loop while getParameters blocks.
		DialogDriver d = pressInWizard(IDialogConstants.FINISH_LABEL);
		params = (CMSSignatureParameters) new CMSSignDocumentAction(viewer, true).getParameters();
		// done is called after the dialog has closed and rethrows any failure from the driver's
		// step.
		d.done();
		assertArrayEquals(new File[] { new File(docs, "a.txt") }, params.getFileSelection());
		assertEquals("me", params.getSignatureAlias());
		d = pressInWizard(IDialogConstants.CANCEL_LABEL);
		assertNull(new CMSSignDocumentAction(viewer, true).getParameters());
		d.done();
		new File(docs, "a.txt.p7s").delete();
		d = pressInWizard(IDialogConstants.CANCEL_LABEL);
		// After Cancel no job runs, so no signature file appears.
		assertFalse(run(new CMSSignDocumentAction(viewer, true), "a.txt.p7s").exists());
		d.done();
	}

	/** presses the button of the wizard dialog once it is open */
	static DialogDriver pressInWizard(final String label) {
		// The step fails if no enabled button has the label. DialogDriver then closes the shell,
		// and done rethrows the failure.
		return new DialogDriver().on(WizardDialog.class, s -> assertTrue(DialogDriver.press(s, label)));
	}

	/** the widgets of the type on page i of the wizard */
	static <T extends Control> List<T> widgets(IWizard wizard, int i, Class<T> type) {
		return DialogDriver.widgets((Composite) wizard.getPages()[i].getControl(), type);
	}

	static void finish(IWizard wizard, WizardDialog dialog) {
		assertTrue(wizard.performFinish());
		dialog.close();
	}

	@Test
	public void signingWizardsFillTheirParameters() {
		// each wizard starts from its parameters; what is chosen on the pages replaces them
		CMSSignatureParameters cms = new CMSSignatureParameters();
		cms.setDetached(true);
		// The wizard must replace these starting values with what is chosen on page index 2, the
		// third page.
		cms.setSignatureDigestAlgWithID(1);
		CMSSigningWizard cmsWizard = new CMSSigningWizard(cms);
		WizardDialog dialog = UserKeystoreFixture.create(cmsWizard);
		// Picks index 3 in the first combo of the third page, which the test expects to become
		// digest algorithm id 3.
		widgets(cmsWizard, 2, Combo.class).get(0).select(3);
		List<Button> radios = widgets(cmsWizard, 2, Button.class);
		// Moves the selection from the first radio button to the second, which the test expects to
		// make the signature attached (isDetached false).
		radios.get(0).setSelection(false);
		radios.get(1).setSelection(true);
		finish(cmsWizard, dialog);
		assertFalse(cms.isDetached());
		assertEquals(3, cms.getSignatureDigestAlgOIDAsInt());
		assertEquals("me", cms.getSignatureAlias());

		XMLSignatureParameters xml = new XMLSignatureParameters();
		XMLSigningWizard xmlWizard = new XMLSigningWizard(xml);
		dialog = UserKeystoreFixture.create(xmlWizard);
		List<Combo> combos = widgets(xmlWizard, 2, Combo.class);
		combos.get(0).select(XMLSignatureParameters.FORMAT_ENVELOPING);
		combos.get(3).select(3);
		finish(xmlWizard, dialog);
		assertEquals(XMLSignatureParameters.FORMAT_ENVELOPING, xml.getFormatAsInt());
		assertEquals(3, xml.getDigestAlgAsInt());

		CMSEncryptionParameters enc = new CMSEncryptionParameters();
		CMSEncryptionWizard encWizard = new CMSEncryptionWizard(enc);
		dialog = UserKeystoreFixture.create(encWizard);
		widgets(encWizard, 2, Combo.class).get(0).select(4);
		finish(encWizard, dialog);
		assertEquals(4, enc.getEncryptionAlgAsInt());

		PDFSignatureParameters pdf = new PDFSignatureParameters();
		pdf.setFileSelection(new File[] { new File(docs, "c.pdf") });
		pdf.setDocCert(2);
		// With the starting alias null, the key page must supply "me", the fixture's key.
		pdf.setSignatureAlias(null);
		PDFSigningWizard wizard = new PDFSigningWizard(pdf);
		dialog = UserKeystoreFixture.create(wizard);
		// Index 3 in the second combo of page three must become the document certification,
		// replacing the 2 set above.
		widgets(wizard, 2, Combo.class).get(1).select(3);
		// page three can't finish, the summary of page four can
		dialog.showPage(wizard.getPages()[2]);
		assertFalse(wizard.canFinish());
		dialog.showPage(wizard.getPages()[3]);
		assertTrue(wizard.canFinish());
		finish(wizard, dialog);
		assertEquals(3, pdf.getDocCert());
		assertEquals("me", pdf.getSignatureAlias());
		// The file selection from the starting parameters passes through page one unchanged.
		assertEquals(1, pdf.getFileSelection().length);
	}

	/** the tool tip of the status line's token field, null while it is hidden */
	static String tokenStatus() {
		for (CLabel l : DialogDriver.widgets(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class))
			if ("PKCS#11 Token".equals(l.getText()))
				return l.getToolTipText();
		return null;
	}

	@Test
	public void cmsSigningUsesTheKeyOfASoftHSMToken() throws Exception {
		// The first token made for the run, whose PIN is PINS[0].
		String slot = SoftHSMTokens.slots()[0];
		// Waits until the status line no longer reports a loaded token, so the later wait sees the
		// load caused here.
		WorkbenchTestUtil.waitUntil(() -> !"Token loaded".equals(tokenStatus()), 10000);
		try {
			fx.set("UserKeystoreType", "PKCS11");
			fx.set("pkcs11Path", SoftHSMTokens.LIB);
			fx.set("pkcs11SlotID", slot);
			// Each preference goes through the fixture, which remembers its earlier value for
			// restore.
			fx.set("pkcs11ConfigFile", new File(fx.dir, "pkcs11.cfg").getPath());
			fx.set("KeyStoreSignatureAlias", "card");
			// The fixture answers the PIN prompt with the token's PIN.
			fx.secret = SoftHSMTokens.PINS[0];
			IUserKeystore token = fx.open();
			// The keystore must come from the registered PKCS#11 provider, compared by identity.
			assertTrue(token.getKeystore().getProvider() == EPCryptoProviderManager.getPKCS11Provider());
			// the status line shows the token loaded
			WorkbenchTestUtil.waitUntil(() -> "Token loaded".equals(tokenStatus()), 10000);
			// the key made on the token by the new certificate wizard signs
			NewCertificateWizard wizard = new NewCertificateWizard();
			WizardDialog dialog = UserKeystoreFixture.create(wizard);
			// The first text field of the wizard is used as the alias. "card" matches
			// KeyStoreSignatureAlias, so the quick action below signs with the new key.
			DialogDriver.widgets(dialog.getShell(), Text.class).get(0).setText("card");
			finish(wizard, dialog);
			select("e.txt");
			File p7s = run(new CMSSignDocumentAction(viewer, false), "e.txt.p7s");
			CMSSignedData signed = new CMSSignedData(new CMSProcessableFile(new File(docs, "e.txt")), Files.readAllBytes(p7s.toPath()));
			SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
			// The detached signature is verified over e.txt with the certificate stored on the
			// token under "card", using the BC provider.
			assertTrue(signer.verify((X509Certificate) token.getKeystore().getCertificate("card"), "BC"));
		} finally {
			// Removes the provider and reopens the PKCS#12 keystore with its secret, so the other
			// tests run as before even when this one fails.
			EPCryptoProviderManager.removePKCS11Provider();
			fx.secret = UserKeystoreFixture.SECRET;
			fx.openPKCS12();
		}
	}
}

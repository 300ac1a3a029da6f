package org.pelnetro.rcp.actions;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.signature.CMSSignatureParameters;
import org.pelnetro.core.signature.PDFSignatureParameters;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.WorkbenchTestUtil;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;
import org.pelnetro.rcp.wizards.CMSSigningWizard;
import org.pelnetro.rcp.wizards.NewCertificateWizard;
import org.pelnetro.rcp.wizards.PDFSigningWizard;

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
		fx.set("LocalDocumentPath", docs.getPath());
		view = (SecuredDocumentsView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(SecuredDocumentsView.ID);
		viewer = (TreeViewer) view.getSite().getSelectionProvider();
	}

	@AfterClass
	public static void tearDown() {
		fx.restore();
		view.refreshView();
	}

	/** selects the tree nodes of the paths (relative to docs) */
	static void select(String... paths) {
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
		throw new AssertionError(names[i] + " is not in the tree");
	}

	static File run(GenericAction action, String result) {
		action.run();
		WorkbenchTestUtil.waitForJobs(120000);
		WorkbenchTestUtil.spin(200);
		return new File(docs, result);
	}

	@Test
	public void quickActionsWriteTheSignedAndEncryptedFilesShownInTheTree() throws Exception {
		select("a.txt");
		assertTrue(run(new CMSSignDocumentAction(viewer, false), "a.txt.p7s").length() > 0);
		select("a.txt.p7s"); // the result appears in the tree

		select("b.xml");
		assertTrue(Files.readString(run(new XMLSignDocumentAction(viewer, false), "b_signed.xml").toPath()).contains("Signature"));

		boolean office = new File("/usr/bin/soffice").exists();
		select(office ? new String[] { "c.pdf", "e.txt" } : new String[] { "c.pdf" });
		assertTrue(run(new ToPDFAndSignDocumentAction(viewer, false), "c_signed.pdf").length() > 0);
		if (office) // converted by LibreOffice, then signed
			assertTrue(new File(docs, "e_signed.pdf").length() > 0);

		select("a.txt");
		assertTrue(run(new CMSEncryptionAction(viewer, false), "a.txt.p7m").length() > 0);
		select("a.txt.p7m");
		assertEquals("PelneTro a", Files.readString(run(new CMSDecryptionAction(viewer, false), "a_1.txt").toPath()));
		assertEquals(fx.messages.toString(), 0, fx.messages.size());
	}

	@Test
	public void aFailedFileIsReportedAndTheOthersAreDone() {
		fx.messages.clear();
		select("sub/d.txt", "b.xml");
		new File(docs, "b_signed.xml").delete();
		assertTrue(run(new XMLSignDocumentAction(viewer, false), "b_signed.xml").exists());
		assertEquals(fx.messages.toString(), 1, fx.messages.size());
		assertTrue(fx.messages.get(0).startsWith("XML Signature of d.txt failed"));
		fx.messages.clear();
	}

	@Test
	public void parametersComeFromTheSelectionOrTheWizard() {
		// a folder gives the files under it; the rest comes from the preferences
		select("sub", "a.txt");
		CMSSignatureParameters params = (CMSSignatureParameters) new CMSSignDocumentAction(viewer, false).getParameters();
		assertEquals(new HashSet<File>(Arrays.asList(new File(docs, "a.txt"), new File(docs, "sub/d.txt"))),
				new HashSet<File>(Arrays.asList(params.getFileSelection())));
		assertEquals("me", params.getSignatureAlias());
		assertTrue(params.isDetached());

		// the wizard starts from the selection: Finish keeps it, Cancel gives no parameters and no job
		select("a.txt");
		pressInWizard(IDialogConstants.FINISH_LABEL);
		params = (CMSSignatureParameters) new CMSSignDocumentAction(viewer, true).getParameters();
		assertArrayEquals(new File[] { new File(docs, "a.txt") }, params.getFileSelection());
		assertEquals("me", params.getSignatureAlias());
		pressInWizard(IDialogConstants.CANCEL_LABEL);
		assertNull(new CMSSignDocumentAction(viewer, true).getParameters());
		new File(docs, "a.txt.p7s").delete();
		pressInWizard(IDialogConstants.CANCEL_LABEL);
		assertFalse(run(new CMSSignDocumentAction(viewer, true), "a.txt.p7s").exists());
	}

	/** presses the button of the wizard dialog once it is open */
	static void pressInWizard(final String label) {
		Display.getCurrent().asyncExec(() -> {
			for (Shell shell : Display.getCurrent().getShells())
				if (shell.getData() instanceof WizardDialog)
					press(shell, label);
		});
	}

	static void press(Composite c, String label) {
		for (Control child : c.getChildren()) {
			if (child instanceof Button && ((Button) child).getText().equals(label))
				child.notifyListeners(SWT.Selection, new Event());
			else if (child instanceof Composite)
				press((Composite) child, label);
		}
	}

	@Test
	public void signingWizardsFillTheirParameters() {
		CMSSignatureParameters cms = new CMSSignatureParameters();
		cms.setDetached(false);
		cms.setSignatureDigestAlgWithID(4);
		CMSSigningWizard cmsWizard = new CMSSigningWizard(cms);
		WizardDialog dialog = UserKeystoreFixture.create(cmsWizard);
		assertTrue(cmsWizard.performFinish());
		dialog.close();
		assertFalse(cms.isDetached());
		assertEquals(4, cms.getSignatureDigestAlgOIDAsInt());
		assertEquals("me", cms.getSignatureAlias());

		PDFSignatureParameters pdf = new PDFSignatureParameters();
		pdf.setFileSelection(new File[] { new File(docs, "c.pdf") });
		pdf.setDocCert(2);
		pdf.setSignatureAlias(null);
		PDFSigningWizard wizard = new PDFSigningWizard(pdf);
		dialog = UserKeystoreFixture.create(wizard);
		// page three can't finish, the summary of page four can
		dialog.showPage(wizard.getPages()[2]);
		assertFalse(wizard.canFinish());
		dialog.showPage(wizard.getPages()[3]);
		assertTrue(wizard.canFinish());
		assertTrue(wizard.performFinish());
		dialog.close();
		assertEquals(2, pdf.getDocCert());
		assertEquals("me", pdf.getSignatureAlias());
		assertEquals(1, pdf.getFileSelection().length);
	}

	@Test
	public void cmsSigningUsesTheKeyOfASoftHSMToken() throws Exception {
		String lib = "/usr/lib/softhsm/libsofthsm2.so";
		Assume.assumeTrue("SoftHSM2 is not installed", new File(lib).exists());
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "pelnetro-rcp", "--pin", "1234",
				"--so-pin", "567890").redirectErrorStream(true).start();
		Matcher slot = Pattern.compile("reassigned to slot (\\d+)").matcher(new String(p.getInputStream().readAllBytes()));
		Assume.assumeTrue("no SoftHSM2 token made", p.waitFor() == 0 && slot.find());
		try {
			fx.set("UserKeystoreType", "PKCS11");
			fx.set("pkcs11Path", lib);
			fx.set("pkcs11SlotID", slot.group(1));
			fx.set("pkcs11ConfigFile", new File(fx.dir, "pkcs11.cfg").getPath());
			fx.set("KeyStoreSignatureAlias", "card");
			fx.secret = "1234"; // the PIN
			IUserKeystore token = fx.open();
			assertTrue(token.getKeystore().getProvider() == EPCryptoProviderManager.getPKCS11Provider());
			// the key made on the token by the new certificate wizard signs
			NewCertificateWizard wizard = new NewCertificateWizard();
			WizardDialog dialog = UserKeystoreFixture.create(wizard);
			((Text) find(dialog.getShell(), Text.class)).setText("card");
			assertTrue(wizard.performFinish());
			dialog.close();
			select("e.txt");
			File p7s = run(new CMSSignDocumentAction(viewer, false), "e.txt.p7s");
			CMSSignedData signed = new CMSSignedData(new CMSProcessableFile(new File(docs, "e.txt")), Files.readAllBytes(p7s.toPath()));
			SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify((X509Certificate) token.getKeystore().getCertificate("card"), "BC"));
		} finally {
			EPCryptoProviderManager.removePKCS11Provider();
			new ProcessBuilder("softhsm2-util", "--delete-token", "--token", "pelnetro-rcp").start().waitFor();
			fx.secret = UserKeystoreFixture.SECRET;
			fx.openPKCS12();
		}
	}

	/** the first widget of the type in the composite */
	static Control find(Composite c, Class<?> type) {
		for (Control child : c.getChildren()) {
			Control found = type.isInstance(child) ? child : child instanceof Composite ? find((Composite) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}

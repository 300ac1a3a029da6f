/*
 * Tests the new certificate, export and import wizards against a PKCS12 keystore that a
 * UserKeystoreFixture creates once for the whole class and restores at the end. Each test fills
 * the wizard pages directly and calls performFinish, then checks the result through the shared
 * keystore handle or the files written. newCertificate drives the first wizard for several tests.
 * issue acts as a test CA by signing certificates with BouncyCastle, so an imported chain can be
 * built from the wizard's own request. The tests use different aliases, so they do not depend on
 * the order they run in.
 */
package org.pelnetro.rcp.wizards;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.UserKeystoreFixture;
import org.pelnetro.rcp.views.UserCertificateStoreView;

/**
 * New certificate, export and import of the certificate store, with a keystore the test made.
 */
public class CertificateWizardsTest {

	/**
	 * Static and shared by every test; entries one test adds stay in the keystore for the tests
	 * after it.
	 */
	static UserKeystoreFixture fx;
	static IUserKeystore ks;

	@BeforeClass
	public static void setUp() throws Exception {
		fx = new UserKeystoreFixture();
		// The wizards' changes are checked through this handle, so they have to land in this same
		// keystore.
		ks = fx.openPKCS12();
	}

	@AfterClass
	public static void tearDown() {
		fx.restore();
	}

	/** the new certificate wizard, page one filled, finished */
	static boolean newCertificate(String alias, String dn, boolean csr) {
		NewCertificateWizard wizard = new NewCertificateWizard();
		WizardDialog dialog = UserKeystoreFixture.create(wizard);
		NewCertificateWizardPageOne one = (NewCertificateWizardPageOne) wizard.getPage("New certificate");
		one.alias.setText(alias);
		one.subjectDN.setText(dn);
		// Exactly one of the two choices is set: a self-signed certificate, or a request file when
		// csr is true.
		one.selfSigned.setSelection(!csr);
		one.csr.setSelection(csr);
		// canFinish short-circuits, so performFinish runs only when the page validates, and either
		// failure gives false. The dialog is closed in both cases.
		boolean done = wizard.canFinish() && wizard.performFinish();
		dialog.close();
		return done;
	}

	@Test
	public void newCertificateWizardCreatesTheAliasOrARequest() throws Exception {
		assertTrue(newCertificate("second", "CN=Second,O=PelneTro", false));
		X509Certificate cert = (X509Certificate) ks.getKeystore().getCertificate("second");
		assertEquals(new X500Principal("CN=Second,O=PelneTro"), cert.getSubjectX500Principal());
		assertTrue(ks.getKeystore().isKeyEntry("second"));
		// In the X.509 key usage bits, index 0 is digitalSignature.
		assertTrue(cert.getKeyUsage()[0]);
		// the alias is now taken, and a subject DN must be valid
		assertFalse(newCertificate("second", "CN=Third", false));
		assertFalse(newCertificate("third", "no DN", false));

		assertTrue(newCertificate("req", "CN=Request,O=PelneTro", true));
		// A request is written as the alias name plus .csr in the CSR directory instead of being
		// added as a certificate.
		assertTrue(new File(JVMSettings.getPelneTroCSRDirectory(), "req.csr").exists());
	}

	@Test
	public void exportWritesCertificateFilesOrAKeystore() throws Exception {
		File out = new File(fx.dir, "export");
		out.mkdirs();
		// Exports the alias me, which the fixture's keystore already holds, since no test here
		// creates it.
		ExportKeysCertificatesWizard wizard = new ExportKeysCertificatesWizard(new String[] { "me" });
		WizardDialog dialog = UserKeystoreFixture.create(wizard);
		KeysAndFormatWizardPage page = (KeysAndFormatWizardPage) wizard.getPage("Exporting keys and/or certificates");
		page.file.setText(out.getPath());
		// With no next page, finishing writes certificate files at once, and me-0.crt must hold
		// the alias's certificate.
		assertNull(page.getNextPage());
		assertTrue(wizard.performFinish());
		assertEquals(ks.getKeystore().getCertificate("me"),
				CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(new File(out, "me-0.crt"))));

		File p12 = new File(out, "me.p12");
		page.certificates.setSelection(false);
		page.privateKeys.setSelection(true);
		page.keystoreType.setText("PKCS12");
		page.keepPassword.setSelection(true);
		page.file.setText(p12.getPath());
		// Choosing private keys in a PKCS12 file adds the protection page, and its secret becomes
		// the password of the exported file.
		assertNotNull(page.getNextPage());
		((PinOrPassphraseWizardPage) wizard.getPage("Keystore Protection")).privateKeySecretText.setText("Export#1");
		assertTrue(wizard.performFinish());
		dialog.close();
		KeyStore exported = KeyStore.getInstance("PKCS12");
		exported.load(new FileInputStream(p12), "Export#1".toCharArray());
		assertTrue(exported.isKeyEntry("me"));
		assertEquals(ks.getKeystore().getCertificate("me"), exported.getCertificate("me"));
	}

	@Test
	public void importGivesTheCSRAliasItsChainFromTheCA() throws Exception {
		// The request's key pair stays in the keystore under alias csr, waiting for its signed
		// chain.
		assertTrue(newCertificate("csr", "CN=Signed By CA,O=PelneTro", true));
		// the CA answers the request
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMReader(
				new FileReader(new File(JVMSettings.getPelneTroCSRDirectory(), "csr.csr"))).readObject();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair();
		X509Certificate caCert = issue(new X500Principal("CN=Test CA"), ca.getPublic(), ca);
		// Subject and public key are copied from the request, so the signed certificate matches
		// the key held under csr.
		X509Certificate userCert = issue(new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()),
				csr.getPublicKey(), ca);
		File answer = new File(fx.dir, "answer.pem");
		PEMWriter pw = new PEMWriter(new FileWriter(answer));
		pw.writeObject(userCert);
		// User certificate first, CA second; the chain checked below must keep this order.
		pw.writeObject(caCert);
		pw.close();

		// imported from the user certificate store view, which is refreshed after
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart view = page.showView(UserCertificateStoreView.class.getName());
		ImportKeysCertificatesWizard wizard = new ImportKeysCertificatesWizard();
		WizardDialog dialog = UserKeystoreFixture.create(wizard);
		ImportKeysCertificatesWizardPageTwo two = (ImportKeysCertificatesWizardPageTwo) wizard.getPage("Importing a certificate chain");
		// A file that does not exist must leave the page incomplete.
		two.chainFile.setText(new File(fx.dir, "no-chain.pem").getPath());
		assertFalse(two.isPageComplete());
		two.chainFile.setText(answer.getPath());
		assertTrue(two.isPageComplete());
		assertTrue(wizard.performFinish());
		dialog.close();
		java.security.cert.Certificate[] chain = ks.getKeystore().getCertificateChain("csr");
		assertArrayEquals(new java.security.cert.Certificate[] { userCert, caCert }, chain);
		page.hideView(view);
	}

	/** a certificate for the key, issued by the CA */
	static X509Certificate issue(X500Principal subject, java.security.PublicKey key, KeyPair ca) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// nanoTime gives each certificate issued in one run its own serial number.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		// The issuer is always CN=Test CA, which is also the CA certificate's subject, so that
		// certificate is self-issued.
		gen.setIssuerDN(new X500Principal("CN=Test CA"));
		gen.setSubjectDN(subject);
		// Valid from one minute ago (60000 ms) to one day ahead (86400000 ms), so a small clock
		// skew cannot make the certificate not yet valid.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256withRSA");
		// Signed with the CA's private key through the provider named BC, which must be registered
		// for this call to work.
		return gen.generate(ca.getPrivate(), "BC");
	}
}

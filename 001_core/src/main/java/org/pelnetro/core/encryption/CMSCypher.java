/*
 * Encrypts a file's whole content as CMS enveloped data for one or more RSA certificates, and
 * decrypts such a file with a recipient's private key. isNotSupported is the gate before encrypt
 * or decrypt: both cast the parameters to CMSEncryptionParameters without checking. encrypt wraps
 * one content key for every recipient and encrypts the bytes with the OID chosen in the
 * parameters. decrypt finds the recipient entry that matches the given certificate and unwraps the
 * key. Both read the input fully into memory and write a new file next to it, never over an
 * existing one.
 */
package org.pelnetro.core.encryption;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.signature.GenericSigner;
import org.pelnetro.core.tools.FileUtil;

/**
 * CMS enveloped data (RSA key transport): x.txt is encrypted to x.txt.p7m (x.txt_1.p7m... when
 * that file already exists), and x.txt.p7m is decrypted to x.txt (x_1.txt, x_2.txt...).
 */
public class CMSCypher extends GenericCypher {

	private static Logger log = Logger.getLogger(CMSCypher.class);

	private static final String EXTENSION = ".p7m";

	/**
	 * True when there is no certificate, its key is not RSA, or its key usage extension forbids
	 * keyEncipherment (bit 2).
	 */
	public boolean isNotSupported(DefaultEncryptionParameters params, X509Certificate certificate) {
		if (!(params instanceof CMSEncryptionParameters) || certificate == null) {
			log.warn("CMS encryption needs CMS parameters and a certificate");
			return true;
		}
		// getKeyUsage gives null when the extension is absent, so a certificate without it passes.
		boolean[] usage = certificate.getKeyUsage();
		if (!"RSA".equals(certificate.getPublicKey().getAlgorithm()) || (usage != null && !usage[2])) {
			log.warn("The certificate " + certificate.getSubjectX500Principal() + " can't be used for key encipherment");
			return true;
		}
		return false;
	}

	public File encrypt(File file, DefaultEncryptionParameters params, X509Certificate certificate) throws Exception {
		Provider bc = getBCProvider();
		List<X509Certificate> recipients = ((CMSEncryptionParameters) params).getRecipientsCertificates();
		// A null or empty recipient list falls back to the certificate passed in.
		if (recipients == null || recipients.isEmpty()) {
			recipients = Collections.singletonList(certificate);
		}
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (X509Certificate recipient : recipients) {
			// Each recipient gets its own wrapped copy of the same content key, so any one of
			// their private keys can open the result.
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(bc));
		}
		String alg = ((CMSEncryptionParameters) params).getEncryptionAlg();
		// The whole file is read into memory. The content key length comes from keySize, not from
		// the OID.
		CMSEnvelopedData enveloped = gen.generate(new CMSProcessableByteArray(Files.readAllBytes(file.toPath())),
				new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(alg), keySize(alg)).setProvider(bc).build());
		// For example, report.txt gives report.txt.p7m, or a free name from getUnusedFile when
		// that one is taken.
		File out = FileUtil.getUnusedFile(file.getAbsoluteFile().getParentFile(), file.getName() + EXTENSION);
		Files.write(out.toPath(), enveloped.getEncoded());
		log.info(file + " encrypted to " + out + " for " + recipients.size() + " recipient(s)");
		return out;
	}

	/**
	 * The content key size of the algorithm, which BouncyCastle 1.46 does not take from the OID
	 * (it would make a 192 bit key for AES 128 and AES 256)
	 */
	private static int keySize(String alg) {
		// For example, the AES 256 OID gives 256, while Triple DES and AES 192 fall through to
		// 192.
		if (alg.equals(CMSEnvelopedGenerator.AES128_CBC) || alg.equals(CMSEnvelopedGenerator.CAST5_CBC)) {
			return 128;
		}
		if (alg.equals(CMSEnvelopedGenerator.AES256_CBC) || alg.equals(CMSEnvelopedGenerator.CAMELLIA256_CBC)) {
			return 256;
		}
		return 192;
	}

	/**
	 * The key is used with its own provider (PKCS#11 for a token key), the content with BouncyCastle.
	 */
	public File decrypt(File file, DefaultEncryptionParameters params, PrivateKey key, X509Certificate certificate)
			throws Exception {
		Provider bc = getBCProvider();
		CMSEnvelopedData enveloped = new CMSEnvelopedData(Files.readAllBytes(file.toPath()));
		// Looks up the entry whose recipient id is built from the given certificate.
		RecipientInformation recipient = enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(certificate));
		if (recipient == null) {
			// An exception is thrown rather than returning null, so the caller sees why the file
			// can't be decrypted.
			throw new CMSException(certificate.getSubjectX500Principal() + " is not a recipient of " + file);
		}
		// The content key is unwrapped with the key's own provider, so a token key never leaves
		// the token. The content itself is decrypted with the default provider.
		byte[] data = recipient.getContent(new JceKeyTransEnvelopedRecipient(key)
				.setProvider(GenericSigner.getSignatureProvider(key)).setContentProvider(bc));

		String name = file.getName();
		// The match ignores case, so A.TXT.P7M becomes A.TXT. The length check keeps a file named
		// only .p7m from getting an empty name.
		if (name.toLowerCase().endsWith(EXTENSION) && name.length() > EXTENSION.length()) {
			name = name.substring(0, name.length() - EXTENSION.length());
		}
		File out = FileUtil.getUnusedFile(file.getAbsoluteFile().getParentFile(), name);
		Files.write(out.toPath(), data);
		log.info(file + " decrypted to " + out);
		return out;
	}

	private static Provider getBCProvider() {
		// initCryptoProviders runs first so that the default provider is registered before it is
		// looked up by name.
		EPCryptoProviderManager.initCryptoProviders();
		return Security.getProvider(EPCryptoProviderManager.getDefaultProviderName());
	}
}

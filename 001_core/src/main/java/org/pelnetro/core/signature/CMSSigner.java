/*
 * Signs a file as CMS signed data and writes the encoding next to it. isNotSupported must pass
 * before sign, because sign casts the parameters to CMSSignatureParameters. The signature
 * algorithm is built from the digest chosen in the parameters and the key type of the signer
 * certificate.
 */
package org.pelnetro.core.signature;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.pelnetro.core.crypto.EPCryptoProviderManager;
import org.pelnetro.core.tools.FileUtil;

/**
 * CMS (PKCS#7) signature: detached gives file.p7s holding the signature only, attached gives
 * file.p7m holding the signature and the data (file_1.p7s... when that file already exists). The
 * signer certificate and its chain are included.
 */
public class CMSSigner extends GenericSigner {

	private static Logger log = Logger.getLogger(CMSSigner.class);

	/**
	 * Rejects any parameters that are not CMSSignatureParameters, and any certificate that can't
	 * sign.
	 */
	public boolean isNotSupported(DefaultSignatureParameters params, X509Certificate certificate) {
		if (!(params instanceof CMSSignatureParameters) || isNotSigningCertificate(certificate)) {
			log.warn("CMS signature not supported with this certificate or these parameters");
			return true;
		}
		return false;
	}

	public File sign(File file, DefaultSignatureParameters params, PrivateKey key, X509Certificate[] chain)
			throws Exception {
		CMSSignatureParameters cmsparams = (CMSSignatureParameters) params;
		// chain must be non-empty, with the signer certificate first. Both the algorithm name and
		// the signer info come from chain[0].
		String keyAlg = chain[0].getPublicKey().getAlgorithm();
		// e.g. SHA256withRSA, SHA256withECDSA
		String sigAlg = cmsparams.getSignatureDigestAlgName() + "with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);

		// The provider follows the key, so a PKCS#11 token key is used through the PKCS#11
		// provider.
		ContentSigner signer = new JcaContentSignerBuilder(sigAlg).setProvider(getSignatureProvider(key)).build(key);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Digests are computed with the default provider, while only the signing step uses the
		// key's provider.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
				.setProvider(EPCryptoProviderManager.getDefaultProviderName()).build()).build(signer, chain[0]));
		gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		// The second argument asks for the content to be encapsulated, so it is true only for an
		// attached signature.
		CMSSignedData signed = gen.generate(new CMSProcessableFile(file), !cmsparams.isDetached());

		// For example, a.txt gives a.txt.p7s when detached and a.txt.p7m when attached.
		File out = FileUtil.getUnusedFile(file.getAbsoluteFile().getParentFile(),
				file.getName() + (cmsparams.isDetached() ? ".p7s" : ".p7m"));
		Files.write(out.toPath(), signed.getEncoded());
		log.info(file + " signed (" + sigAlg + ") into " + out);
		return out;
	}
}

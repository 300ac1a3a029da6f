package org.pelnetro.core.crypto.cert;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.ITrustStore;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.core.tools.JVMSettings;

/**
 * Creation of key pairs, self-signed certificates and certificate requests, and building of
 * certificate chains
 */
public class CertificateManager {

	private static Logger log = Logger.getLogger(CertificateManager.class);

	/**
	 * Curve used for an EC key pair when the parameters name none
	 */
	public static final String DEFAULT_EC_SPEC = "prime256v1";

	/**
	 * Microsoft User Principal Name, the type given to the "other name" subject alternative name
	 */
	private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

	/**
	 * Creates a key pair and its self-signed certificate, stores them in the keystore under the
	 * alias (the default one when the keystore had none) and saves the keystore. When a CSR is
	 * asked, the request is also written PEM encoded to the CSR directory as alias.csr.
	 * 
	 * @return false (logged) on any failure
	 */
	public static boolean createCertificate(NewCertParams params, IUserKeystore keystore) {
		try {
			log.info("Creating " + params.getKeypairAlg() + " key pair and certificate for " + params.getSubjectDN());
			KeyPair kp = generateKeyPair(params);
			// A malformed DN throws IllegalArgumentException here, so the method returns false.
			X500Principal dn = new X500Principal(params.getSubjectDN());
			X509Extensions exts = getExtensions(params);

			X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
			// Random serial from 0 to 2^64-1.
			gen.setSerialNumber(new BigInteger(64, new SecureRandom()));
			// Issuer and subject are the same name, which establishCertChain takes as the root of
			// a chain once the signature verifies with its own key.
			gen.setIssuerDN(dn);
			gen.setSubjectDN(dn);
			gen.setNotBefore(params.getValidFrom());
			gen.setNotAfter(params.getValidUntil());
			gen.setPublicKey(kp.getPublic());
			gen.setSignatureAlgorithm(params.getCertSigAlg());
			// Each extension keeps its criticality: key usage is critical, subject alternative
			// names are not.
			for (Enumeration<?> e = exts.oids(); e.hasMoreElements();) {
				DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
				gen.addExtension(oid, exts.getExtension(oid).isCritical(), exts.getExtension(oid).getValue().getOctets());
			}
			// Needs the "BC" provider to be registered.
			X509Certificate cert = gen.generate(kp.getPrivate(), "BC");

			// A null alias password is stored as an empty one, so the key must then be read back
			// with "".
			String pwd = params.getAliaspwd() == null ? "" : params.getAliaspwd();
			// An existing entry under the same alias is replaced.
			keystore.getKeystore().setKeyEntry(params.getAlias(), kp.getPrivate(), pwd.toCharArray(),
					new Certificate[] { cert });

			if (params.isCSR()) {
				// the requested extensions go with the request, for the CA to copy
				Attribute extReq = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(exts));
				// The request uses the same signature algorithm, subject and key pair as the
				// certificate.
				PKCS10CertificationRequest csr = new PKCS10CertificationRequest(params.getCertSigAlg(), dn,
						kp.getPublic(), new DERSet(extReq), kp.getPrivate(), "BC");
				// The file name comes from the alias; an existing file of that name is
				// overwritten.
				String file = JVMSettings.getPelneTroCSRDirectory() + File.separator + params.getAlias() + ".csr";
				try (PEMWriter pw = new PEMWriter(new FileWriter(file))) {
					pw.writeObject(csr);
				}
				log.info("Certificate request written to " + file);
			}

			// the default alias of the user stays; a keystore that had none takes the new one
			if (keystore.getDefaultAlias() == null) {
				keystore.setDefaultAlias(params.getAlias());
			}
			// On false, the new entry and alias stay in the in-memory keystore; only the save
			// failed.
			if (!keystore.saveKeyStore()) {
				log.error("Keystore not saved after creating certificate " + params.getAlias());
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error("Certificate creation failed : " + e.getLocalizedMessage(), e);
			return false;
		}
	}

	private static KeyPair generateKeyPair(NewCertParams params) throws Exception {
		String alg = params.getKeypairAlg();
		KeyPairGenerator kpg;
		// "EC" and "ECDSA" both use the Bouncy Castle ECDSA generator with a named curve, so the
		// key size is not used.
		if (alg.equals("EC") || alg.equals("ECDSA")) {
			kpg = KeyPairGenerator.getInstance("ECDSA", "BC");
			String spec = params.getEcDSASpecName() == null ? DEFAULT_EC_SPEC : params.getEcDSASpecName();
			kpg.initialize(new ECGenParameterSpec(spec), new SecureRandom());
		} else {
			// Other algorithms come from any provider and take the key size in bits.
			kpg = KeyPairGenerator.getInstance(alg);
			kpg.initialize(params.getKeypairSize(), new SecureRandom());
		}
		return kpg.generateKeyPair();
	}

	/**
	 * Key usage (when any bit is set) and subject alternative names (e-mail, DNS, other name)
	 */
	private static X509Extensions getExtensions(NewCertParams params) {
		X509ExtensionsGenerator gen = new X509ExtensionsGenerator();
		// The key usage is a bit mask; 0 means that no extension is added.
		if (params.getKeyusage() != 0) {
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(params.getKeyusage()));
		}
		ASN1EncodableVector names = new ASN1EncodableVector();
		if (isSet(params.getSubaltnameEMail())) {
			names.add(new GeneralName(GeneralName.rfc822Name, params.getSubaltnameEMail()));
		}
		if (isSet(params.getSubaltnameDNSName())) {
			names.add(new GeneralName(GeneralName.dNSName, params.getSubaltnameDNSName()));
		}
		if (isSet(params.getSubaltnameOtherName())) {
			ASN1EncodableVector other = new ASN1EncodableVector();
			other.add(new DERObjectIdentifier(UPN_OID));
			// OtherName puts its value under an explicit [0] tag, which
			// CertificateInfo.getSubjectAltName unwraps.
			other.add(new DERTaggedObject(true, 0, new DERUTF8String(params.getSubaltnameOtherName())));
			names.add(new GeneralName(GeneralName.otherName, new DERSequence(other)));
		}
		// The extension is added only when at least one name is set.
		if (names.size() > 0) {
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, GeneralNames.getInstance(new DERSequence(names)));
		}
		return gen.generate();
	}

	private static boolean isSet(String s) {
		// A blank string counts as not set.
		return s != null && s.trim().length() > 0;
	}

	/**
	 * Builds the chain from the certificate up to a self-signed root. Issuers are looked up in the
	 * user keystore and, if asked, in the trust store.
	 * 
	 * @return the chain, the given certificate first
	 * @throws Exception
	 *             when an issuer is missing
	 */
	public static List<X509Certificate> establishCertChain(X509Certificate cert, boolean useTrustStore) throws Exception {
		return establishCertChain(cert, useTrustStore, new ArrayList<X509Certificate>());
	}

	/**
	 * The same, with the issuers also looked up in the given certificates (a CA's answer)
	 */
	public static List<X509Certificate> establishCertChain(X509Certificate cert, boolean useTrustStore,
			List<X509Certificate> issuers) throws Exception {
		// The given list is copied, not changed. Candidates are searched in order: the given
		// issuers, then the user keystore, then the trust store, and the first match wins.
		List<X509Certificate> candidates = new ArrayList<X509Certificate>(issuers);
		IUserKeystore uks = EPKeystoreManager.getInstance().getUserkeystore();
		if (uks != null) {
			addCertificates(candidates, uks.getKeystore());
		}
		ITrustStore ts = EPKeystoreManager.getInstance().getTrustStore();
		if (useTrustStore && ts != null) {
			addCertificates(candidates, ts.getKeystore());
		}

		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		X509Certificate current = cert;
		chain.add(current);
		// The loop ends at a certificate that verifies with its own key. It cannot run forever, as
		// each turn adds a certificate not yet in the chain, taken from a finite list.
		while (!isSignedBy(current, current)) {
			X509Certificate issuer = null;
			for (X509Certificate c : candidates) {
				// Skipping certificates already in the chain prevents cycles between issuers.
				if (!chain.contains(c) && isSignedBy(current, c)) {
					issuer = c;
					break;
				}
			}
			if (issuer == null) {
				throw new Exception("Issuer not found : " + current.getIssuerX500Principal().getName());
			}
			chain.add(issuer);
			current = issuer;
		}
		return chain;
	}

	private static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
		// The name check comes first, so unrelated candidates are not put through a signature
		// verification.
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			// verify throws on a bad signature or an unsupported algorithm; both count as not
			// signed.
			cert.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds every X.509 certificate of the keystore, those of key entry chains included
	 */
	private static void addCertificates(List<X509Certificate> list, KeyStore ks) throws Exception {
		if (ks == null) {
			return;
		}
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			// A key entry gives its whole chain, and a certificate entry gives one certificate. A
			// secret key entry gives a single null, which the check below drops.
			Certificate[] certs = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias)
					: new Certificate[] { ks.getCertificate(alias) };
			for (X509Certificate c : X509Util.convertCertChaintoX509(certs)) {
				if (c != null) {
					list.add(c);
				}
			}
		}
	}
}

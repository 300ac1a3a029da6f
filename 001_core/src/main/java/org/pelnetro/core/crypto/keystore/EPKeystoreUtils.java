/*
 * Static helpers for JCE KeyStore objects: building an empty store, writing one to a file,
 * checking whether a certificate sits in the trust store held by EPKeystoreManager, and copying
 * user keystore entries into another KeyStore or out to .crt files. Both export methods walk the
 * caller's alias array in order and treat key entries and certificate entries differently. Errors
 * are logged and returned as null or false rather than thrown.
 */
package org.pelnetro.core.crypto.keystore;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.X509Util;
import org.pelnetro.core.interfaces.IUserKeystore;

/**
 * Static common tools for JCE Keystores.
 * 
 * initNewKeystore(String ks_type, String password)
 * saveKeystore(KeyStore ks, String file, String password)
 * 
 * isCertificateTrusted(X509Certificate cert)
 */
public class EPKeystoreUtils {

	private static Logger log = Logger.getLogger(
			org.pelnetro.core.crypto.keystore.EPKeystoreUtils.class);

	/**
	 * Create a new, empty KeyStore object instance of the given type
	 * 
	 * @return a KeyStore object instance opened, or null on error
	 */
	public static KeyStore initNewKeystore(String ks_type, String password) {
		KeyStore new_ks = null;
		try {
			new_ks = KeyStore.getInstance(ks_type);
			char[] pwd = password.toCharArray();
			// Loading from a null stream creates an empty store, and without a load call the
			// KeyStore rejects every other operation. An unknown type or a null password ends in
			// the catch and returns null.
			new_ks.load(null, pwd);
			return new_ks;
		} catch (Exception e) {
			log.error("" + e.getLocalizedMessage(), e);
		}
		return null;
	}

	public static boolean saveKeystore(KeyStore ks, String file,
			String password) {
		if (ks != null) {
			try {
				char[] pwd = password.toCharArray();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// The finally closes the stream even when store throws, and that exception
					// then reaches the catch below, so the method returns false.
					ks.store(fos, pwd);
				} finally {
					fos.close();
				}
				return true;
			}  catch (Exception e) {
				log.error("" + e.getLocalizedMessage(), e);
				return false;
			}
		}
		return false;
	}

	public static boolean isCertificateTrusted(X509Certificate cert) {
		try {
			// getCertificateAlias returns null when no entry holds an equal certificate, so
			// "trusted" here means this exact certificate is in the trust store.
			String alias = EPKeystoreManager.getInstance().getTrustStore().getKeystore().getCertificateAlias(cert);
			return alias != null;
		} catch (KeyStoreException e) {
			log.error("Truststore problem",e);
			return false;
		}
	}

	/**
	 * exportUserKSPKAndCerts - export User Private Key and Public Key Certificates of the specified alias to another keystore.
	 * 
	 * @param alias_array
	 * @param ks_dest
	 * @param password
	 * @return true if successful
	 */
	public static boolean exportUserKSPKAndCerts(String[] alias_array, KeyStore ks_dest, String password, boolean keepKSPassword) {
		try {
			password.toCharArray();
			IUserKeystore usr_ks = EPKeystoreManager.getInstance().getUserkeystore();
			// The loop below changes the user keystore's default alias, so the current one is
			// saved here and restored after the loop.
			String current_alias = usr_ks.getDefaultAlias();
			log.info("exporting aliases:");
			for (int i = 0; i < alias_array.length; i++) {
				String alias = alias_array[i];
				// loadPrivateKey, getPrivateKey and getX509CertificateChain take no alias
				// argument, so the default alias set here decides which entry they act on.
				usr_ks.setDefaultAlias(alias);
				if (usr_ks.getKeystore().isKeyEntry(alias)) {
					if (usr_ks.loadPrivateKey()) {
						PrivateKey pk = usr_ks.getPrivateKey();
						// With keepKSPassword and a file keystore, the source keystore's own
						// secret becomes the key password in ks_dest. Any other keystore asks the
						// user for a new secret instead.
						if (keepKSPassword && usr_ks instanceof FileKeystore) {
							char[] old_pwd =((FileKeystore)usr_ks).getKSPassword();
							ks_dest.setKeyEntry(alias, pk, old_pwd, usr_ks.getX509CertificateChain());
							log.info(" - \"" + alias + "\" (key)");
						} else {
							// demander un mot de passe pour cette nouvelle cle
							String secret = PelneTroManager.getInstance().getUI().askUserKeystoreSecret(true, true, usr_ks.getDefaultAlias());
							if (secret == null) {
								log.warn("Skipping alias " + alias + " : New Private key passphrase definition has been cancelled");
							} else {
								ks_dest.setKeyEntry(alias, pk, secret.toCharArray(), usr_ks.getX509CertificateChain());
								log.info(" - \"" + alias + "\" (key)");
							}
						}
					} else {
						log.warn(" - \"" + alias + "\" : export cancelled : not loaded");
					}
				} else if (usr_ks.getKeystore().isCertificateEntry(alias)) {
					ks_dest.setCertificateEntry(alias, usr_ks.getKeystore().getCertificate(alias));
					log.info(" - \"" + alias + "\" (certificate)");
				} else {
					// Aliases that are neither key nor certificate entries, including aliases
					// absent from the store, are logged and skipped.
					log.info("unknwon type for alias \"" + alias + "\"");
				}
			}
			usr_ks.setDefaultAlias(current_alias);
			// Returns true even when aliases were skipped: with ["a","b"] and the prompt for "b"
			// cancelled, ks_dest gets only "a". False comes only from an exception, and any
			// entries added before it stay in ks_dest.
			return true;
		} catch (Exception e) {
			log.error(" exportUserKSPKAndCerts : " + e.getLocalizedMessage(), e);
			return false;
		}
	}

	/**
	 * exportUserKSCerts - export User Public Key Certificates of the specified aliases to certificate files in the given directory.
	 * 
	 * @param alias_array
	 * @param directory
	 * @return true if successful
	 */
	public static boolean exportUserKSCerts(String[] alias_array, String directory) {
		try {
			IUserKeystore usr_ks = EPKeystoreManager.getInstance().getUserkeystore();
			log.info("exporting aliases :");
			for (int i = 0; i < alias_array.length; i++) {
				String alias = alias_array[i];
				if (usr_ks.getKeystore().isKeyEntry(alias)) {
					// PRIVATE KEY ENTRY
					X509Certificate[] aliasCertChain = X509Util.convertCertChaintoX509(usr_ks.getKeystore().getCertificateChain(alias));
					if (aliasCertChain.length == 0) {
						log.info(" - alias \"" + alias + "\" does not contain X509 Certificate");
					} else {
						// A null slot in the converted chain is treated as a non-X509 certificate,
						// and later certificates keep their own index j.
						for (int j = 0; j < aliasCertChain.length; j++) {
							// seulement les X509
							if (aliasCertChain[j] != null) {
								X509Certificate certificate = aliasCertChain[j];
								// Chain certificates get an index suffix in chain order: directory
								// "out", alias "me" and j 1 give out/me-1.crt with a Unix
								// separator. Certificate entries below get no suffix, as in
								// out/me.crt.
								String filename = directory + File.separator + alias + "-" + j + ".crt";
								X509Util.saveX509toFile(filename, certificate);
								log.info(" - exporting certificate(s) alias \"" + alias + "\" to '" + filename + "'");
							} else {
								log.info(" - certificate n\ufffd" + j + " in alias \"" + alias + "\" is not an X509 Certificate");
							}
						}
					}
				} else if (usr_ks.getKeystore().isCertificateEntry(alias)) {
					// CERTIFICATE ENTRY
					Certificate aliascert = usr_ks.getKeystore()
							.getCertificate(alias);
					if (aliascert instanceof X509Certificate) {
						X509Certificate x509Cert = (X509Certificate) aliascert;

						String filename = directory + File.separator + alias + ".crt";
						X509Util.saveX509toFile(filename, x509Cert);
						log.info(" - exporting alias \"" + alias + "\" to '" + filename + "'");
					} else {
						log.info(" - exporting alias \"" + alias + "\" failed : not a X509 Certificate");
					}
				} else {
					log.info("unknwon type for alias \"" + alias + "\"");
				}
			}
			return true;
		} catch (Exception e) {
			log.error(" exportUserKSCerts : " + e.getLocalizedMessage(), e);
			return false;
		}
	}

}

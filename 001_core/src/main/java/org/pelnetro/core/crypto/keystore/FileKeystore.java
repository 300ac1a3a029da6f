package org.pelnetro.core.crypto.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;
import org.pelnetro.core.PelneTroManager;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.interfaces.ITrustStore;

/**
 * Keystore object with a file type
 */
public class FileKeystore extends GenericKeystore implements ITrustStore {

	/**
	 * Keystore type definitions
	 * 'JKS', 'PKCS12' ,'BKS', 'CMSKS',
	 * 'JCEKS', 'UBER'...
	 */
	private static Logger log = Logger.getLogger(org.pelnetro.core.crypto.keystore.FileKeystore.class);
	private String keystoreFilePath;
	private String keystoreType;

	/**
	 * the passphrase who has been setup by user
	 */
	private String keystorePassword = null;

	/**
	 * Nothing is read here. The file is opened only by loadKeyStore or loadTrustStore.
	 */
	public FileKeystore(String keystore_type, String keystore_file) {
		super();
		ks = null;
		keystoreType = keystore_type;
		keystoreFilePath = keystore_file;
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#loadKeyStore()
	 */
	public boolean loadKeyStore() {
		if (isKeystoreLoaded()) {
			return true;
		}
		log.info("Loading user keystore File : "+keystoreFilePath);
		// A missing or unreadable file goes to initialize. There the user either creates a new
		// store or is sent to the keystore settings.
		if (!exists()) {
			if(!initialize()) {
				return false;
			}
		} else {
			// ask the user for the keystore secret if it is not known yet
			if (keystorePassword == null) {
				if(!callGUIForPassphrase(false)) {
					return false;
				}
			} else if (!loadKeyStore(keystorePassword)) {
				return false;
			}
			loadedKeystore = true;
			selectAlias();
		}
		return true;
	}

	/**
	 * once keystore file type defined, ask user for passphrase to wrap the
	 * software keystore file if keystore passphrase is already defined, it will
	 * not be requested
	 * */
	private boolean createNewKeystore() {
		log.info("Creating  " + keystoreFilePath + " software keystore");
		try {
			// Only the exact "PKCS12" spelling selects the BC provider here. If that provider is
			// not registered, the exception is caught and the store is not created.
			if (keystoreType.equals("PKCS12")) {
				ks = KeyStore.getInstance(keystoreType, "BC");
			} else {
				ks = KeyStore.getInstance(keystoreType);
			}
			// An empty password counts as unset, and the user is asked for a new one.
			if (keystorePassword == null || keystorePassword.equals("")) {
				keystorePassword = callGUIForNewPassphrase(false);
			}
			// A cancelled prompt returns false with nothing loaded.
			if (keystorePassword == null) {
				return false;
			}
			ks.load(null, getKSPassword());
			// special case if new keystore is the current user keystore file
			if (!keystoreFilePath.equals(PelneTroManager.getInstance().getSettings().getFileKeystorePath())) {
				// if new cert is canceled => no save
				if (PelneTroManager.getInstance().getUI().askUserNewCertificate()) {
					saveKeyStore();
				} else {
					log.info("New Certificate wizard cancelled");
				}
			}
			loadedKeystore = true;
		} catch (KeyStoreException e) {
			log.error(""+e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			log.error(""+e.getLocalizedMessage(), e);
		} catch (CertificateException e) {
			log.error(""+e.getLocalizedMessage(), e);
		} catch (IOException e) {
			log.error(""+e.getLocalizedMessage(), e);
		} catch (NoSuchProviderException e) {
			log.error(""+e.getLocalizedMessage(), e);
		}
		// Exceptions leave loadedKeystore unchanged, so the result is whatever it was before the
		// failure.
		return loadedKeystore;
	}

	/**
	 * Open the keystore file with the given passphrase
	 * 
	 * @param passphrase
	 *            - the keystore secret
	 * @return true if the keystore has been loaded
	 */
	public boolean loadKeyStore(String passphrase) {
		FileInputStream fis;
		try {
			if (keystoreType.toUpperCase().equals("PKCS12")) {
				ks = KeyStore.getInstance(keystoreType, "BC");
			} else {
				ks = KeyStore.getInstance(keystoreType);
			}
			// A null passphrase is treated as a cancelled prompt. The file is not read.
			if (passphrase == null) {
				return false;
			}
			keystorePassword = passphrase;
			fis = new FileInputStream(keystoreFilePath);
			try {
				ks.load(fis, getKSPassword());
			} finally {
				fis.close();
			}
			log.info("User keystore Loaded");
			return true;
		 } catch (FileNotFoundException fnfe) {
			log.debug("File " + keystoreFilePath + " not found.");
		 } catch (IOException e) {
			// A wrong passphrase usually shows up as an IOException from KeyStore.load.
			log.debug("Cannot Open Keystore file " + keystoreFilePath + " with user's secret. ("+e.getLocalizedMessage()+")");
		 } catch (NoSuchAlgorithmException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage(), e);
		 } catch (CertificateException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage(), e);
		 } catch (KeyStoreException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage(), e);
		 } catch (NoSuchProviderException e) {
			log.debug("Keystore Provider BouncyCastle not founded",e);
		}
		// a secret that did not open the store is not kept for the next loadKeyStore()
		keystorePassword = null;
		return false;
	}

	/**
	 * Show a GUI to get the User Keystore secret or PK secret
	 * @param isForPK
	 * @return true if the user gave a secret
	 */
	private boolean callGUIForPassphrase(boolean isForPK) {
		String passphrase = PelneTroManager.getInstance().getUI().askUserKeystoreSecret(false, isForPK, getDefaultAlias());
		return passphrase != null;
	}

	/**
	 * callGUIForNewPassphrase - Show a GUI to create a new wrapping secret
	 * for the user keystore
	 * */
	private String callGUIForNewPassphrase(boolean isForPK) {
		return PelneTroManager.getInstance().getUI().askUserKeystoreSecret(true, isForPK, getDefaultAlias());
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#getKeystoreFileName()
	 */
	public String getKeystoreFileName() {
		return keystoreFilePath;
	}

	public void setKeystoreFileName(String fileName) {
		keystoreFilePath = fileName;
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#loadPrivateKey()
	 */
	public boolean loadPrivateKey() {
		// The keystore is loaded on demand, which may prompt for its password.
		if (!isKeystoreLoaded()) {
			if (!loadKeyStore()) {
				return false;
			}
		}
		if (!selectAlias()) {
			return false;
		}
		
		// for these keystore types, the key secret is not asked to the user
		if (keystoreType.equalsIgnoreCase("PKCS12")) {
			return loadPrivateKey("");
		} else if (keystoreType.equalsIgnoreCase("CMSKS")) {
			return loadPrivateKey(keystorePassword);
		}

		// Returns only whether the user answered the prompt.
		return callGUIForPassphrase(true);
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.interfaces.ITrustStore#loadTrustStore()
	 */
	public boolean loadTrustStore() {
		if (isKeystoreLoaded()) {
			return true;
		}
		FileInputStream fis;
		// Unlike loadKeyStore, a missing truststore file is not created and no prompt is shown.
		if (!exists()) {
			return false;
		}
		try {
			if (keystoreType.toUpperCase().equals("PKCS12")) {
				ks = KeyStore.getInstance(keystoreType, "BC");
			} else {
				ks = KeyStore.getInstance(keystoreType);
			}
			// The truststore is always opened with the well-known JDK default truststore password,
			// never with a user secret.
			keystorePassword = "changeit";
			fis = new FileInputStream(keystoreFilePath);
			try {
				ks.load(fis, getKSPassword());
			} finally {
				fis.close();
			}
			log.info("Truststore Loaded from file "+keystoreFilePath);
			loadedKeystore = true;
			return true;
		 } catch (FileNotFoundException fnfe) {
			log.debug("File " + keystoreFilePath + " not found.");
		 } catch (IOException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage());
		 } catch (NoSuchAlgorithmException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage());
		 } catch (CertificateException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage());
		 } catch (KeyStoreException e) {
			log.debug("Keystore file " + keystoreFilePath + " not opened : " + e.getLocalizedMessage());
		 } catch (NoSuchProviderException e) {
			log.debug("Cannot open keystore file " + keystoreFilePath + ", security provider is missing : " + e.getLocalizedMessage());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.interfaces.ITrustStore#saveTrustStore()
	 */
	public boolean saveTrustStore() {
		return saveKeyStore();
	}

	/**
	 * saveKeystore - Save KeyStore to the file located at keystoreFile
	 * 
	 * @return true if successful
	 */
	public boolean saveKeyStore() {
		// Returns false without writing when no store has been loaded or created.
		if (loadedKeystore) {
			File f;
			try {
				f = new File(keystoreFilePath);
				if (!f.exists()) {
					log.debug("Saving new Keystore file to "
							+ f.getAbsolutePath());
				}
				FileOutputStream fos = new FileOutputStream(f.getCanonicalPath());
				log.info("Saving file Keystore (" + keystoreType + ") to "
						+ f.getCanonicalPath());
				try {
					ks.store(fos, getKSPassword());
				} finally {
					fos.close();
				}
				return true;
			} catch (FileNotFoundException e) {
				log.error("File " + keystoreFilePath + " not found.");
			} catch (KeyStoreException e) {
				log.error("Keystore file " + keystoreFilePath
						+ " not opened : " + e.getLocalizedMessage());
			} catch (NoSuchAlgorithmException e) {
				log.error(e.getLocalizedMessage(), e);
			} catch (CertificateException e) {
				log.error(e.getLocalizedMessage(), e);
			} catch (IOException e) {
				log.error(e.getLocalizedMessage(), e);
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#getKSPassword()
	 */
	public char[] getKSPassword() {
		// A null keystorePassword throws a NullPointerException here. Callers need the password
		// set first.
		return keystorePassword.toCharArray();
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#setKSPassword(java.lang.String)
	 */
	public void setKSPassword(String pwd) {
		keystorePassword = pwd;
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#exists()
	 */
	public boolean exists() {
		File myFile = new File(keystoreFilePath);
		if (!myFile.exists()) {
			log.warn("Warning: File " + keystoreFilePath + " not found.");
			return false;
		} else if (!myFile.isFile()) {
			log.warn("Warning: " + keystoreFilePath + " is not a file.");
			return false;
		} else if (!myFile.canRead()) {
			log.warn("Warning: Cannot read file " + keystoreFilePath);
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see org.pelnetro.core.crypto.keystore.GenericKeystore#initialize()
	 */
	public boolean initialize() {
		String msg = keystoreType + " file not found : \r\n" + keystoreFilePath
				+ "\r\n\r\n"
				+ " Choose OK to create a new Keystore File and a new certificate";
		msg += "\r\n"
				+ " Otherwise, press CANCEL to choose another file and/or keystore type.";
		if (PelneTroManager.getInstance().getUI().askUserYesNo(msg)) {
			// The order matters: the certificate is made only after the store exists, and saving
			// comes last. The short-circuit skips the later steps on any failure.
			if (!createNewKeystore() || !newcertificate()) {
				return false;
			}
			return saveKeyStore();
		} else {
			// Choosing Cancel opens the settings and still returns true, though no store is
			// loaded.
			PelneTroManager.getInstance().getUI().showKeystoreSettings();
			return true;
		}
	}

	/**
	 * Which Type of software keystore is selected
	 * 
	 * @return the keystore type name ('BKS', 'JCEKS', 'JKS', 'PKCS12', 'UBER', 'CMSKS'),
	 * or an empty string if none is selected
	 */
	public static String getFileKeystoreType() {
		// Checks run in a fixed order, so the first enabled type wins. The result is an empty
		// string when none is enabled.
		if (EPKeystoreManager.isBCUsed())
			return "BKS";
		// Java secure keystore
		if (EPKeystoreManager.isJCEKSUsed())
			return "JCEKS";
		if (EPKeystoreManager.isJKSUsed())
			return "JKS";
		if (EPKeystoreManager.isPKCS12Used())
			return "PKCS12";
		if (EPKeystoreManager.isUBERUsed())
			return "UBER";
		if (EPKeystoreManager.isCMSKSUsed())
			return "CMSKS";
		return "";
	}

}

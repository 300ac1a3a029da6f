package org.pelnetro.core.tools;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

public class JVMSettings {
	public static Boolean isWindowsOS() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static Boolean isWindowsVistaOS() {
		return System.getProperty("os.name").equals("Windows Vista");
	}

	public static Boolean isWindowsSevenOS() {
		return System.getProperty("os.name").equals("Windows 7");
	}

	public static Boolean isLinuxOS() {
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static Boolean isSunOS() {
		return System.getProperty("os.name").startsWith("SunOS");
	}

	public static Boolean isAIXOS() {
		return System.getProperty("os.name").startsWith("AIX");
	}

	public static Boolean isMacOS() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	/**
	 * verification de la version de java
	 * 
	 * @return true si java >= 1.6
	 */
	public static boolean isJava16Min() {
		String version = System.getProperty("java.version");
		// les versions 9 et suivantes n'ont plus le prefixe "1."
		return !version.startsWith("1.") || version.compareTo("1.6") >= 0;
	}

	/**
	 * verification de la version de java
	 * 
	 * @return true si java >= 1.5
	 */
	public static boolean isJava15Min() {
		String version = System.getProperty("java.version");
		// les versions 9 et suivantes n'ont plus le prefixe "1."
		return !version.startsWith("1.") || version.compareTo("1.5") >= 0;
	}

	/**
	 * verification du type de la jre (IBM).
	 * 
	 * @return true si java est de type IBM
	 */
	public static boolean isIBMJRE() {
		return System.getProperty("java.vm.vendor").toLowerCase()
				.startsWith("ibm");
	}

	/**
	 * verification du type de la jre (SUN).
	 * 
	 * @return true si java est de type SUN
	 */
	public static boolean isSUNJRE() {
		return System.getProperty("java.vm.vendor").toLowerCase()
				.startsWith("sun");
	}

	/**
	 * repertoire ou est installe JAVA
	 * 
	 * @return le repertoire ou est installe le JRE
	 */
	public static String getJavaHome() {
		return System.getProperty("java.home");
	}

	/**
	 * repertoire utilisateur courant
	 * 
	 * @return le repertoire du profil utilisateur
	 */
	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/**
	 * repertoire temporaire
	 * 
	 * @return repertoire temporaire du systeme
	 */
	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Imprime les proprietes systemes
	 */
	public static void printJavaEnv() {
		Properties javaenv = System.getProperties();
		Enumeration<Object> keys = javaenv.keys();
		while (keys.hasMoreElements()) {
			Object object = keys.nextElement();
			System.out.println(object + " -> "
					+ javaenv.getProperty((String) object));
		}
	}

	/**
	 * Retourne le repertoire des configurations de l'application.
	 * 
	 * @return le chemin du repertoire, cree s'il n'existe pas
	 */
	public static String getPelneTroAppDirectory() {
		// The csr and crl getters call this first, so the parent exists before they create their
		// own level with mkdir, which makes only one directory.
		String pelneTroConfPath = getUserHome() + File.separator
				+ ".pelneTro";
		File epcp = new File(pelneTroConfPath);
		// The mkdir result is not checked. The path is returned even if the directory could not be
		// created.
		if (!epcp.exists())
			epcp.mkdir();
		return pelneTroConfPath;
	}

	/**
	 * Retourne le repertoire par defaut des fichiers CSR.
	 * 
	 * @return le chemin du repertoire, cree s'il n'existe pas
	 */
	public static String getPelneTroCSRDirectory() {
		String pelneTroCSRPath = getPelneTroAppDirectory() + File.separator
				+ "csr";
		File epcsrdir = new File(pelneTroCSRPath);
		if (!epcsrdir.exists())
			epcsrdir.mkdir();
		return pelneTroCSRPath;
	}

	/**
	 * Retourne le repertoire par defaut des fichiers CRL.
	 * 
	 * @return le chemin du repertoire, cree s'il n'existe pas
	 */
	public static String getPelneTroCRLDirectory() {
		String pelneTroCRLPath = getPelneTroAppDirectory() + File.separator
				+ "crl";
		File epcrldir = new File(pelneTroCRLPath);
		if (!epcrldir.exists())
			epcrldir.mkdir();
		return pelneTroCRLPath;
	}
}

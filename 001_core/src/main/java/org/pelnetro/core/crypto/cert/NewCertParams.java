/*
 * Holds the inputs for creating a key pair and a certificate or request as a plain mutable bean:
 * alias and its secret, issuer alias, signature and key pair algorithms, key size, key usage,
 * validity dates, subject DN and subject alternative names. Every field starts at its Java default
 * (null, false or 0), and no setter validates or converts its argument, so whoever reads these
 * values must handle unset ones.
 */
package org.pelnetro.core.crypto.cert;

import java.util.Date;

public class NewCertParams {

	private String alias;
	private String aliaspwd;
	private String issueralias;
	private String certSigAlg;
	/**
	 * Kept independent of isCSR, and nothing here stops both flags from being true at once, so the
	 * consumer decides which one wins.
	 */
	private boolean isSelfCertSigned;
	private boolean isCSR;
	private String keypairAlg;
	private int keypairSize;
	private String ecDSASpecName;
	
	/**
	 * Stored as one int and passed through unchanged, and this class gives it no meaning.
	 */
	private int keyusage;
	private boolean[] extkeyusage;

	private String subjectDN;
	/**
	 * Both dates are held by reference: getValidFrom and getValidUntil return the same Date
	 * objects the setters received, so changing one outside also changes this bean. Nothing checks
	 * that validFrom comes before validUntil.
	 */
	private Date validFrom;
	private Date validUntil;
	
	private String subaltnameEMail;
	private String subaltnameDNSName;
	private String subaltnameOtherName;
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCertSigAlg() {
		return certSigAlg;
	}

	public void setCertSigAlg(String certSigAlg) {
		this.certSigAlg = certSigAlg;
	}

	public boolean isSelfCertSigned() {
		return isSelfCertSigned;
	}

	public void setSelfCertSigned(boolean isCertSigned) {
		this.isSelfCertSigned = isCertSigned;
	}

	public boolean isCSR() {
		return isCSR;
	}

	public void setCSR(boolean isCSR) {
		this.isCSR = isCSR;
	}

	public String getKeypairAlg() {
		return keypairAlg;
	}

	public void setKeypairAlg(String keypairAlg) {
		this.keypairAlg = keypairAlg;
	}
	
	public String getEcDSASpecName() {
		return this.ecDSASpecName;
	}

	public void setEcDSASpecName(String ecDSASpecName) {
		this.ecDSASpecName = ecDSASpecName;
	}

	public int getKeypairSize() {
		return keypairSize;
	}

	public void setKeypairSize(int keypairSize) {
		this.keypairSize = keypairSize;
	}

	public String getSubjectDN() {
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public String getSubaltnameEMail() {
		return subaltnameEMail;
	}

	public void setSubaltnameEMail(String subaltnameEMail) {
		this.subaltnameEMail = subaltnameEMail;
	}

	public String getSubaltnameDNSName() {
		return subaltnameDNSName;
	}

	public void setSubaltnameDNSName(String subaltnameDNSName) {
		this.subaltnameDNSName = subaltnameDNSName;
	}

	public String getSubaltnameOtherName() {
		return subaltnameOtherName;
	}

	public void setSubaltnameOtherName(String subaltnameOtherName) {
		this.subaltnameOtherName = subaltnameOtherName;
	}

	public String getIssueralias() {
		return issueralias;
	}

	public void setIssueralias(String issueralias) {
		this.issueralias = issueralias;
	}

	public int getKeyusage() {
		return keyusage;
	}

	public void setKeyusage(int keyusage) {
		this.keyusage = keyusage;
	}

	public String getAliaspwd() {
		return aliaspwd;
	}

	public void setAliaspwd(String aliaspwd) {
		this.aliaspwd = aliaspwd;
	}
}

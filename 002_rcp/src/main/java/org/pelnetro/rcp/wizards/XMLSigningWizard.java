/*
 * Runs a three-step XML signature wizard in which every page is built around one shared
 * XMLSignatureParameters object and pre-fills its widgets from it. When the user finishes,
 * performFinish reads the file list from page one, the certificate alias from page two and all
 * format and algorithm choices from page three back into that object, which callers then fetch
 * with getXMLSignatureParams. addPages must run before performFinish, since the page fields are
 * set there.
 */
package org.pelnetro.rcp.wizards;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.pelnetro.core.signature.XMLSignatureParameters;

public class XMLSigningWizard extends Wizard implements INewWizard {
	private static Logger log = Logger.getLogger(XMLSigningWizard.class);
	
	private IWorkbenchWindow window;

	private XMLSigningWizardPageOne one;
	private XMLSigningWizardPageTwo two;
	private XMLSigningWizardPageThree three;

	private XMLSignatureParameters xmlsignatureparams;

	public XMLSigningWizard() {
		super();
		setWindowTitle("XML DSig Signature settings");
		setNeedsProgressMonitor(true);
		// A fresh parameters object loaded with the stored preferences gives the pages their
		// initial values.
		xmlsignatureparams = new XMLSignatureParameters();
		xmlsignatureparams.setXMLSignatureParamsFromPreferences();
	}

	public XMLSigningWizard(XMLSignatureParameters mxmlsp) {
		this();
		// Preferences are still loaded into a new object first, but it is replaced here, so the
		// caller's values are what the pages show.
		xmlsignatureparams = mxmlsp;
	}

	/**
	 * Each page gets the same parameters object; the add order matches the page titles 1/3 to 3/3.
	 */
	public void addPages() {
		one = new XMLSigningWizardPageOne(xmlsignatureparams);
		two = new XMLSigningWizardPageTwo(xmlsignatureparams);
		three = new XMLSigningWizardPageThree(xmlsignatureparams);
		addPage(one);
		addPage(two);
		addPage(three);
	}

	/**
	 * Page three's getters index their family tables by combo selection, so each combo must have
	 * an item selected; the method always returns true, so finishing is never refused here.
	 */
	public boolean performFinish() {
		xmlsignatureparams.setFileSelection(one.getFiles2Process());
		xmlsignatureparams.setSignatureAlias(two.getSelectedCertificateAlias());
		xmlsignatureparams.setFormat(three.getSignatureFormat());
		xmlsignatureparams.setTransform(three.getXMLTransform());
		xmlsignatureparams.setCanonical(three.getXMLCanonical());
		xmlsignatureparams.setDigestAlg(three.getDigestAlg());
		xmlsignatureparams.setSignatureAlg(three.getSignatureAlg());
		xmlsignatureparams.setInsertCRLs(three.isCRLsInSignature());
		xmlsignatureparams.setInsertTimestamp(three.isTSInSignature());
		xmlsignatureparams.setObjectIds(three.getObjectID());
		xmlsignatureparams.setOverwritesignedfile(three
				.isOverwriteOriginalFile());
		xmlsignatureparams.setDTDValidation(three
				.isDTDValidation());
		return true;
	}

	public XMLSignatureParameters getXMLSignatureParams() {
		return xmlsignatureparams;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only the active window is kept; the selection argument is not used.
		this.window = workbench.getActiveWorkbenchWindow();
	}

}

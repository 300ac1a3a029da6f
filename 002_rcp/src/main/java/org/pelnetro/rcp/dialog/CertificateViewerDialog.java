/*
 * Shows one X.509 certificate in a modal dialog with a "General" tab and a "Details" tab. The
 * constructor tries to build a full chain from the first given certificate and falls back to the
 * given array, and every view then reads element 0 of that chain. The General tab shows
 * markup-formatted summary and role sections plus a nested trust-path tree; double-clicking a
 * higher certificate there opens another dialog on the rest of the chain. The Details tab lists
 * fields and extensions in a table, and the dialog itself handles row selection by filling a value
 * box below it.
 */
package org.pelnetro.rcp.dialog;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.pelnetro.core.crypto.cert.CertificateInfo;
import org.pelnetro.core.crypto.cert.CertificateManager;
import org.pelnetro.core.crypto.cert.X509Util;
import org.pelnetro.core.tools.HexCodec;
import org.pelnetro.rcp.tools.GUIIcons;

/**
 * 
 * this Dialog is used to displays informations about an X509v3 Certificate
 * <br/><br/>
 * 
 * 
 */
public class CertificateViewerDialog extends Dialog implements Listener {

	/**
	 * Shared by all instances; the chain-building warning adds the stack trace only when debug
	 * logging is enabled.
	 */
	private static Logger log = Logger.getLogger(CertificateViewerDialog.class);

	/**
	 * Element 0 is the certificate being viewed; later elements are only used for the trust-path
	 * tree and for opening dialogs on issuers.
	 */
	private X509Certificate [] certchain;

	/**
	 * Set once in the constructor and applied to the shell in configureShell.
	 */
	private String title; 

	/**
	 * Stays null until createDialogArea runs, which is why ExpAdaptor checks it before use.
	 */
	private TabFolder tabFolder = null;

	/**
	 * Each tab has its own toolkit; both are released in dispose when the dialog closes.
	 */
	private FormToolkit tab1toolkit;	
	private Form tab1form;

	private FormToolkit tab2toolkit;	
	private Form tab2form;

	private Tree trustchain;

	/**
	 * These widgets are created by the Details tab builders and later read and written by
	 * handleEvent when a row is selected.
	 */
	private Table X509FieldsList;
	/**
	 * Only created when the table's current font has a name, so it can stay null; dispose checks
	 * for that.
	 */
	private Font smallFont;
	private Text X509FieldValue;
	private Section X509FieldValueSection;

	/**
	 * A <code>Dialog</code> that displays informations about an X509 V3 Certificates
	 * @param mcertchain the certificate chain to view. At least one certificate must be provided
	 */
	public CertificateViewerDialog(X509Certificate [] mcertchain) {
		// Parent shell comes from the active workbench window, so a workbench window must be
		// active when the dialog is built.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		this.setShellStyle(SWT.DIALOG_TRIM | getDefaultOrientation());
		
		// Stays null if chain building throws, which selects the fallback below.
		List<X509Certificate> tmp = null;
		try{
			// Element 0 of the caller's array must exist; an empty array fails here, outside the
			// try block's catch path for the later accesses.
			tmp = CertificateManager.establishCertChain(mcertchain [0], true);
		}
		catch (Exception e) {
			if(log.isDebugEnabled()){
				log.warn("Building certificate chain failed (subject DN:"+ mcertchain[0].getSubjectDN().getName()+")",e);
			}else{
				log.warn("Building certificate chain failed (subject DN:"+ mcertchain[0].getSubjectDN().getName()+")");
			}
		}
		// Example: if building fails for a lone leaf certificate, certchain is the caller's
		// one-element array and the trust path shows just that certificate.
		if( tmp != null){
			this.certchain = tmp.toArray(new X509Certificate [0]);
		}else{
			this.certchain = mcertchain;
		}
		
		
		// Computed before the shell exists because configureShell reads it when the window is
		// created.
		this.title = CertificateInfo.getSubjectAsShortText(this.certchain[0]);
	}

	/**
	 * construct the UI
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FillLayout());

		// Tab 0 is General and tab 1 is Details; ExpAdaptor relies on these two indices.
		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayout(new FillLayout());

		TabItem one = new TabItem(tabFolder, SWT.NONE);
		one.setText("General");
		one.setControl(getTabOneControl(tabFolder));

		TabItem two = new TabItem(tabFolder, SWT.NONE);
		two.setText("Details");
		two.setToolTipText("Detailed certificate information");
		two.setControl(getTabTwoControl(tabFolder));
		
		// Starts on General regardless of the order the tabs were built in.
		this.tabFolder.setSelection(0);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button; both buttons simply close the dialog through the base class.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}	

	@Override
	protected Point getInitialSize() {
		// Fixed size in pixels, width 450 by height 600.
		return  new Point(450, 600);
	}

	/**
	 * Builds the first tab
	 * @param tabFolder
	 * @return
	 */
	private Control getTabOneControl(TabFolder tabFolder) {

		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());

		this.tab1toolkit = new FormToolkit(composite.getDisplay());
		this.tab1form = this.tab1toolkit.createForm(composite);

		// Sections below are stacked in a one-column grid in the order they are built: General,
		// roles, then trust path.
		this.tab1form.getBody().setLayout(new GridLayout());

		// set the title
		this.tab1form.setText("Certificate informations");
		this.tab1toolkit.decorateFormHeading(this.tab1form);

		// section showing user, issuer, valid from, valid until, keypair
		this.showToFromValidity();
		// show certificate roles
		this.showX509RolesSection();
		// show trust path
		this.showX509Chain();

		// return the top level control
		return composite;
	}	
	
    /**
     * build the X509 CHain Section
     */
	private void showX509Chain() {
		
		// The only tab-one section using FILL_BOTH, so the trust-path tree takes the leftover
		// vertical space.
		Section section = this.tab1toolkit.createSection(this.tab1form.getBody(),
				Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.addExpansionListener(new ExpAdaptor());
		section.setText("Trust Path");

		Composite sectionClient = this.tab1toolkit.createComposite(section);
		sectionClient.setLayout(new FillLayout());
		sectionClient.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.trustchain = this.tab1toolkit.createTree(sectionClient, 0);
		
		
		TreeItem item;
		TreeItem lastItem = null;
		// Each certificate after the first becomes the child of the previous one, producing a
		// single nested line rather than siblings.
		for( int i = 0; i < certchain.length; i++ ){

			if( i == 0 ){
				item = new TreeItem(this.trustchain,0);
			}else{
				item = new TreeItem(lastItem,0);
				// The parent is expanded as each child is added, so the whole chain is visible
				// when the dialog opens.
				lastItem.setExpanded(true);
			}
			item.setImage(GUIIcons.CERTIFICATE_ICON_IMAGE);
			item.setText(CertificateInfo.getSubjectAsShortText(certchain[i])) ;
			// The chain index stored here is what TCListner reads to know which certificate was
			// chosen.
			item.setData(new Integer(i));
			lastItem = item;
			
		}
		
		this.trustchain.addSelectionListener(new TCListner());

		section.setClient(sectionClient);
		
	}

	/**
	 * Reacts only to default selection (double-click or Enter); plain selection does nothing.
	 */
	class TCListner implements SelectionListener{

		public void widgetSelected(SelectionEvent e) {
		}

		public void widgetDefaultSelected(SelectionEvent e) {
			
			// Index 0 is the certificate already shown by this dialog, so only higher indices open
			// a new one.
			int selCertindex = ((Integer )e.item.getData()).intValue();
			if( selCertindex != 0 ){
				// Copies the chain from the chosen index onward; e.g. with a chain of 3 and index
				// 1 selected, the new array holds elements 1 and 2.
				X509Certificate [] newcertchaintoview = new X509Certificate[CertificateViewerDialog.this.certchain.length - selCertindex];
				for ( int i = selCertindex; i <  CertificateViewerDialog.this.certchain.length; i++){
					newcertchaintoview[i-selCertindex] = CertificateViewerDialog.this.certchain[i];
				}
				
				// The new dialog's constructor may rebuild the chain from its own first
				// certificate, and open blocks until that dialog closes.
				CertificateViewerDialog cvg = new CertificateViewerDialog(newcertchaintoview);	
				cvg.open();
				
				
			}
		}
		
	}
	
	/**
	 * build the X509 Roles Section
	 */
	private void showX509RolesSection() {
		Section section = this.tab1toolkit.createSection(this.tab1form.getBody(),
				Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		section.addExpansionListener(new ExpAdaptor());
		section.setText("Certificate roles");

		Composite sectionClient = this.tab1toolkit.createComposite(section);
		sectionClient.setLayout(new TableWrapLayout());

		// Roles are derived by substring search in the text forms of key usage and extended key
		// usage, not from the raw extension bits.
		String eku = CertificateInfo.getExtendedKeyUsageAsText(this.certchain[0]);
		String eu = CertificateInfo.getKeyUsageAsText(this.certchain[0]);
		String text = "<form>";

		// Digital Signature is listed only when both digitalSignature and nonRepudiation appear;
		// either alone adds nothing.
		if (eu.indexOf("digitalSignature") >= 0 && eu.indexOf("nonRepudiation") >= 0 ) {
			text += "<li>Digital Signature</li>"; 
		}
		if (eu.indexOf("keyEncipherment") >= 0) {
			text += "<li>Key encypherment</li>"; 
		}
		if (eu.indexOf("dataEncipherment") >= 0) {
			text += "<li>Data Encypherment</li>";
		}
		if (eu.indexOf("keyAgreement") >= 0) {
			text += "<li>Key exchange</li>";
		}
		if (eu.indexOf("keyCertSign") >= 0) {
			text += "<li>Certificate delivery</li>";
		}
		if (eu.indexOf("cRLSign") >= 0) {
			text += "<li>CRL delivery</li>";
		}
		if (eu.indexOf("encipherOnly") >= 0) {
			text += "<li>Encipher only</li>";
		}
		if (eu.indexOf("decipherOnly") >= 0) {
			text += "<li>Decipher only</li>";
		}

		if (eku.indexOf("Server authentication") >= 0) {
			text += "<li>Server authentication</li>";
		}
		if (eku.indexOf("Client authentication") >= 0) {
			text += "<li>Client authentication</li>";
		}
		if (eku.indexOf("Code signing") >= 0) {
			text += "<li>Code signing</li>";
		}
		if (eku.indexOf("Email protection") >= 0) {
			text += "<li>Email protection</li>";
		}
		if (eku.indexOf("IPSec end system") >= 0) {
			text += "<li>IPSec end system</li>";
		}
		if (eku.indexOf("IPSec tunnel") >= 0) {
			text += "<li>IPSec tunnel</li>";
		}
		if (eku.indexOf("IPSec user") >= 0) {
			text += "<li>IPSec user</li>";
		}
		if (eku.indexOf("Timestamping") >= 0) {
			text += "<li>Timestamping</li>";
		}
		if (eku.indexOf("Smartcard Logon") >= 0) {
			text += "<li>Smartcard Logon</li>";
		}
		if (eku.indexOf("OCSP signer") >= 0) {
			text += "<li>OCSP signer</li>";
		}

		// Only fixed literals are added here, so unlike the General section no value needs
		// escaping.
		text += "</form>";

		FormText formText = this.tab1toolkit.createFormText(sectionClient, true);
		// Tags are parsed and URLs are not turned into links, so the form text must be well-formed
		// markup.
		formText.setText(text, true, false);
		formText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		section.setClient(sectionClient);
	}

	/**
	 * Build the X509 main information section
	 */
	private void showToFromValidity() {
		Section section = this.tab1toolkit.createSection(this.tab1form.getBody(),
				Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		section.addExpansionListener(new ExpAdaptor());
		section.setText("General");

		Composite sectionClient = this.tab1toolkit.createComposite(section);
		sectionClient.setLayout(new TableWrapLayout());


		String text = "<form>";
		// Certificate-derived values are escaped because a '<' or '&' in a name would otherwise be
		// read as markup by the FormText parser.
		text += "<li>Delivered to : <b>"+  escapeMarkup(CertificateInfo.getSubjectAsShortText(this.certchain[0])) +"</b></li>";
		text += "<li>Delivered by : <b>"+  escapeMarkup(CertificateInfo.getIssuerAsShortText(this.certchain[0])) +  "</b></li>";
		text += "<li>Valid from <b>"+ escapeMarkup(CertificateInfo.getNotBeforeAsFullText(this.certchain[0])) +"</b></li>";
		text += "<li>Valid until <b>"+ escapeMarkup(CertificateInfo.getNotAfterAsFullText(this.certchain[0])) +"</b></li>";
		text += "<li>Keypair : <b> "+ escapeMarkup(CertificateInfo.getPublicKeyInfo(this.certchain[0].getPublicKey())) +"</b></li>";
		text += "</form>";

		FormText formText = this.tab1toolkit.createFormText(sectionClient, true);
		formText.setText(text, true, false);
		formText.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		section.setClient(sectionClient);
	}

	/**
	 * Escapes characters that would be read as FormText markup
	 */
	private static String escapeMarkup(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first so that the '&' in the "&lt;" and "&gt;" produced next is not
		// escaped a second time. A null value is returned unchanged.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Build the second tab
	 * @param tabFolder
	 * @return
	 */
	private Control getTabTwoControl(TabFolder tabFolder) {
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());

		this.tab2toolkit = new FormToolkit(composite.getDisplay());
		// The tab-two toolkit is still used for decorating this form and for every section built
		// below.
		this.tab2form = this.tab1toolkit.createForm(composite);
		this.tab2form.setText("Details");
		this.tab2toolkit.decorateFormHeading(this.tab2form);
		
		GridLayout layout  = new GridLayout();
		this.tab2form.getBody().setLayout(layout);

		// Order matters: the field table is placed above the value box, and handleEvent needs both
		// built before any selection.
		this.showX509Fields();
		this.showX509SelectedFieldValue();
		
		// return the top level control
		return composite;
	}
	
	
	 /**
     * build the X509 List of certificate fields
     */
	private void showX509Fields() {
		
		Section section = this.tab2toolkit.createSection(this.tab2form.getBody(),
				Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED | Section.DESCRIPTION);
		section.setText("X509 Fields");
		section.setDescription("List of all certificate fields :");
		section.addExpansionListener(new ExpAdaptor());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite sectionClient = this.tab2toolkit.createComposite(section);
		GridLayout gl = new GridLayout(1, true);
		gl.marginLeft = 0;
		gl.marginRight = 0;
		sectionClient.setLayout(gl);
		sectionClient.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.X509FieldsList = this.tab2toolkit.createTable(sectionClient,SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.READ_ONLY);

		GridData gd = new GridData(GridData.FILL_BOTH);
		// The small hints keep the table's preferred size low so FILL_BOTH lets it grow into
		// whatever space the grid gives it.
		gd.heightHint = 10;
		gd.widthHint = 100;
		this.X509FieldsList.setLayoutData(gd);
		this.X509FieldsList.setLayout(new FillLayout());
		this.X509FieldsList.setHeaderVisible(true);
		this.X509FieldsList.setLinesVisible(true);

		this.tab2toolkit.paintBordersFor(sectionClient);

		//change the font size
		if(this.X509FieldsList.getFont() != null && 
				this.X509FieldsList.getFont().getFontData()[0].getName()!=null){
			// Same face as the default font at 8 points; the dialog owns this font and frees it in
			// dispose.
			smallFont = new Font(this.X509FieldsList.getFont().getDevice(), 
					this.X509FieldsList.getFont().getFontData()[0].getName(), 8, SWT.NORMAL);
			this.X509FieldsList.setFont(smallFont);
		}

		// Both columns are inserted at index 0, so "Name", added second, ends up left of "Value",
		// matching the {name, value} arrays used for rows.
		TableColumn column1 = new TableColumn(this.X509FieldsList, SWT.CENTER, 0);
		column1.setText("Value");
		column1.setWidth(260);
		column1.setResizable(true);

		TableColumn column2 = new TableColumn(this.X509FieldsList, SWT.CENTER, 0);
		column2.setText("Name");
		column2.setWidth(120);
		column2.setResizable(true);

		this.populateTable(this.X509FieldsList);
		
		// The dialog is its own listener; see handleEvent.
		this.X509FieldsList.addListener(SWT.Selection, this);

		section.setClient(sectionClient);
		
	}
	
	 /**
     * build the X509 selected field section
     */
	private void showX509SelectedFieldValue() {

		this.X509FieldValueSection = this.tab2toolkit.createSection(this.tab2form.getBody(),
				Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED | Section.DESCRIPTION);
		this.X509FieldValueSection.setText("Field Value");
		this.X509FieldValueSection.setDescription("Value of selected field :");
		this.X509FieldValueSection.addExpansionListener(new ExpAdaptor());
		
		this.X509FieldValueSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The same layout object is set on both the section and its client.
		GridLayout gl = new GridLayout(1, true);
		gl.marginLeft = 0;
		gl.marginRight = 0;		

		this.X509FieldValueSection.setLayout(gl);


		Composite sectionClient = this.tab2toolkit.createComposite(this.X509FieldValueSection);
		sectionClient.setLayout(gl);
		sectionClient.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.tab2toolkit.paintBordersFor(sectionClient);

		this.X509FieldValue = this.tab2toolkit.createText(sectionClient, "", SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// About 70 pixels high; the wrapped read-only text scrolls horizontally when a value is
		// wider.
		gd.heightHint = 70;

		this.X509FieldValue.setLayoutData(gd);

		this.X509FieldValueSection.setClient(sectionClient);
	}	
	
	
	/**
	 * Populates a table with certificate informations
	 * @param table
	 */
	public void populateTable(Table table) {	


		// Only used for the subject alternative name and distribution point rows.
		CertificateInfo ci = new CertificateInfo(this.certchain[0]);

		TableItem version = new TableItem(table, SWT.LEFT);
		version.setText(new String [] {"Version", ""+this.certchain[0].getVersion()});

		TableItem serial = new TableItem(table, SWT.LEFT);
		// Serial is shown in lowercase hexadecimal; e.g. serial 255 shows as "ff".
		serial.setText(new String [] {"Serial number", ""+this.certchain[0].getSerialNumber().toString(16) });

		TableItem sigalg = new TableItem(table, SWT.LEFT);
		sigalg.setText(new String [] {"Signature algorithm",this.certchain[0].getSigAlgName() });

		TableItem subject = new TableItem(table, SWT.LEFT);
		subject.setText(new String [] {"Subject", this.certchain[0].getSubjectDN().toString()});

		TableItem issuer = new TableItem(table, SWT.LEFT);
		issuer.setText(new String [] {"Issuer", this.certchain[0].getIssuerDN().toString()});

		TableItem validfrom = new TableItem(table, SWT.LEFT);
		validfrom.setText(new String [] {"Valid from", CertificateInfo.getNotBeforeAsFullText(this.certchain[0])});

		TableItem validuntil = new TableItem(table, SWT.LEFT);
		validuntil.setText(new String [] {"Valid Until", CertificateInfo.getNotAfterAsFullText(this.certchain[0])});

		TableItem pubkey = new TableItem(table, SWT.LEFT);
		pubkey.setText(new String [] {"Public key", CertificateInfo.getPublicKeyInfo(this.certchain[0].getPublicKey())});
		// The full key string stored as data replaces the short summary in the value box when this
		// row is selected.
		pubkey.setData(this.certchain[0].getPublicKey().toString());

		
		// Null when the certificate has no extensions at all, hence the check; critical extensions
		// are listed before non-critical ones.
		Set<String> criticalextentions = this.certchain[0].getCriticalExtensionOIDs();		
		if (criticalextentions != null) {	    	
			for ( String oid : criticalextentions) {
				this.insertX509ExtAsTableItem(oid,ci,table, true);
			}
		}	    			

		Set<String> noncriticalextentions = this.certchain[0].getNonCriticalExtensionOIDs();
		if (noncriticalextentions != null) {	
			for ( String oid : noncriticalextentions ) {
				this.insertX509ExtAsTableItem(oid,ci,table, false);
			}
		}	
	}

	/**
	 * Inserts a Tableitem corresponding to the certificate extention
	 * @param oid of the extension
	 * @param ci CertificateInfo of the certificate
	 * @param table Table where the tableitem shall  be inserted 
	 * @param isCritical flag indicating that the extension is critical
	 */
	private void insertX509ExtAsTableItem(String oid, CertificateInfo ci, Table table, boolean isCritical) {
		// The row is added before the value is read, so when parsing fails below the row stays
		// with no text, though a critical one still keeps its icon.
		TableItem certext = new TableItem(table, SWT.LEFT);

		if( isCritical ){
			// The icon doubles as the critical flag: handleEvent labels a row critical only by
			// whether it has an image.
			certext.setImage(GUIIcons.WARN_ICON_IMAGE);
		}

		if (oid.equals(X509Extensions.KeyUsage.getId())) {	    		    		
			String value = CertificateInfo.getKeyUsageAsText(this.certchain[0]);
			certext.setText(new String [] {"key usage",value});	    			
		} else if (oid.equals(X509Extensions.ExtendedKeyUsage.getId())) {
			certext.setText(new String [] {"Extended key usage",CertificateInfo.getExtendedKeyUsageAsText(this.certchain[0])});
			// add the Extended key usage as an object in the SWT table
			try{
				// Stores the usage list itself so the value box shows its string form rather than
				// the column text.
				certext.setData(this.certchain[0].getExtendedKeyUsage());
			}catch (CertificateParsingException e) {
				log.error("Error while reading X.509 Extended key usage.", e);
			}
		} else if (oid.equals(X509Extensions.CRLDistributionPoints.getId())) {
			try{
				// The row text is only set when at least one distribution point is found.
				if(X509Util.getCrlDistributionPoint(this.certchain[0]).length != 0 ){
					certext.setText(new String [] {"CRL Distribution Point",ci.getCDPAsText()});    	
					certext.setData(ci.getCDPAsText());
				}
			}
			catch (CertificateParsingException e) {
				log.warn("Error while parsing CDP from certificate : "+ this.certchain[0].getSubjectDN());
			}
		} else if (oid.equals(X509Extensions.SubjectAlternativeName.getId())) {
			certext.setText(new String [] {"Subject alternative names" ,ci.getSubjectAltName()});
		} 
		//Subject Key Identifier (SKI)
		else if (oid.equals(X509Extensions.SubjectKeyIdentifier.getId())) {
			// getExtensionValue returns the DER-encoded OCTET STRING wrapping the extension, so
			// the hex shown includes those outer encoding bytes; the same holds for the authority
			// key identifier below.
			byte[] ski = this.certchain[0].getExtensionValue(oid);
			certext.setText(new String [] {"Subject key identifier",HexCodec.printHexString(ski)});
			
		} 
		//Authority Key Identifier (AKI)
		else if (oid.equals(X509Extensions.AuthorityKeyIdentifier.getId())) {
			
			byte[] aki = this.certchain[0].getExtensionValue(oid);
			certext.setText(new String [] {"Authority key identifier",HexCodec.printHexString(aki)});
		} else if (oid.equals(X509Extensions.PrivateKeyUsagePeriod.getId())) {
			try{
				DERObject obj = X509Util.getExtensionValue(this.certchain[0],oid);
				certext.setText(new String [] {"Private Key Usage Period" ,obj.toString()});
			}
			catch (IOException e) {
				log.warn("Error while parsing Private Key Usage Period extention from certificate : "+ this.certchain[0].getSubjectDN());
			}
		} else if (oid.equals( MiscObjectIdentifiers.netscapeCertType.getId())) {
			byte[] nct = this.certchain[0].getExtensionValue(oid);
			NetscapeCertType nst = new NetscapeCertType(nct[5]);
			certext.setText(new String [] {"Netscape certificate type" ,nst.toString()});
		} else if (oid.equals( MiscObjectIdentifiers.entrustVersionExtension.getId())) {
			try{
				DERObject obj = X509Util.getExtensionValue(this.certchain[0],oid);
				certext.setText(new String [] {"Entrust version info" ,obj.toString()});
			}
			catch (IOException e) {
				log.warn("Error while parsing Entrust version info extention from certificate : "+ this.certchain[0].getSubjectDN());
			}
		}else if (oid.equals(X509Extensions.BasicConstraints.getId())) {
			// Returns -1 for a non-CA certificate and Integer.MAX_VALUE for a CA with no path
			// length limit; e.g. a value of 0 shows "Allowed length of the certification path :
			// 0".
			int pathlength = this.certchain[0].getBasicConstraints();
			if (pathlength == -1){
				certext.setText(new String [] {"Basic constraints" ,"This is not a CA Certificate"});
			}else{
				certext.setText(new String [] {"Basic constraints" ,"This certificate is a CA\n" +
						"Allowed length of the certification path : " + (pathlength==Integer.MAX_VALUE?"unlimited":""+pathlength)});
			}
		} 
		// other OID's are inserted as text
		else {
			try{
				// Any other extension is shown with its dotted OID as the name and the decoded
				// ASN.1 object's string form as the value.
				DERObject obj = X509Util.getExtensionValue(this.certchain[0],oid);
				certext.setText(new String [] {oid ,obj.toString()});
			}
			catch (IOException e) {
				log.warn("Error while parsing "+oid+" extention from certificate : "+ this.certchain[0].getSubjectDN());
			}
		}
	}

	/**
	 * Frees both form toolkits and the small font; called from close once the window has closed.
	 */
	public void dispose() {
		this.tab1toolkit.dispose();
		this.tab2toolkit.dispose();
		if (smallFont != null) {
			smallFont.dispose();
		}
	}

	/**
	 * The dialog's toolkits and font are disposed with it
	 */
	@Override
	public boolean close() {
		// Resources are freed only when the base class actually closed the window, so a refused
		// close leaves them in use.
		boolean closed = super.close();
		if (closed) {
			dispose();
		}
		return closed;
	}

	/**
	 * Sets the title of the dialog and the certificate icon
	 * @see Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		// Without a title the shell keeps whatever text the base class gave it.
		if( this.title != null ){
			shell.setText(this.title);
		}

		shell.setImage(GUIIcons.CERTIFICATE_ICON_IMAGE);
	}

	/**
	 * When a section expands or collapses, the visible tab is deselected and reselected so it is
	 * shown again with the new section sizes. Example: on tab 0, it selects 1 then 0, and the
	 * second check then sees 0 and does nothing; on tab 1, only the second block runs.
	 */
	class ExpAdaptor extends ExpansionAdapter {
		public void expansionStateChanged(ExpansionEvent e) {
			if( CertificateViewerDialog.this.tabFolder != null){
				if(  CertificateViewerDialog.this.tabFolder.getSelectionIndex() == 0){
					CertificateViewerDialog.this.tabFolder.setSelection(1);
					CertificateViewerDialog.this.tabFolder.setSelection(0);
				}
				if(  CertificateViewerDialog.this.tabFolder.getSelectionIndex() == 1){
					CertificateViewerDialog.this.tabFolder.setSelection(0);
					CertificateViewerDialog.this.tabFolder.setSelection(1);
				}
			}
		}
	}
	
	/**
	 * Selection handler for the field table. Column 0 names the row, and the icon decides the
	 * critical label, so fixed fields such as Version show as "(Not Critical)". Attached data wins
	 * over the column text, which is how the public key, extended key usage and distribution point
	 * rows show their longer values.
	 */
	public void handleEvent(Event event) {		
		if (event.widget instanceof Table){
			TableItem ti = (TableItem) event.item;
			if (ti.getImage() != null){		
				this.X509FieldValueSection.setDescription(ti.getText(0) + " (Critical)");
			}else{
				this.X509FieldValueSection.setDescription(ti.getText(0) + " (Not Critical)");
			}
			
			if( ti.getData() == null ){
				this.X509FieldValue.setText(ti.getText(1));
			}else{
				// if the tableitem has data attached
				this.X509FieldValue.setText(ti.getData().toString());
			}
		}		
	}
}

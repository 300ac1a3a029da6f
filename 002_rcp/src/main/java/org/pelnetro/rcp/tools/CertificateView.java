package org.pelnetro.rcp.tools;

import java.security.cert.X509Certificate;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.cert.CertificateInfo;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.dialog.CertificateViewerDialog;

/**
 * Table viewer listing the keystore entries.
 */
public class CertificateView extends TableViewer {

    protected Action doubleClickAction;
    // Memorize the keystore entries
    private KeystoreEntry[] ksentries;
    // Default to make the selection
    private String defaultAlias;
    // Index of default certificate (if any)
    private int defaultindex;

    /**
     * @param parent the parent
     */
    public CertificateView(Composite parent) {
        this(parent,SWT.SINGLE, null);
    }

    /**
     * @param parent the parent
     * @param style the style
     * @param content the content
     */
    public CertificateView(Composite parent, int style, KeystoreEntry[] content) {
        super(new Table(parent,(SWT.BORDER | SWT.FULL_SELECTION | style)));
        ksentries=content; // Could be null
        defaultindex=-1;

        // Prepare the viewer and table
        getTable().setHeaderVisible(true);
        getTable().setLinesVisible(false);

        String column[] = {
                " ",
                "Alias",
                "Subject",
                "Validity",
                "Key",
        };

        for (int i = 0; i < column.length; i++) {
            TableColumn c = new TableColumn(getTable(), SWT.LEFT);
            c.setText(column[i]);
            switch (i) {
                case 0: c.setWidth(25); break;
                case 3: c.setWidth(180); break;
                default: c.setWidth(120); break;
            }
        }

        setContentProvider(new ViewContentProvider());
        setLabelProvider(new ViewLabelProvider());
        setComparator(new NameSorter());
        // The input object is not read by the content provider; getElements returns ksentries,
        // loading the keystore when it is null.
        setInput(parent);

        // Setting actions
        doubleClickAction = new DoubleClickAction();
        addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Show certificate viewer
                doubleClickAction.run();
            }
        });

        // Make the selection
        if (defaultindex >= 0) {
            setSelection(new StructuredSelection(ksentries[defaultindex]));
        }
    }

    /**
     * Set the default alias to mark the corresponding certificate.
     * 
     * @param defaultAlias the default alias for certificate to mark
     */
    public void setDefaultAlias(final String defaultAlias) {
        this.defaultAlias=defaultAlias;
    }

    /**
     * Change the content.
     * 
     * @param newContent the new content
     */
    public void setContent(KeystoreEntry[] newContent) {
        ksentries=newContent;
        // Passing the array as input changes the viewer input, yet the elements still come from
        // ksentries.
        setInput(ksentries);
        refresh();
    }

    /**
     * Get the complete list of KeystoreEntry from list
     *
     * @return the KeystoreEntry[] array
     */
    public KeystoreEntry[] getKeystoreEntries() {
        return ksentries;
    }


    /**
     * Inner class to provide the viewer content
     */
    class ViewContentProvider implements IStructuredContentProvider {

        @Override
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        @Override
        public void dispose() {
        }

        @Override
        public Object[] getElements(Object parent) {
            
            // Load keystore if not already done
            if (ksentries==null) {
                // Set to an empty array first, so a failed or missing keystore gives an empty
                // table and the load is not tried again on the next refresh.
                ksentries=new KeystoreEntry[0];
          
                IUserKeystore userKeystore = EPKeystoreManager.getInstance().getUserkeystore();
				if (userKeystore == null) {
                    // Shown each time the entries are fetched while ksentries is null and there is
                    // no user keystore; after that ksentries is the empty array and this does not
                    // run again.
                    pelneTroTools.errorMessage("Failed to initialize your personal keystore.\r\n"
                                + "Please change it in configuration.");
                } else  if (userKeystore.loadKeyStore()) {                        
                    // Collect all certificates
                	ksentries = userKeystore.getAllEntries();
                }
            }
            return ksentries;
        }
    }

    /**
     * Inner class for labels.
     */
    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        public String getColumnText(Object obj, int index) {
            if (obj == null) {
                return "";
            }
            
            KeystoreEntry ksentry = (KeystoreEntry)obj;
            
            // Search "user certificate" corresponding to chain
            // Normally, we should find the user certificate in the first position
            X509Certificate userCert = null;
            
            // Case of secret key
            if (ksentry.getCertificateChain()==null) {
            	// SECRET KEY
                if (index == 4) {
                	return "Secret Key";
                } else if (index==1) {
                    return ksentry.getKeystoreAlias();                    
                }
                return "";
            }
            
            // The first element of the chain is taken as the user certificate; an empty chain
            // would throw here.
            userCert = ksentry.getCertificateChain()[0];
                  
            switch (index) {
                case 0:
                    return "";
                case 1:
                    return ksentry.getKeystoreAlias();
                case 2:
                    return CertificateInfo.getSubjectAsShortText(userCert);
                case 3:
                    return CertificateInfo.getNotBeforeAsText(userCert) + " to " + CertificateInfo.getNotAfterAsText(userCert);
                case 4:
                    return CertificateInfo.getPublicKeyInfo(userCert.getPublicKey());
                default:
                    return "";
            }
        }
        @Override
        public Image getColumnImage(Object obj, int index) {
            return index == 0 ? getImage(obj) : null;
        }
        @Override
        public Image getImage(Object obj) {
            KeystoreEntry ksentry = (KeystoreEntry)obj;
        	
            // Select default alias
            if ( ksentry.getKeystoreAlias().equals(defaultAlias) ) {
                // Records the position in ksentries, which is the unsorted array and can differ
                // from the row order after sorting.
                for (int i=0; i<ksentries.length;i++) {
                    if (ksentries[i].equals(ksentry)) {
                        defaultindex=i;
                    }
                }
                return GUIIcons.CERTIFICATE_SEL_ICON_IMAGE;
            }
            
            // Entries with no chain, or an empty one, get the private key icon, unless they match
            // the default alias.
            if ((ksentry.getCertificateChain()==null) 
                    || (ksentry.getCertificateChain().length==0)) {
                return GUIIcons.PRIVATE_KEY_ICON_IMAGE;
            }
            return GUIIcons.CERTIFICATE_ICON_IMAGE;
        }
    }
    
    /**
     * Inner class for sorters.
     */
    class NameSorter extends ViewerSorter {
		/**
		 * With no overrides, rows are sorted by the labels from the label provider, as the base
		 * ViewerSorter does.
		 */
		public NameSorter() {}
    }    
    
    /**
     * When a certificate is double-clicked, defines the action.<br/>
     * Show the certificate dialog.
     */
    class DoubleClickAction extends Action {
        @Override
        public void run() {
            ISelection selection =  getSelection();
            Object obj = ((IStructuredSelection)selection).getFirstElement();
            // Non-KeystoreEntry selections, and an empty selection (null), are ignored.
            if ( (obj != null) && (obj instanceof KeystoreEntry) ) {
                // Show certificate dialog
                KeystoreEntry ke = (KeystoreEntry)obj;
                // For secret key entries the chain passed here is null.
                CertificateViewerDialog cvg = new CertificateViewerDialog(ke.getCertificateChain());
                cvg.open();

            }
        }
    }
    
}

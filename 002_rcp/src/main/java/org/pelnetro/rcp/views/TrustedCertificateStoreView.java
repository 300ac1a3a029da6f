/*
 * Lists the trust store's entries in a CertificateView and registers itself in EPReferences so
 * other code can call refreshView after the trust store changes; dispose unregisters it.
 */
package org.pelnetro.rcp.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.pelnetro.core.crypto.EPKeystoreManager;
import org.pelnetro.core.crypto.keystore.KeystoreEntry;
import org.pelnetro.core.interfaces.ITrustStore;
import org.pelnetro.core.interfaces.IUserKeystore;
import org.pelnetro.rcp.EPReferences;
import org.pelnetro.rcp.tools.CertificateView;

/**
 * The certificates of the trust store.
 */
public class TrustedCertificateStoreView extends ViewPart {

	public static final String ID = "org.pelnetro.rcp.views.TrustedCertificateStoreView";

	private CertificateView certView;

	public void createPartControl(Composite parent) {
		certView = new CertificateView(parent, SWT.SINGLE, getEntries());
		getSite().setSelectionProvider(certView);
		EPReferences.getInstance().setTrustcertview(this);
	}

	/**
	 * @return the trust store's entries, none when it is not loaded
	 */
	private static KeystoreEntry[] getEntries() {
		// Entries come only from a trust store that also implements IUserKeystore and has a loaded
		// keystore; otherwise the view shows an empty list.
		ITrustStore ts = EPKeystoreManager.getInstance().getTrustStore();
		if (ts instanceof IUserKeystore && ts.getKeystore() != null) {
			return ((IUserKeystore) ts).getAllEntries();
		}
		return new KeystoreEntry[0];
	}

	public void refreshView() {
		// Guards against a call before createPartControl or after the widget is disposed.
		if (certView != null && !certView.getControl().isDisposed()) {
			certView.setContent(getEntries());
		}
	}

	public void setFocus() {
		certView.getControl().setFocus();
	}

	public void dispose() {
		// Clears the reference only while it still points here, so a newer instance registered
		// later is kept.
		if (EPReferences.getInstance().getTrustcertview() == this) {
			EPReferences.getInstance().setTrustcertview(null);
		}
		super.dispose();
	}
}

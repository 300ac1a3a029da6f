package org.pelnetro.rcp;

import org.pelnetro.rcp.views.TrustedCertificateStoreView;
import org.pelnetro.rcp.views.UserCertificateStoreView;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

/**
 * References to the open views of the workbench, for the code that must refresh them. A view
 * registers itself when it is created and unregisters when it is disposed, so a getter returns null
 * while its view is not open.
 */
public class EPReferences {

	/**
	 * Made on first use. getInstance is synchronized, but the view fields below are plain fields
	 * with no locking.
	 */
	private static EPReferences instance;

	/**
	 * One slot per kind of view, so a later registration replaces the earlier one.
	 */
	private SecuredDocumentsView docviews;
	private UserCertificateStoreView usercertview;
	private TrustedCertificateStoreView trustcertview;

	public static synchronized EPReferences getInstance() {
		if (instance == null) {
			instance = new EPReferences();
		}
		return instance;
	}

	public SecuredDocumentsView getDocviews() {
		return docviews;
	}

	public void setDocviews(SecuredDocumentsView docviews) {
		this.docviews = docviews;
	}

	public UserCertificateStoreView getUsercertview() {
		return usercertview;
	}

	public void setUsercertview(UserCertificateStoreView usercertview) {
		this.usercertview = usercertview;
	}

	public TrustedCertificateStoreView getTrustcertview() {
		return trustcertview;
	}

	public void setTrustcertview(TrustedCertificateStoreView trustcertview) {
		this.trustcertview = trustcertview;
	}
}

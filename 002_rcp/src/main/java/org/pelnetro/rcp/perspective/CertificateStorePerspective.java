/*
 * Builds the fixed layout of the certificate store perspective. The user and trusted certificate
 * store views are stacked in a top folder, and progress, console and crypto-provider views are
 * stacked in a bottom folder. The editor area is hidden. Both store views are locked so they can't
 * be closed or moved, and shortcuts link this perspective to the documents one.
 */
package org.pelnetro.rcp.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class CertificateStorePerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective as specified in the extension.
	 */
	public static final String ID = "org.pelnetro.rcp.perspective.certmgr";
	private static final String ID_PROGRESSVIEW = "org.eclipse.ui.views.ProgressView";

	
	/**
	 * A split ratio always goes to the upper or left part. The top folder takes 70% of the height,
	 * and the editor area keeps 30%. The bottom folder then splits that 30%: the editor area keeps
	 * 30% of it and the folder takes 70%, about 21% of the page.
	 */
	public void createInitialLayout(IPageLayout layout) {
		

		// Top: user and trusted certificate store views
		IFolderLayout top =
			layout.createFolder(
				"Nav",
				IPageLayout.TOP,
				0.7f,
				IPageLayout.ID_EDITOR_AREA);

		top.addPlaceholder("org.pelnetro.rcp.views.UserCertificateStoreView:" +
				"org.pelnetro.rcp.views.TrustedCertificateStoreView");
		top.addView("org.pelnetro.rcp.views.UserCertificateStoreView");
		top.addView("org.pelnetro.rcp.views.TrustedCertificateStoreView");


		// Bottom: Console View
		IFolderLayout bottom =
			layout.createFolder("Consoles", IPageLayout.BOTTOM, 0.3f, layout.getEditorArea());
		// The wildcard secondary ID places any further user-store view opened with a secondary ID
		// in this bottom folder instead of the top one.
		bottom.addPlaceholder("org.pelnetro.rcp.views.UserCertificateStoreView:*");
		bottom.addView(ID_PROGRESSVIEW);
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		bottom.addView("org.pelnetro.rcp.views.CryptoProvidersView");


		// work with view layout
	    layout.getViewLayout("org.pelnetro.rcp.views.UserCertificateStoreView").setCloseable(false);
	    // Locked views get no close control and can't be dragged to another stack; each view needs
	    // both calls.
	    layout.getViewLayout("org.pelnetro.rcp.views.UserCertificateStoreView").setMoveable(false);
	    layout.getViewLayout("org.pelnetro.rcp.views.TrustedCertificateStoreView").setCloseable(false);
	    layout.getViewLayout("org.pelnetro.rcp.views.TrustedCertificateStoreView").setMoveable(false);
	    
	    // Fixes the whole perspective, on top of the per-view locks above.
	    layout.setFixed(true);
	    
	    // The editor area is hidden, but it still anchors the folders placed relative to it.
	    layout.setEditorAreaVisible(false);
		
		//Perspective Shortcuts
		layout.addPerspectiveShortcut("org.pelnetro.rcp.perspective.certmgr");
		// These IDs match the ID constants of both perspective classes.
		layout.addPerspectiveShortcut("org.pelnetro.rcp.perspective.documents");
		
		// View shortcuts
		layout.addShowViewShortcut("org.pelnetro.rcp.views.UserCertificateStoreView");
		layout.addShowViewShortcut("org.pelnetro.rcp.views.TrustedCertificateStoreView");
		layout.addShowViewShortcut("org.pelnetro.rcp.views.CryptoProvidersView");
		layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
		

	}

}

/*
 * Builds the documents perspective. The secured documents view is docked left of a visible editor
 * area, and console, progress and ASN.1 viewer views are stacked in a bottom folder. The documents
 * view is locked, the layout is fixed, and shortcuts link both perspectives and the four views.
 */
package org.pelnetro.rcp.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class MyDocumentsPerspective implements IPerspectiveFactory {

	/**
	 * The ID of the perspective as specified in the extension.
	 */
	public static final String ID = "org.pelnetro.rcp.perspective.documents";
	private static final String ID_PROGRESSVIEW = "org.eclipse.ui.views.ProgressView";

	
	/**
	 * The ratio goes to the left or upper part. The documents view gets 35% of the width, and the
	 * editor area keeps the top 74% of the rest, leaving 26% to the bottom folder.
	 */
	public void createInitialLayout(IPageLayout layout) {
		
		// Left: secured documents view
		layout.addView("org.pelnetro.rcp.views.documents.SecuredDocumentsView",
				IPageLayout.LEFT, 0.35f, IPageLayout.ID_EDITOR_AREA);

		// Bottom: console, progress and ASN.1 views
		IFolderLayout bottomFolder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.74f, IPageLayout.ID_EDITOR_AREA);
		// The bare wildcard makes this folder the landing place for any view opened later that has
		// no placement of its own.
		bottomFolder.addPlaceholder("*");
		bottomFolder.addView(IConsoleConstants.ID_CONSOLE_VIEW);		
		bottomFolder.addView(ID_PROGRESSVIEW);
		bottomFolder.addView("org.pelnetro.rcp.views.ASN1Viewer");

	
		
		// work with views layout
	    layout.getViewLayout("org.pelnetro.rcp.views.documents.SecuredDocumentsView").setCloseable(false);
	    layout.getViewLayout("org.pelnetro.rcp.views.documents.SecuredDocumentsView").setMoveable(false);
	    
	    layout.setFixed(true);
	    
	    // Unlike the certificate store layout, the editor area stays shown here.
	    layout.setEditorAreaVisible(true);
		
		//Perspective Shortcuts
		layout.addPerspectiveShortcut("org.pelnetro.rcp.perspective.certmgr");
		layout.addPerspectiveShortcut("org.pelnetro.rcp.perspective.documents");

		// View shortcuts
		layout.addShowViewShortcut("org.pelnetro.rcp.views.documents.SecuredDocumentsView");
		// This is the same ID as ID_PROGRESSVIEW, written out.
		layout.addShowViewShortcut("org.eclipse.ui.views.ProgressView");
		layout.addShowViewShortcut("org.pelnetro.rcp.views.ASN1Viewer");
		layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
		
	}

}

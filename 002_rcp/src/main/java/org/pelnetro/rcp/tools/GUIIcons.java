/*
 * Holds the program's icons: descriptors for actions and wizard banners, ready Images for views
 * and dialogs, and a lookup that maps a file name's extension to one of those Images. All
 * constants are built during static initialization from class path resources, so the first use of
 * the class loads every file and creates every Image on the default display.
 */
package org.pelnetro.rcp.tools;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView.TreeObject;

/**
 * The images of the program, read from the icons folder of the class path (so they also work
 * outside OSGi). The Image constants are created on first use of the class and need a display.
 */
public class GUIIcons {

	// Image descriptors (actions and wizard banners)
	public static final ImageDescriptor REFRESH_ICON = descriptor("refresh.png");
	/**
	 * Descriptors only name a resource; nothing is decoded until an Image is created from them.
	 */
	public static final ImageDescriptor INFO_ICON = descriptor("info.png");
	public static final ImageDescriptor SIGNATURE_ICON = descriptor("signature.png");
	public static final ImageDescriptor WIZARD_SIGN_IMG = descriptor("wizard_sign.png");
	public static final ImageDescriptor WIZARD_SIGN_IMG2 = descriptor("wizard_sign2.png");
	public static final ImageDescriptor WIZARD_IMPORT_IMG = descriptor("wizard_import.png");
	public static final ImageDescriptor WIZARD_KEYST_IMG = descriptor("wizard_keystore.png");
	public static final ImageDescriptor WIZARD_NEW_KEYST = descriptor("wizard_new_keystore.png");
	public static final ImageDescriptor WIZARD_NEW_KEYPAIR = descriptor("wizard_new_keypair.png");
	public static final ImageDescriptor WIZARD_PKEY_IMG = descriptor("wizard_private_key.png");
	public static final ImageDescriptor WIZARD_SCARD_IMG = descriptor("wizard_smartcard.png");

	// Images
	public static final Image OK_ICON_IMAGE = image("ok.png");
	public static final Image KO_ICON_IMAGE = image("ko.png");
	public static final Image WARN_ICON_IMAGE = image("warn.png");
	public static final Image RUN_ICON_IMAGE = image("run.png");
	public static final Image EDIT_COPY_ICON_IMAGE = image("edit_copy.png");
	public static final Image LOCK32_ICON_IMAGE = image("lock32.png");
	public static final Image LOCK32KO_ICON_IMAGE = image("lock32_ko.png");
	public static final Image CERTIFICATE_ICON_IMAGE = image("certificate.png");
	public static final Image CERTIFICATE_SEL_ICON_IMAGE = image("certificate_sel.png");
	public static final Image PRIVATE_KEY_ICON_IMAGE = image("private_key.png");
	public static final Image FILE_BTN_ICON_ADD_FILE = image("file_add.png");
	public static final Image FILE_BTN_ICON_REMOVE_FILE = image("file_remove.png");
	public static final Image HOME_LOCAL_FILE_ICON = image("home_local.png");
	public static final Image FILE_ICON_FOLDER = image("folder.png");
	public static final Image FILE_ICON_DEFAULT = image("file_default.png");
	/**
	 * Private, so reachable only through getIconFromFileExt.
	 */
	private static final Image FILE_ICON_PDF = image("file_pdf.png");
	private static final Image FILE_ICON_XML = image("file_xml.png");
	private static final Image FILE_ICON_PKCS7 = image("file_pkcs7.png");

	private static ImageDescriptor descriptor(String name) {
		// The leading slash resolves the name from the class path root rather than this class's
		// package.
		return ImageDescriptor.createFromFile(GUIIcons.class, "/icons/" + name);
	}

	private static Image image(String name) {
		// Display.getDefault creates the display if none exists yet, so this works even during
		// early static initialization.
		return descriptor(name).createImage(Display.getDefault());
	}

	public static Image getIconFromFileExt(TreeObject to) {
		// Looks up by the tree node's name only.
		return getIconFromFileExt(to.getName());
	}

	/**
	 * @return the icon of a file from its extension (PDF, XML, CMS/PKCS#7, certificate), the default
	 *         file icon otherwise
	 */
	public static Image getIconFromFileExt(String filename) {
		int dot = filename.lastIndexOf('.');
		// Only the text after the last dot counts, lower-cased: "notes.v2.XML" gives "xml", while
		// "README" and "file." give an empty extension and so the default icon.
		String ext = dot < 0 ? "" : filename.substring(dot + 1).toLowerCase();
		if (ext.equals("pdf")) {
			return FILE_ICON_PDF;
		} else if (ext.equals("xml")) {
			return FILE_ICON_XML;
		} else if (ext.equals("p7s") || ext.equals("p7m")) {
			return FILE_ICON_PKCS7;
		} else if (ext.equals("cer") || ext.equals("crt")) {
			return CERTIFICATE_ICON_IMAGE;
		} else {
			return FILE_ICON_DEFAULT;
		}
	}
}

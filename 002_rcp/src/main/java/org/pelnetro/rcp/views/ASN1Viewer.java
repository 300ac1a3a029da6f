/*
 * Shows, in a read-only monospaced text, the ASN.1 dump of the file behind the entry selected in
 * the documents view. createPartControl subscribes to that view's selection and replays its
 * current selection at once. Each later selection of a leaf entry replaces the text with the
 * result of dump, which reads the whole file as exactly one object or else yields a one-line
 * message. dispose removes the listener again.
 */
package org.pelnetro.rcp.views;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

/**
 * The ASN.1 structure (BouncyCastle's dump) of the document selected in the documents view.
 */
public class ASN1Viewer extends ViewPart implements ISelectionListener {

	public static final String ID = "org.pelnetro.rcp.views.ASN1Viewer";
	private static Logger log = Logger.getLogger(ASN1Viewer.class);

	/**
	 * Holds the dump; it is created in createPartControl, so selectionChanged must not run before
	 * that.
	 */
	Text text;

	public void createPartControl(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		text.setFont(JFaceResources.getTextFont());
		// The listener only receives selections made in SecuredDocumentsView; calling
		// selectionChanged directly shows the entry already selected there, which would otherwise
		// wait for the next change.
		getSite().getPage().addSelectionListener(SecuredDocumentsView.ID, this);
		selectionChanged(null, getSite().getPage().getSelection(SecuredDocumentsView.ID));
	}

	/**
	 * Shows the dump of the selected file; folders are ignored.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// A null selection, for instance when the documents view is not open, fails the instanceof
		// test and returns here.
		if (text.isDisposed() || !(selection instanceof IStructuredSelection)) {
			return;
		}
		Object o = ((IStructuredSelection) selection).getFirstElement();
		// Folders and any other element leave the previous dump on screen.
		if (o instanceof SecuredDocumentsView.TreeObject && !(o instanceof SecuredDocumentsView.TreeParent)) {
			text.setText(dump(new File(((SecuredDocumentsView.TreeObject) o).getFilePath())));
		}
	}

	/**
	 * @return the dump of the file, which must hold exactly one DER/BER object, or why it cannot be
	 *         shown
	 */
	private static String dump(File file) {
		// The limit caps the object lengths the stream accepts at the file size, and Math.min
		// keeps it within an int for files over 2 GB; try-with-resources closes the file on every
		// path.
		try (ASN1InputStream in = new ASN1InputStream(new BufferedInputStream(new FileInputStream(file)), (int) Math.min(file.length(), Integer.MAX_VALUE))) {
			Object o = in.readObject();
			// A second readObject returning null shows nothing follows the first object; an empty
			// file or trailing data falls through to the message.
			if (o != null && in.readObject() == null) {
				return ASN1Dump.dumpAsString(o);
			}
		} catch (Exception e) {
			log.debug(file + " is not ASN.1 : " + e);
		}
		return file.getName() + " is not an ASN.1 (DER/BER) document.";
	}

	public void setFocus() {
		text.setFocus();
	}

	public void dispose() {
		getSite().getPage().removeSelectionListener(SecuredDocumentsView.ID, this);
		super.dispose();
	}
}

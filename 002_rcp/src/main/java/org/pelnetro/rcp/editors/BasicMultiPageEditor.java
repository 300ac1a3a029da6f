/*
 * Shows a local file in two pages: init accepts only path-based inputs, and createPages adds a
 * text page backed by PathDocumentProvider and a read-only page filled by hexDump. Saving goes
 * through the text page only. The hex page is filled once, when the pages are created, so later
 * edits or saves do not change it.
 */
package org.pelnetro.rcp.editors;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Editor of any file: a text page over the file, and a read-only hexadecimal page of its first
 * bytes.
 */
public class BasicMultiPageEditor extends MultiPageEditorPart {

	private static Logger log = Logger.getLogger(BasicMultiPageEditor.class);
	/** bytes shown on the hexadecimal page */
	private static final int HEX_LIMIT = 16 * 1024;

	private TextEditor textEditor;

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Rejecting other inputs here lets createPages cast the input to IPathEditorInput without
		// a check.
		if (!(input instanceof IPathEditorInput)) {
			throw new PartInitException("Invalid input: a file is expected");
		}
		super.init(site, input);
		setPartName(input.getName());
	}

	protected void createPages() {
		try {
			textEditor = new TextEditor() {
				{
					setDocumentProvider(new PathDocumentProvider());
				}
			};
			setPageText(addPage(textEditor, getEditorInput()), "Text");
		} catch (PartInitException e) {
			// A failing text page is only logged, and the hex page below is still added.
			log.error("Cannot open the text page of " + getEditorInput().getName(), e);
		}
		Text hex = new Text(getContainer(), SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		hex.setFont(JFaceResources.getTextFont());
		hex.setText(hexDump(((IPathEditorInput) getEditorInput()).getPath().toFile()));
		setPageText(addPage(hex), "Hex");
	}

	/**
	 * @return lines "offset  16 bytes in hexadecimal  the printable characters"
	 */
	static String hexDump(File file) {
		StringBuilder sb = new StringBuilder();
		byte[] b = new byte[16];
		try (InputStream in = new FileInputStream(file)) {
			int n, offset = 0;
			// Each pass reads up to 16 bytes, but read may return fewer, so a row can be short and
			// later offsets need not be multiples of 16. The loop ends at end of file, when read
			// returns -1, or after the row that reaches or passes HEX_LIMIT.
			while (offset < HEX_LIMIT && (n = in.read(b, 0, 16)) > 0) {
				sb.append(String.format("%08x  ", offset));
				StringBuilder ascii = new StringBuilder();
				for (int i = 0; i < 16; i++) {
					// Absent bytes become three spaces so the character column stays aligned; a
					// 4-byte row is followed by 12 blank cells.
					sb.append(i < n ? String.format("%02x ", b[i]) : "   ");
					if (i < n) {
						ascii.append(b[i] >= 32 && b[i] < 127 ? (char) b[i] : '.');
					}
				}
				sb.append(' ').append(ascii).append('\n');
				offset += n;
			}
			if (offset < file.length()) {
				sb.append("... (" + file.length() + " bytes)\n");
			}
		} catch (Exception e) {
			sb.append("Cannot read " + file + " : " + e.getMessage());
		}
		return sb.toString();
	}

	public void doSave(IProgressMonitor monitor) {
		textEditor.doSave(monitor);
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}

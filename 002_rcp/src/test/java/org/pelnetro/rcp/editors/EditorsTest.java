/*
 * Drives the documents view's open action against files written by a DocumentsFixture and checks
 * which editor the workbench activates for each. A plain file opens in a multi-page editor with a
 * text page and a hex page, an .xml file opens in the XML editor with partitions and colours, and
 * a .txt file opens in a text editor. Each test writes a file, opens it through open and inspects
 * the active editor's document. tearDown closes every editor without saving before restoring the
 * fixture, so no editor or its dirty state is carried into the next test.
 */
package org.pelnetro.rcp.editors;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.rcp.actions.OpenEditorAction;
import org.pelnetro.rcp.editors.xml.IXMLColorConstants;
import org.pelnetro.rcp.editors.xml.XMLEditor;
import org.pelnetro.rcp.editors.xml.XMLPartitionScanner;
import org.pelnetro.rcp.views.DocumentsFixture;

/**
 * A double-click opens the document in the multi-page editor, or in the XML editor.
 */
public class EditorsTest {

	DocumentsFixture df;

	@Before
	public void setUp() throws Exception {
		df = new DocumentsFixture();
	}

	@After
	public void tearDown() {
		DocumentsFixture.page().closeAllEditors(false);
		df.restore();
	}

	/**
	 * Selects the path in the fixture's viewer, runs OpenEditorAction on that selection and
	 * returns whichever editor is active afterwards; a second call for a file that is already open
	 * returns the same part.
	 */
	IEditorPart open(String path) {
		df.select(path);
		new OpenEditorAction(df.viewer).run();
		return DocumentsFixture.page().getActiveEditor();
	}

	/**
	 * Reads the live document through the editor's document provider, so an edit made here is what
	 * doSave writes to disk.
	 */
	static IDocument document(ITextEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	@Test
	public void aDocumentOpensInTheMultiPageEditorAndIsSaved() throws Exception {
		File file = df.write("data.bin", "PelneTro\n".getBytes());
		IEditorPart part = open("data.bin");
		assertTrue(part instanceof BasicMultiPageEditor);
		assertEquals("data.bin", part.getTitle());
		ITextEditor text = (ITextEditor) ((BasicMultiPageEditor) part).getSelectedPage();
		assertEquals("PelneTro\n", document(text).get());
		// the hex page: offset, bytes, printable characters
		assertTrue(BasicMultiPageEditor.hexDump(file).matches("00000000  50 65 6c 6e 65 54 72 6f 0a +PelneTro\\.\n"));

		// Replacing the text marks the editor dirty; doSave with a null progress monitor then
		// writes "changed" over the nine original bytes.
		document(text).set("changed");
		assertTrue(part.isDirty());
		part.doSave(null);
		assertEquals("changed", Files.readString(file.toPath()));

		// the same file is not opened twice
		assertSame(part, open("data.bin"));
	}

	@Test
	public void anXMLDocumentOpensInTheXMLEditorWithColours() throws Exception {
		df.write("a.xml", "<doc id=\"x\"><!-- c --></doc>".getBytes());
		IEditorPart part = open("a.xml");
		assertTrue(part instanceof XMLEditor);
		IDocument doc = document((ITextEditor) part);
		// The start tag <doc id="x"> fills offsets 0 to 11, so offset 1 lies in the tag and offset
		// 14 lies inside the comment that starts at offset 12.
		assertEquals(XMLPartitionScanner.XML_TAG, doc.getContentType(1));
		assertEquals(XMLPartitionScanner.XML_COMMENT, doc.getContentType(14));
		StyledText st = (StyledText) part.getAdapter(org.eclipse.swt.widgets.Control.class);
		// Offset 9 is the x between the quotes, which is coloured as a string, while offset 1 gets
		// the tag colour; the StyledText comes from the editor's Control adapter.
		assertEquals(IXMLColorConstants.STRING, st.getStyleRangeAtOffset(9).foreground.getRGB());
		assertEquals(IXMLColorConstants.TAG, st.getStyleRangeAtOffset(1).foreground.getRGB());
	}

	@Test
	public void aTextDocumentOpensInEclipsesTextEditor() throws Exception {
		df.write("a.txt", "text".getBytes());
		IEditorPart part = open("a.txt");
		// Only the content is asserted, so any ITextEditor showing the text passes.
		assertEquals("text", document((ITextEditor) part).get());
	}
}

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
 * Job 2: a double-click opens the document in the multi-page editor, or in the XML editor.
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

	IEditorPart open(String path) {
		df.select(path);
		new OpenEditorAction(df.viewer).run();
		return DocumentsFixture.page().getActiveEditor();
	}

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
		assertEquals(XMLPartitionScanner.XML_TAG, doc.getContentType(1));
		assertEquals(XMLPartitionScanner.XML_COMMENT, doc.getContentType(14));
		StyledText st = (StyledText) part.getAdapter(org.eclipse.swt.widgets.Control.class);
		assertEquals(IXMLColorConstants.STRING, st.getStyleRangeAtOffset(9).foreground.getRGB());
		assertEquals(IXMLColorConstants.TAG, st.getStyleRangeAtOffset(1).foreground.getRGB());
	}

	@Test
	public void aTextDocumentOpensInEclipsesTextEditor() throws Exception {
		df.write("a.txt", "text".getBytes());
		IEditorPart part = open("a.txt");
		assertEquals("text", document((ITextEditor) part).get());
	}

	@Test
	public void theHexPageShowsOffsetBytesAndCharacters() throws Exception {
		String dump = BasicMultiPageEditor.hexDump(df.write("h.bin", "ABCDEFGHIJKLMNOPQ\n".getBytes()));
		assertEquals("00000000  41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50  ABCDEFGHIJKLMNOP\n"
				+ "00000010  51 0a" + " ".repeat(44) + "Q.\n", dump);
	}
}

/*
 * Opens the file property pages of the documents tree through PreferencesUtil on a TreeObject
 * taken from DocumentsFixture and reads back what they show. The helpers walk the page's widget
 * tree: find collects controls of one class depth-first, and labels turns every label into its
 * text. One test checks the path and size shown for a file and for a root folder. The other
 * presses each Compute button, waits for the digest jobs and compares each SHA row with a digest
 * computed here.
 */
package org.pelnetro.rcp.properties;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.dialogs.PropertyPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pelnetro.rcp.WorkbenchTestUtil;
import org.pelnetro.rcp.views.DocumentsFixture;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView.TreeObject;

/**
 * The property pages of a file of the documents tree, as the Properties action opens them.
 */
public class PropertyPagesTest {

	DocumentsFixture df;
	PreferenceDialog dialog;

	@Before
	public void setUp() throws Exception {
		df = new DocumentsFixture();
	}

	@After
	public void tearDown() {
		if (dialog != null)
			dialog.close();
		df.restore();
	}

	/**
	 * Keeps the dialog in a field so page and tearDown can reach it; create builds the controls
	 * before any are searched.
	 */
	PreferenceDialog open(String pageId, TreeObject node) {
		dialog = PreferencesUtil.createPropertyDialogOn(df.view.getSite().getShell(), node, pageId, null, null);
		dialog.create();
		return dialog;
	}

	Composite page() {
		return (Composite) ((PropertyPage) dialog.getSelectedPage()).getControl();
	}

	/**
	 * Adds matches depth-first, testing a composite itself before its children, and returns the
	 * list it was given so a call can be used inline.
	 */
	static <T extends Control> List<T> find(Composite c, Class<T> type, List<T> found) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				find((Composite) child, type, found);
		}
		return found;
	}

	List<String> labels() {
		List<String> texts = new ArrayList<String>();
		for (Label l : find(page(), Label.class, new ArrayList<Label>()))
			texts.add(l.getText());
		return texts;
	}

	@Test
	public void theFilePageShowsPathAndSize() throws Exception {
		df.write("a.txt", "12345".getBytes());
		open("org.pelnetro.rcp.properties.filePropertyPage", df.select("a.txt"));
		// The label list serves as the failure message, so a miss shows what the page did display.
		assertTrue(labels().toString(), labels().contains(new java.io.File(df.docs, "a.txt").getAbsolutePath()));
		assertTrue(labels().toString(), labels().contains("5 Bytes"));
		// a configured root folder: its path is its name
		dialog.close();
		// The parent of the file node is the configured documents folder.
		open("org.pelnetro.rcp.properties.filePropertyPage", df.node("a.txt").getParent());
		assertTrue(labels().toString(), labels().contains(df.docs.getAbsolutePath()));
	}

	@Test
	public void theDigestsPageComputesTheDigestsInAJob() throws Exception {
		byte[] content = "PelneTro".getBytes();
		df.write("a.txt", content);
		open("org.pelnetro.rcp.properties.fileHashPropertyPage", df.select("a.txt"));
		// with no row selected, the selected digest is none and no job fails
		List<IStatus> results = new ArrayList<IStatus>();
		// Collects the result of every job that finishes while it is registered, not only digest
		// jobs, so any failed job fails the test.
		JobChangeAdapter done = new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				results.add(event.getResult());
			}
		};
		Job.getJobManager().addJobChangeListener(done);
		for (Button b : find(page(), Button.class, new ArrayList<Button>()))
			if (b.getText().startsWith("Compute "))
				b.notifyListeners(SWT.Selection, null);
		// The rows are taken before waiting; the digest values are filled into these same items
		// later.
		TableItem[] rows = find(page(), Table.class, new ArrayList<Table>()).get(0).getItems();
		WorkbenchTestUtil.waitForJobs(30000);
		Job.getJobManager().removeJobChangeListener(done);
		for (IStatus result : results)
			assertTrue(result.toString(), result.isOK());
		// Jobs can finish before their results reach the table, so the value column of the sixth
		// row is polled for up to five seconds.
		WorkbenchTestUtil.waitUntil(() -> rows[5].getText(1).length() > 0, 5000);
		// Each row named SHA is compared with a MessageDigest of that name, hex-encoded by
		// Hex.encode.
		for (TableItem row : rows)
			if (row.getText(0).startsWith("SHA"))
				assertEquals(row.getText(0), new String(Hex.encode(MessageDigest.getInstance(row.getText(0)).digest(content))),
						row.getText(1));
	}
}

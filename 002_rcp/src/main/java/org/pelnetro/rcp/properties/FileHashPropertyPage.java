/*
 * Shows a property page that lists every digest algorithm from EPDigestManager in a table and
 * fills in each row's hex value for the selected file on request. Both push buttons and the
 * table's context menu call processDigests, which schedules a FileDigestJob. The job copies
 * algorithm names, current values and the selected row out of the table on the UI thread, then
 * hashes the file in the background. It pushes its shared values array back into the table through
 * asyncExec. It hashes one in-memory copy of the file when FileUtil reports enough free memory,
 * and otherwise hashes each algorithm from the file path.
 */
package org.pelnetro.rcp.properties;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;
import org.pelnetro.core.crypto.EPDigestManager;
import org.pelnetro.core.tools.FileUtil;
import org.pelnetro.rcp.tools.GUIIcons;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

/**
 * The element this page is opened on must be a SecuredDocumentsView.TreeObject, because the job
 * casts getElement() to it to get the file path.
 */
public class FileHashPropertyPage extends PropertyPage {
	private static final String ID = "org.pelnetro.rcp.properties.filePropertyPage";

	private static Logger log = Logger.getLogger(FileHashPropertyPage.class);

	private static final String COMPUTE_ALL_DIGESTS = "Compute all digests";

	private static final String COMPUTE_SELECTED_DIGEST = "Compute selected digest";

	private Button processAllHashes = null;
	private Button processSelectedHash = null;

	private Table hashTable = null;

	/**
	 * Both buttons go through processDigests: false hashes every row, true only the selected row,
	 * and nothing runs when no row is selected.
	 */
	private void addFirstSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);

		processAllHashes = new Button(composite, SWT.PUSH);
		processAllHashes.setText(COMPUTE_ALL_DIGESTS);
		processAllHashes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				processDigests(false);
			}
		});

		processSelectedHash = new Button(composite, SWT.PUSH);
		processSelectedHash.setText(COMPUTE_SELECTED_DIGEST);
		processSelectedHash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Calculate digest for selected row
				processDigests(true);
			}
		});
	}

	private void addSeparator(Composite parent) {
		// Set separation
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

	private void addSecondSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);

		// SWT.SINGLE allows at most one selected row, so getSelectionIndex and getSelection()[0]
		// name the same row the job will hash.
		hashTable = new Table(composite, SWT.BORDER | SWT.SINGLE);
		hashTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		hashTable.setLinesVisible(true);
		hashTable.setHeaderVisible(true);

		TableColumn algColumn = new TableColumn(hashTable, SWT.NONE);
		algColumn.setWidth(80);
		algColumn.setText("Algorithm");

		TableColumn hashValueColumn = new TableColumn(hashTable, SWT.NONE);
		hashValueColumn.setWidth(700);
		hashValueColumn.setText("Value");

		// One row per algorithm in DIGEST_ALGORITHMS order, with column 1 left empty; the job
		// writes results back by row index, so row order must match the arrays it builds from
		// these items.
		for (int i = 0; i < EPDigestManager.DIGEST_ALGORITHMS.length; i++) {
			String alg = EPDigestManager.DIGEST_ALGORITHMS[i];
			TableItem ti = new TableItem(hashTable, SWT.NONE);
			ti.setText(0, alg);
		}

		final Menu menu = new Menu(hashTable);
		hashTable.setMenu(menu);
		// The menu is rebuilt each time it opens: old items are disposed first so entries don't
		// pile up, and with no selected row it stays empty.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				MenuItem[] items = menu.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}

				int index = hashTable.getSelectionIndex();
				if (index == -1) {
					return;
				}

				MenuItem copyHashItem = new MenuItem(menu, SWT.PUSH);
				copyHashItem.setText("Copy");
				copyHashItem.setImage(GUIIcons.EDIT_COPY_ICON_IMAGE);
				copyHashItem.setAccelerator(SWT.CTRL + 'c');
				copyHashItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						log.debug("Copy pressed in FileHashPropertyPage");
						if (hashTable.getSelection() != null) {
							// A new Clipboard is opened for each copy and disposed right after
							// setContents, offering the value column as plain text and as a bold
							// RTF fragment, e.g. value ab12 becomes {\rtf1\b ab12}.
							Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
							String plainText = hashTable.getSelection()[0].getText(1);
							String rtfText = "{\\rtf1\\b " + plainText + "}";
							clipboard.setContents(new String[] { plainText, rtfText },
									new Transfer[] { TextTransfer.getInstance(), RTFTransfer.getInstance() });
							clipboard.dispose();
						}
					}
				});

				MenuItem computeHashItem = new MenuItem(menu, SWT.PUSH);
				computeHashItem.setText("Compute this hash");
				computeHashItem.setImage(GUIIcons.RUN_ICON_IMAGE);
				computeHashItem.setAccelerator(SWT.CTRL + 'e');
				computeHashItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						// Does the same as the selected-digest button, plus a debug line naming
						// the row's algorithm and the file path.
						log.debug("Compute " + hashTable.getItems()[hashTable.getSelectionIndex()].getText(0) + " digest of "
								+ ((SecuredDocumentsView.TreeObject) getElement()).getFilePath());
						processDigests(true);
					}
				});

			}
		});

	}

	/**
	 * Stacks the button row, a separator and the hash table in a single-column grid; hashTable is
	 * set here and read later by processDigests and the job.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);

		addFirstSection(composite);
		addSeparator(composite);
		addSecondSection(composite);

		return composite;
	}

	/**
	 * Creates a two-column composite filling its cell.
	 */
	private Composite createDefaultComposite(Composite parent) {
		// Create a composite.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		composite.setLayoutData(data);

		return composite;
	}

	@Override
	protected void performDefaults() {

	}

	@Override
	public boolean performOk() {
		return true;
	}

	/**
	 * Called from widget listeners on the UI thread, which the job's constructor needs because it
	 * reads the table; setUser(true) marks the job as user-started so the workbench shows its
	 * progress.
	 */
	private void processDigests(boolean selected) {
		// with no row selected there is no selected digest to compute
		if (selected && hashTable.getSelectionIndex() == -1) {
			return;
		}
		FileDigestJob job = new FileDigestJob(selected);
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Digest computation job
	 * 
	 * @see org.eclipse.core.runtime.jobs.Job
	 */
	class FileDigestJob extends Job {

		private String filePath = null;
		private String[] algs = null;
		/**
		 * Snapshot taken in the constructor so run() never reads SWT widgets from the worker
		 * thread; values starts as the current column 1 text, so rows not recomputed keep their
		 * earlier results when refreshTable writes every row back.
		 */
		private String[] values = null;
		private boolean selected = false;
		private int selectedIndex = 0;

		/**
		 * Must be built on the UI thread since it reads the table's rows and selection; the done
		 * listener logs a warning for any non-OK result, including the CANCEL_STATUS returned when
		 * the file can't be read.
		 */
		protected FileDigestJob(boolean selectedOnly) {
			super("Digests for " + ((SecuredDocumentsView.TreeObject) getElement()).getFilePath());
			filePath = ((SecuredDocumentsView.TreeObject) getElement()).getFilePath();

			selected = selectedOnly;

			TableItem[] items = hashTable.getItems();
			algs = new String[items.length];
			values = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				algs[i] = items[i].getText(0);
				values[i] = items[i].getText(1);
			}

			// This is -1 when nothing is selected, which processDigests does not run in
			// selected-only mode.
			selectedIndex = hashTable.getSelectionIndex();

			addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (event.getResult().isOK()) {
						log.info("File digests job completed successfully");
					} else {
						log.warn("Calculating file digest failed");
					}
				}
			});
		}

		/**
		 * Picks the hashing path: if FileUtil judges the file small enough for free JVM memory, it
		 * reads the whole file once and hashes the bytes, otherwise each algorithm hashes straight
		 * from the path.
		 */
		public IStatus run(IProgressMonitor monitor) {
			if (!FileUtil.isFileTooLargeForJVMFreeRAM(filePath)) {
				return loadFileAndProcessDigests(monitor, new File(filePath));
			}else{
				log.info("Not enough free memory to load file in memory ( you can increase Xmx value in pelneTro.ini )");
				return processDigestsWithBuffering(monitor, new File(filePath));
			}
		}

		private IStatus processDigestsWithBuffering(IProgressMonitor monitor, File file) {
			if (!selected) {
				// Progress units: one per algorithm, e.g. 4 algorithms give 4, or a single unit in
				// selected mode where only row selectedIndex is hashed.
				monitor.beginTask("Processing digests for " + file.getName(), algs.length);
			} else {
				monitor.beginTask("Processing " + algs[selectedIndex] + " digest for " + file.getName(), 1);
			}
			long start = System.currentTimeMillis();

			for (int i = 0; i < algs.length; i++) {
				// The selected branch reduces to selectedIndex == i; each computed value posts its
				// own table refresh, so results appear one at a time.
				if (!selected || (selected && (selectedIndex == i))) {
					monitor.subTask("Processing " + algs[i]);
					values[i] = EPDigestManager.getInstance().hashFileInHex(algs[i], filePath);
					refreshTable();
					monitor.worked(1);
				}
			}
			monitor.done();

			long stop = System.currentTimeMillis();
			if (!selected) {
				log.debug((stop - start) + "ms for processing all digests on " + file.getName() + " (" + file.length() + "o)");
			} else {
				log.debug(
						(stop - start) + "ms for processing " + algs[selectedIndex] + " digest on " + file.getName() + " (" + file.length() + "o)");
			}

			return Status.OK_STATUS;
		}

		private IStatus loadFileAndProcessDigests(IProgressMonitor monitor, File file) {
			if (!selected) {
				// One extra unit covers loading: with 4 algorithms the total is 5, and in selected
				// mode it is 2 (load plus one hash).
				monitor.beginTask("Processing digests for " + file.getName(), algs.length + 1);
			} else {
				monitor.beginTask("Processing digest for " + file.getName(), 2);
			}
			long start = System.currentTimeMillis();
			// Load file in memory
			monitor.subTask("Loading file to memory");
			byte[] fcontent = null;
			try {
				fcontent = FileUtil.readFile(file.getAbsolutePath());
				monitor.worked(1);
			} catch (IOException e) {
				log.error("Error while loading file : " + filePath, e);
				// A read failure ends the job before any value changes, so the table keeps what it
				// showed before.
				return Status.CANCEL_STATUS;
			}

			for (int i = 0; i < algs.length; i++) {
				if (!selected || (selected && (selectedIndex == i))) {
					monitor.subTask("Processing " + algs[i]);
					// Every algorithm hashes the same in-memory bytes, so the file is read only
					// once however many rows are computed.
					values[i] = EPDigestManager.getInstance().hashInHex(algs[i], fcontent);
					refreshTable();
					monitor.worked(1);
				}
			}
			monitor.done();
			long stop = System.currentTimeMillis();
			if (!selected) {
				log.debug((stop - start) + "ms for processing all digests on " + file.getName() + " (" + file.length() + "o)");
			} else {
				log.debug(
						(stop - start) + "ms for processing " + algs[selectedIndex] + " digest on " + file.getName() + " (" + file.length() + "o)");
			}

			return Status.OK_STATUS;
		}

		/**
		 * Posts the update to the UI thread without waiting; it copies the shared values array
		 * into column 1 of every row by index, so a refresh that runs late shows whatever values
		 * hold at that moment.
		 */
		private void refreshTable() {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					// the properties dialog may have been closed while the job ran
					if (hashTable.isDisposed()) {
						return;
					}
					for (int i = 0; i < hashTable.getItems().length; i++) {
						hashTable.getItems()[i].setText(1, values[i]);
					}
				}
			});
		}

	}

}

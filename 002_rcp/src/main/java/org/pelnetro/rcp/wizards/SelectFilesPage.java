/*
 * Keeps a list of files that the user builds in a wizard page, either through a file dialog behind
 * the Add button or by dropping files onto the table. The fileList array is the only list state:
 * add, remove and drop each build a new array and then refresh the table viewer, whose content
 * provider reads the current array back. The table viewer and buttons exist only after
 * createControl has run, so handleEvent and getSelectedFiles depend on it having been called.
 * getFiles2Process hands the current array to the wizard.
 */
package org.pelnetro.rcp.wizards;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.pelnetro.core.tools.DefaulteParapherParameters;
import org.pelnetro.core.tools.JVMSettings;
import org.pelnetro.rcp.tools.BaseWidgetUtils;
import org.pelnetro.rcp.tools.GUIIcons;

public class SelectFilesPage extends WizardPage implements Listener {
	private Button addFile, removeFile;
	private TableViewer fileListViewer;
	/**
	 * Files shown in the table and returned by getFiles2Process; every change builds a new array,
	 * so the array taken from the parameters in the constructor is never written to.
	 */
	private File fileList[];
	/**
	 * Filter patterns handed to the file dialog; the default "*.*" shows every file.
	 */
	private String[] allowedExtentions;
	private Composite container;

	protected SelectFilesPage(String pageName) {
		super("Select Files");
		setTitle("Select Files");
		setDescription("Please select the file that you will sign.");
		setImageDescriptor(GUIIcons.WIZARD_SIGN_IMG2);
		// Starting with an empty array rather than null lets the length arithmetic in handleEvent
		// and drop work before any file is added.
		fileList = new File[0];
		allowedExtentions = new String[] { "*.*" };
	}

	/**
	 * The dialog reads this field each time Add is pressed, so a change takes effect on the next
	 * press.
	 */
	public void setAllowedExtentions(String[] allowedExtentions) {
		this.allowedExtentions = allowedExtentions;
	}

	/**
	 * Pre-fills the list with the parameters' current file selection, shown as-is until the first
	 * add, remove or drop replaces it.
	 */
	protected SelectFilesPage(DefaulteParapherParameters dsp) {
		this("Select Files");
		this.fileList = dsp.getFileSelection();
	}

	/**
	 * Dispatches on the button that fired; each branch replaces fileList, and the final refresh
	 * makes the content provider read the new array.
	 */
	public void handleEvent(Event event) {
		if (event.widget == addFile) {
			FileDialog fd = new FileDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(),
					SWT.OPEN);
			fd.setText("New Keystore");
			fd.setFilterPath(JVMSettings.getUserHome());
			fd.setFilterExtensions(allowedExtentions);
			String filePath = fd.open();
			// null when the dialog is cancelled
			if (filePath != null) {
				// Grows the list by one, e.g. 2 files become an array of 3 with the new file at
				// index 2; a path already in the list is added again.
				File tempFile[] = new File[fileList.length + 1];
				System.arraycopy(fileList, 0, tempFile, 0, fileList.length);
				tempFile[fileList.length] = new File(filePath);
				fileList = tempFile;
			}
		}
		if (event.widget == removeFile) {
			IStructuredSelection structsel = ((IStructuredSelection) fileListViewer
					.getSelection());
			int nb = structsel.size();
			File tempFile[] = new File[fileList.length - nb];
			Iterator iterator = structsel.iterator();
			File f2del;
			// a copy, so that the array of the parameters is not changed
			fileList = fileList.clone();
			// Every entry equal to a selected file is nulled, so duplicates go too: list [a, b, a]
			// with a selected becomes [null, b, null].
			while (iterator.hasNext()) {
				f2del = (File) iterator.next();
				for (int i = 0; i < fileList.length; i++)
					if (fileList[i] != null && fileList[i].equals(f2del))
						fileList[i] = null;
			}
			// Compacts the surviving entries in their original order, e.g. [null, b, null] becomes
			// [b].
			ArrayList<File> newFileList = new ArrayList<File>();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i] != null) {
					newFileList.add(fileList[i]);
				}
			}
			this.fileList = newFileList.toArray(new File[0]);
		}
		// Runs for every event, including a cancelled dialog, when the list is unchanged.
		fileListViewer.refresh();
	}

	/**
	 * Lays out the two buttons side by side in a two-column container, a spacer across both
	 * columns, then a group whose table fills the rest.
	 */
	public void createControl(Composite parent) {
		container = BaseWidgetUtils.createColumnContainer(parent, 2, 1);
		setControl(container);
		addFile = BaseWidgetUtils
				.createButton(container, "Add a file   ",
						GUIIcons.FILE_BTN_ICON_ADD_FILE, 1);
		addFile.addListener(SWT.Selection, this);
		removeFile = BaseWidgetUtils.createButton(container,
				"Remove file(s)    ",
				GUIIcons.FILE_BTN_ICON_REMOVE_FILE, 1);
		removeFile.addListener(SWT.Selection, this);
		BaseWidgetUtils.createSpacer(container, 2);
		Group group = BaseWidgetUtils.createGroup(container,
				"List of files (drag and drop here)", 2);
		Composite groupComposite = BaseWidgetUtils.createColumnContainer(group,
				1, 1);
		groupComposite.setLayout(new FillLayout());
		groupComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createFileListTable(groupComposite);
		// The page counts as complete at once, so the wizard can finish with an empty file list.
		setPageComplete(true);
	}

	private void createFileListTable(Composite composite) {
		// SWT.MULTI lets several rows be selected at once, which the remove branch and
		// getSelectedFiles rely on.
		Table table = new Table(composite, (SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION));
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		TableColumn c1 = new TableColumn(table, SWT.LEFT);
		c1.setText("");
		c1.setWidth(25);
		TableColumn c2 = new TableColumn(table, SWT.LEFT);
		c2.setText("Path");
		c2.setWidth(300);
		fileListViewer = new TableViewer(table);
		fileListViewer.setContentProvider(new ViewContentProvider());
		fileListViewer.setLabelProvider(new ViewLabelProvider());
		// The viewer sorts rows for display while fileList keeps insertion order, so table order
		// can differ from the array returned by getFiles2Process.
		fileListViewer.setComparator(new NameSorter());
		// The content provider ignores this input and always returns fileList.
		fileListViewer.setInput(getContainer());
		// Accepts drags that offer either a move or a copy.
		int opts = DND.DROP_MOVE | DND.DROP_COPY;
		DropTarget dt = new DropTarget(table, opts);
		dt.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		dt.addDropListener(new DropFilesListner());
	}

	/**
	 * Returns the current fileList on every call, so the table only changes after refresh is
	 * called.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			return fileList;
		}
	}

	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		/**
		 * Column 0 carries only the icon and column 1 the absolute path; any other index yields an
		 * empty string.
		 */
		public String getColumnText(Object obj, int index) {
			if (obj == null)
				return "";
			File file = (File) obj;
			switch (index) {
			case 0:
				return "";
			case 1:
				return file.getAbsolutePath();
			default:
				return "";
			}
		}

		public Image getColumnImage(Object obj, int index) {
			if (index == 0) {
				return getImage(obj);
			}
			return null;
		}

		/**
		 * The icon is chosen by GUIIcons from the file name's extension.
		 */
		public Image getImage(Object obj) {
			String filename = ((File) obj).getAbsolutePath();
			return GUIIcons.getIconFromFileExt(filename);
		}
	}

	/**
	 * Has no overrides, so rows are ordered by the default label comparison of ViewerSorter.
	 */
	class NameSorter extends ViewerSorter {
	}

	/**
	 * Returns the rows highlighted in the table, in selection order, not the whole list; an empty
	 * array when nothing is selected.
	 */
	public File[] getSelectedFiles() {
		IStructuredSelection structsel = (IStructuredSelection) fileListViewer
				.getSelection();
		File[] tempFile = new File[structsel.size()];
		int i = 0;
		Iterator iterator = structsel.iterator();
		while (iterator.hasNext()) {
			tempFile[i++] = (File) iterator.next();
		}
		return tempFile;
	}

	/**
	 * Only drop does any work; the other callbacks leave the event unchanged.
	 */
	class DropFilesListner implements DropTargetListener {
		public void dragEnter(DropTargetEvent arg0) {
		}

		public void dragLeave(DropTargetEvent arg0) {
		}

		public void dragOperationChanged(DropTargetEvent arg0) {
		}

		public void dragOver(DropTargetEvent arg0) {
		}

		public void drop(DropTargetEvent event) {
			String[] fileNames = null;
			FileTransfer ft = FileTransfer.getInstance();
			// Only a file transfer is read; event.data is then an array of path strings.
			if (ft.isSupportedType(event.currentDataType)) {
				fileNames = (String[]) event.data;
				File tmpf[] = new File[fileNames.length];
				for (int i = 0; i < tmpf.length; i++)
					tmpf[i] = new File(fileNames[i]);
				// Dropped files are appended after the existing ones, e.g. 1 existing plus 2
				// dropped give 3 entries with the dropped ones at 1 and 2; no extension filter or
				// duplicate check is applied here.
				File finalList[] = new File[SelectFilesPage.this.fileList.length
						+ tmpf.length];
				System.arraycopy(SelectFilesPage.this.fileList, 0, finalList,
						0, SelectFilesPage.this.fileList.length);
				System.arraycopy(tmpf, 0, finalList,
						SelectFilesPage.this.fileList.length, tmpf.length);
				SelectFilesPage.this.fileList = finalList;
				SelectFilesPage.this.fileListViewer.refresh();
			}
		}

		public void dropAccept(DropTargetEvent arg0) {
		}
	}

	/**
	 * Returns the internal array itself; the wizard stores it in its parameters at finish.
	 */
	public File[] getFiles2Process() {
		return fileList;
	}

}

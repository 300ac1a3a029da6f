/*
 * Shows details of the file behind the selected SecuredDocumentsView.TreeObject: absolute path and
 * size, then last-modified time and readable, writable and executable flags as disabled check
 * boxes. createContents resolves the File first and then builds both sections from it. On OK the
 * page passes the readable box's state to setReadable.
 */
package org.pelnetro.rcp.properties;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;
import org.pelnetro.rcp.views.documents.SecuredDocumentsView;

public class FilePropertyPage extends PropertyPage {
	private static final String ID = "org.pelnetro.rcp.properties.filePropertyPage";
	
	private static Logger log = Logger.getLogger(FilePropertyPage.class);
	
	private static final String PATH_TITLE = "Path : ";
	private static final String SIZE_TITLE = "Size : ";
	private static final String LASTMOD_TITLE = "Last modified : ";
	private static final String READ_TITLE = "Readable : ";
	private static final String WRITE_TITLE = "Writable : ";
	private static final String EXEC_TITLE = "Executable : ";
	private static final int TEXT_FIELD_WIDTH = 150;

	/**
	 * Set by setSelectedFile inside createContents; both section builders and performOk read it,
	 * so it must be set before any of them runs.
	 */
	private File file = null;

	private Button readButton = null;
	private Button writeButton = null;
	private Button executeButton = null;

	private void setSelectedFile() {
		String filepath = ((SecuredDocumentsView.TreeObject)getElement()).getFilePath();
		file = new File(filepath);
	}

	private void addFirstSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);

		Label pathLabel = new Label(composite, SWT.NONE);
		pathLabel.setText(PATH_TITLE);
		Label pathValue = new Label(composite, SWT.NONE);
		pathValue.setText(file.getAbsolutePath());

		Label sizeLabel = new Label(composite, SWT.NONE);
		sizeLabel.setText(SIZE_TITLE);
		Label sizeValue = new Label(composite, SWT.NONE);
		// File.length gives 0 for a missing file, so a wrong path shows 0 Bytes rather than an
		// error.
		sizeValue.setText(file.length() + " Bytes");
	}

	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		separator.setLayoutData(gridData);
	}

	private void addSecondSection(Composite parent) {
		Composite composite = createDefaultComposite(parent);

		Label lastmodLabel = new Label(composite, SWT.NONE);
		lastmodLabel.setText(LASTMOD_TITLE);
		Label lastmodValue = new Label(composite, SWT.NONE);
		// lastModified is in milliseconds and is 0 when the file is missing or can't be read;
		// Date.toString formats it in the default time zone.
		lastmodValue.setText(new Date(file.lastModified()).toString());

		Label readLabel = new Label(composite, SWT.NONE);
		readLabel.setText(READ_TITLE);
		readButton = new Button(composite, SWT.CHECK);
		readButton.setSelection(file.canRead());
		// The boxes are disabled, so they only display the flags read when the page was created.
		readButton.setEnabled(false);

		Label writeLabel = new Label(composite, SWT.NONE);
		writeLabel.setText(WRITE_TITLE);
		writeButton = new Button(composite, SWT.CHECK);
		writeButton.setSelection(file.canWrite());
		writeButton.setEnabled(false);

		Label execLabel = new Label(composite, SWT.NONE);
		execLabel.setText(EXEC_TITLE);
		executeButton = new Button(composite, SWT.CHECK);
		executeButton.setSelection(file.canExecute());
		executeButton.setEnabled(false);
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL);
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);
		
		// Must come before the sections are built, because both of them read file.
		setSelectedFile();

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
	
    protected void performDefaults() {
        
    }

    /**
     * Applies the readable box to the file; since the box is disabled, this is the canRead value
     * read at page creation. A SecurityException is logged and makes the method return false,
     * reporting failure to the dialog.
     */
    public boolean performOk() {
        try {
            file.setReadable(readButton.getSelection());
            return true;
        } catch (SecurityException e) {
            log.error("Cannot set " + file.getAbsolutePath() + " as read only");
            return false;
        }
    }

}

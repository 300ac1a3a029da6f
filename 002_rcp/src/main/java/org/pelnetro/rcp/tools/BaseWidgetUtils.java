package org.pelnetro.rcp.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Widget factory of the wizard pages. The parents use a GridLayout; hspan is the number of the
 * parent's columns the new widget spans.
 */
public class BaseWidgetUtils {

	/**
	 * Returns the same GridData so the call can be chained.
	 */
	private static GridData span(GridData gd, int hspan) {
		gd.horizontalSpan = hspan;
		return gd;
	}

	/**
	 * @return a composite with a GridLayout of the given columns, filling its place
	 */
	public static Composite createColumnContainer(Composite parent, int columns, int hspan) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(columns, false));
		// FILL_BOTH also grabs spare space, so the container grows in both directions.
		composite.setLayoutData(span(new GridData(GridData.FILL_BOTH), hspan));
		return composite;
	}

	/**
	 * @return a titled group with a one column GridLayout, filling its place
	 */
	public static Group createGroup(Composite parent, String text, int hspan) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(span(new GridData(GridData.FILL_BOTH), hspan));
		return group;
	}

	/**
	 * @return a read-only combo of the items, with the item at selected chosen
	 */
	public static Combo createCombo(Composite parent, String[] items, int selected, int hspan) {
		// READ_ONLY, so only the given items can be chosen.
		Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setItems(items);
		// An index out of range, such as -1, leaves nothing selected.
		if (selected >= 0 && selected < items.length) {
			combo.select(selected);
		}
		combo.setLayoutData(span(new GridData(GridData.FILL_HORIZONTAL), hspan));
		return combo;
	}

	public static Button createRadiobutton(Composite parent, String text, int hspan) {
		Button button = new Button(parent, SWT.RADIO);
		button.setText(text);
		button.setLayoutData(span(new GridData(GridData.FILL_HORIZONTAL), hspan));
		return button;
	}

	public static Button createButton(Composite parent, String text, Image image, int hspan) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setImage(image);
		// Keeps the button's natural size at the start of its cell, while the other widgets fill
		// the row.
		button.setLayoutData(span(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING), hspan));
		return button;
	}

	/**
	 * An empty line.
	 */
	public static Label createSpacer(Composite parent, int hspan) {
		Label spacer = new Label(parent, SWT.NONE);
		// An empty label spanning all columns of its parent takes a whole row, so the next widget
		// starts a new line.
		spacer.setLayoutData(span(new GridData(GridData.FILL_HORIZONTAL), hspan));
		return spacer;
	}
}

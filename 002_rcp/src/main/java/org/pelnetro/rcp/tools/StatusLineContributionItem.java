package org.pelnetro.rcp.tools;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A status line field with an image, a text and a tool tip. The values may be set before the item
 * is shown; they are kept and copied to the label when it is created.
 */
public class StatusLineContributionItem extends ContributionItem {

	private final int widthInChars;
	private CLabel label;
	/**
	 * Never null: setText turns null into "".
	 */
	private String text = "";
	private String toolTipText;
	private Image image;

	public StatusLineContributionItem(String id, boolean visible, int widthInChars) {
		super(id);
		this.widthInChars = widthInChars;
		// No parent yet, so this only records visibility.
		setVisible(visible);
	}

	@Override
	public void fill(Composite parent) {
		new Label(parent, SWT.SEPARATOR);
		label = new CLabel(parent, SWT.SHADOW_NONE);
		// The GC takes the parent's font so the measured width matches the label. It is disposed
		// right after measuring.
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		StatusLineLayoutData data = new StatusLineLayoutData();
		// room for the text and a 16 pixels image
		data.widthHint = (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth() * widthInChars) + 24;
		gc.dispose();
		label.setLayoutData(data);
		// Copies the values set before the label existed.
		update();
	}

	@Override
	public void update() {
		// Before fill or after disposal, the values are only kept.
		if (label != null && !label.isDisposed()) {
			label.setText(text);
			label.setImage(image);
			label.setToolTipText(toolTipText);
		}
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		update();
	}

	public void setImage(Image image) {
		this.image = image;
		update();
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
		update();
	}

	/**
	 * Shows or hides the field; the status line is laid out again.
	 */
	@Override
	public void setVisible(boolean visible) {
		// Compared before super.setVisible changes the state.
		boolean changed = visible != isVisible();
		super.setVisible(visible);
		// Without a parent manager there is no status line to lay out yet. update(true) forces the
		// layout.
		if (changed && getParent() != null) {
			getParent().update(true);
		}
	}
}

/*
 * Caches one SWT Color per RGB so repeated lookups share a single system resource, and releases
 * all of them together in dispose.
 */
package org.pelnetro.rcp.editors.xml;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * One colour per RGB, disposed with the editor.
 */
public class ColorManager {

	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();

	public Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public void dispose() {
		for (Color c : colors.values()) {
			c.dispose();
		}
		// Clearing lets a later getColor create fresh colours instead of returning disposed ones.
		colors.clear();
	}
}

/*
 * RGB values that XMLConfiguration turns into token colours through ColorManager for tags,
 * comments and plain text.
 */
package org.pelnetro.rcp.editors.xml;

import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the XML editor.
 */
public interface IXMLColorConstants {
	RGB XML_COMMENT = new RGB(128, 0, 0);
	RGB STRING = new RGB(0, 128, 0);
	RGB DEFAULT = new RGB(0, 0, 0);
	RGB TAG = new RGB(0, 0, 128);
}

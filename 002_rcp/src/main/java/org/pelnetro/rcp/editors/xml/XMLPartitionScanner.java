/*
 * Rule-based partition scanner that marks comments and tags; text outside both rules keeps the
 * default content type. For "<a>x<!--c-->" it yields the tag "<a>", the default text "x" and the
 * comment "<!--c-->".
 */
package org.pelnetro.rcp.editors.xml;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits an XML document into comments, tags and the text between them.
 */
public class XMLPartitionScanner extends RuleBasedPartitionScanner {

	public static final String XML_COMMENT = "__xml_comment";
	public static final String XML_TAG = "__xml_tag";
	public static final String[] TYPES = { XML_COMMENT, XML_TAG };

	public XMLPartitionScanner() {
		// The comment rule is listed first, since "<!--" would also start a tag.
		setPredicateRules(new IPredicateRule[] { new MultiLineRule("<!--", "-->", new Token(XML_COMMENT)),
				new MultiLineRule("<", ">", new Token(XML_TAG)) });
	}
}

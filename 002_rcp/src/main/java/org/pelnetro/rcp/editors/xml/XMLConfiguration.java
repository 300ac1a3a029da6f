/*
 * Tells a source viewer how to colour an XML document. Each partition type from
 * XMLPartitionScanner is paired with a token scanner, wrapped in a damager-repairer so that edited
 * regions are scanned and coloured again. All colours come from the shared ColorManager, so they
 * stay valid until the editor disposes it.
 */
package org.pelnetro.rcp.editors.xml;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the XML partitions: tags (their quoted values by XMLTagScanner), comments and text.
 */
public class XMLConfiguration extends SourceViewerConfiguration {

	private final ColorManager colorManager;

	public XMLConfiguration(ColorManager colorManager) {
		this.colorManager = colorManager;
	}

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// These must be the same type names the partitioner produces, or those partitions get no
		// presentation.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE, XMLPartitionScanner.XML_COMMENT, XMLPartitionScanner.XML_TAG };
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		XMLTagScanner tagScanner = new XMLTagScanner(colorManager);
		// Tag text that no rule of XMLTagScanner matches falls back to the TAG colour.
		tagScanner.setDefaultReturnToken(token(IXMLColorConstants.TAG));
		add(reconciler, tagScanner, XMLPartitionScanner.XML_TAG);
		add(reconciler, scanner(IXMLColorConstants.XML_COMMENT), XMLPartitionScanner.XML_COMMENT);
		add(reconciler, scanner(IXMLColorConstants.DEFAULT), IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	private Token token(RGB rgb) {
		return new Token(new TextAttribute(colorManager.getColor(rgb)));
	}

	/**
	 * @return a scanner giving the whole partition one colour
	 */
	private RuleBasedScanner scanner(RGB rgb) {
		// No rules are set, so the default token is returned for each character.
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setDefaultReturnToken(token(rgb));
		return scanner;
	}

	private static void add(PresentationReconciler reconciler, ITokenScanner scanner, String contentType) {
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		// One object serves both roles for the content type, so the damaged region is coloured
		// again by the same scanner.
		reconciler.setDamager(dr, contentType);
		reconciler.setRepairer(dr, contentType);
	}
}

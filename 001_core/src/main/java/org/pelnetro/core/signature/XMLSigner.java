/*
 * Signs an XML file with XML DSig and writes the result to disk. isNotSupported screens the
 * parameters and the certificate's key type before any signing, and sign builds one Reference, the
 * SignedInfo and a KeyInfo holding the whole certificate chain. sign then parses or creates the
 * DOM that receives the signature, signs it with the provider picked for the key, and serializes
 * that DOM to the output file. Every setting comes from XMLSignatureParameters, and the format
 * index decides the reference URI, the transforms, where the signature is placed and the output
 * name.
 */
package org.pelnetro.core.signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML DSig signature with the JDK's javax.xml.crypto.dsig. Enveloped puts the signature in the
 * document, enveloping puts the document in a ds:Object of the signature, detached references the
 * file by its name (relative to the signature file). The result overwrites the file (enveloped,
 * when asked) or goes to name_signed.xml beside it.
 */
public class XMLSigner extends GenericSigner {

	private static Logger log = Logger.getLogger(XMLSigner.class);

	/**
	 * Also not supported when the signature algorithm doesn't fit the certificate's key (RSA, DSA,
	 * EC).
	 */
	public boolean isNotSupported(DefaultSignatureParameters params, X509Certificate certificate) {
		if (!(params instanceof XMLSignatureParameters) || isNotSigningCertificate(certificate)) {
			log.warn("XML signature not supported with this certificate or these parameters");
			return true;
		}
		// The setting is a W3C algorithm URI. Lower-casing it lets the plain substring tests below
		// match the key family.
		String alg = ((XMLSignatureParameters) params).getSignatureAlg().toLowerCase();
		String keyAlg = certificate.getPublicKey().getAlgorithm();
		// "#dsa-" is used rather than "dsa" because every ECDSA URI also contains "dsa" but has
		// "#ecdsa-" after the hash. Any key type other than EC or DSA is expected to be RSA.
		boolean fits = keyAlg.startsWith("EC") ? alg.contains("ecdsa")
				: "DSA".equals(keyAlg) ? alg.contains("#dsa-") : alg.contains("rsa");
		if (!fits) {
			log.warn("Signature algorithm " + alg + " does not fit a " + keyAlg + " key");
		}
		return !fits;
	}

	public File sign(File file, DefaultSignatureParameters params, PrivateKey key, X509Certificate[] chain)
			throws Exception {
		XMLSignatureParameters xp = (XMLSignatureParameters) params;
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		int format = xp.getFormatAsInt();

		List<Transform> transforms = new ArrayList<Transform>();
		// The enveloped-signature transform goes first, so the ds:Signature element is cut out
		// before any canonical transform runs on the document.
		if (format == XMLSignatureParameters.FORMAT_ENVELOPED) {
			transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		}
		if (xp.getTransform() != null && xp.getTransform().length() > 0) {
			transforms.add(fac.newTransform(xp.getTransform(), (TransformParameterSpec) null));
		}
		// "" refers to the whole document that holds the signature. "#id" points at the ds:Object
		// created below for enveloping. For detached, the file name is URI-escaped, so "my
		// file.xml" becomes "my%20file.xml", and it resolves against the base URI set further
		// down.
		String uri = format == XMLSignatureParameters.FORMAT_ENVELOPED ? ""
				: format == XMLSignatureParameters.FORMAT_ENVELOPING ? "#" + xp.getObjectIds()
						: new URI(null, null, file.getName(), null).toASCIIString();
		Reference ref = fac.newReference(uri, fac.newDigestMethod(xp.getDigestAlg(), null), transforms, null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(xp.getCanonical(),
				(C14NMethodParameterSpec) null), fac.newSignatureMethod(xp.getSignatureAlg(), null), Collections
				.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(chain))));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// With validation off, the external DTD is not even loaded, so a document whose DTD cannot
		// be reached still parses.
		dbf.setValidating(xp.isDTDValidation());
		if (!xp.isDTDValidation()) {
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		// an invalid document stops the signature
		db.setErrorHandler(new DefaultHandler() {
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
		});

		Document doc;
		XMLSignature signature;
		DOMSignContext context;
		// Enveloped: the signature is appended inside the parsed document's root element.
		if (format == XMLSignatureParameters.FORMAT_ENVELOPED) {
			doc = db.parse(file);
			signature = fac.newXMLSignature(si, ki);
			context = new DOMSignContext(key, doc.getDocumentElement());
		} else {
			// Detached and enveloping start from an empty document, so the ds:Signature itself
			// becomes the root element.
			doc = db.newDocument();
			List<XMLObject> objects = null;
			if (format == XMLSignatureParameters.FORMAT_ENVELOPING) {
				// The parsed root is imported with its whole subtree, because a node can only be
				// put into the document that owns it.
				Element content = (Element) doc.importNode(db.parse(file).getDocumentElement(), true);
				if (content.getNamespaceURI() == null) {
					// keeps the document out of the ds: default namespace, also for the digest
					content.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", "");
				}
				objects = Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(
						content)), xp.getObjectIds(), null, null));
			}
			signature = fac.newXMLSignature(si, ki, objects, null, null);
			context = new DOMSignContext(key, doc);
			// The base URI is the source file's folder. This lets the relative detached reference
			// find and digest the file during signing, and the output file is written to the same
			// folder.
			context.setBaseURI(file.getAbsoluteFile().getParentFile().toURI().toString());
		}
		// the JDK's XML DSig reads this property: BC for a software key, the token's provider for a token key
		context.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", getSignatureProvider(key));
		signature.sign(context);

		// Only an enveloped signature with overwrite set replaces the input file. Every other case
		// writes beside it, for example "a.b.xml" becomes "a.b_signed.xml", and ".x" keeps its
		// whole name, giving ".x_signed.xml", because the dot is at index 0.
		File out = file;
		if (format != XMLSignatureParameters.FORMAT_ENVELOPED || !xp.isOverwritesignedfile()) {
			String name = file.getName();
			name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
			out = new File(file.getAbsoluteFile().getParentFile(), name + "_signed.xml");
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// The identity Transformer writes no DOCTYPE unless one is given, so the parsed document's
		// system and public ids are copied over. Only the enveloped path can have a doctype.
		if (doc.getDoctype() != null && doc.getDoctype().getSystemId() != null) {
			t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
			if (doc.getDoctype().getPublicId() != null) {
				t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doc.getDoctype().getPublicId());
			}
		}
		// FileOutputStream replaces an existing file of that name. The finally block closes the
		// stream even when serializing fails.
		OutputStream os = new FileOutputStream(out);
		try {
			t.transform(new DOMSource(doc), new StreamResult(os));
		} finally {
			os.close();
		}
		log.info(file + " signed (XML DSig " + XMLSignatureParameters.XMLSigFormatFamilies[format][1] + ") into "
				+ out);
		return out;
	}
}

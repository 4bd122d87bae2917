/*
 * Holds one digest reference used in a time stamp and converts it to and from a XAdES element.
 * Reading takes ds:DigestMethod and then ds:DigestValue, plus the optional Id and URI attributes.
 * marshal writes the same children and attributes under a caller-chosen local name. The digest
 * bytes and the other fields are stored and returned as given.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMDigestMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDAnyURI;
import be.brarivex.xml.XSDBase64Binary;

import java.net.URI;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES ReferenceInfo of a time stamp: ds:DigestMethod and ds:DigestValue, with optional Id
 * and URI attributes.
 */
public class DOMReferenceInfo extends DOMStructure {
	public static final String TAG_DIGESTMETHOD = "DigestMethod";
	public static final String TAG_DIGESTVALUE = "DigestValue";
	public static final String TAG_ID = "Id";
	public static final String TAG_URI = "URI";

	DOMDigestMethod digestMethod;
	byte[] digestValue;
	String id;
	URI uri;

	/**
	 * digestMethod and digestValue are required; id (never empty) and uri may be null.
	 */
	public DOMReferenceInfo(DOMDigestMethod digestMethod, byte[] digestValue, String id, URI uri) {
		if (digestMethod == null || digestValue == null) {
			throw new NullPointerException("DigestMethod and DigestValue may not be null.");
		}
		// A null id means no Id attribute; an empty string is refused.
		if (id != null && id.length() == 0) {
			throw new IllegalArgumentException("id may be null but not empty.");
		}
		this.digestMethod = digestMethod;
		this.digestValue = digestValue;
		this.id = id;
		this.uri = uri;
	}

	public DOMReferenceInfo(Element elem, DOMCryptoContext context) throws MarshalException {
		DOMUtils.checkName(elem, null, XAdESContext.getXadesNS(context));
		Element digestMethodElem = DOMUtils.getFirstChildElement(elem);
		DOMUtils.checkName(digestMethodElem, TAG_DIGESTMETHOD, XMLSignature.XMLNS);
		// Parsing of the DigestMethod element is shared with DOMDigestAlgAndValue.
		digestMethod = DOMDigestAlgAndValue.unmarshalDigestMethod(digestMethodElem, context);
		// Only the first two child elements are read; any later ones are ignored.
		Element digestValueElem = DOMUtils.getNextSiblingElement(digestMethodElem);
		DOMUtils.checkName(digestValueElem, TAG_DIGESTVALUE, XMLSignature.XMLNS);
		digestValue = XSDBase64Binary.decode(digestValueElem.getTextContent());
		id = DOMUtils.getAttributeValue(elem, TAG_ID);
		String uriString = DOMUtils.getAttributeValue(elem, TAG_URI);
		// The URI attribute is parsed only when present, so an absent attribute leaves uri null.
		uri = uriString != null ? XSDAnyURI.parseURI(uriString) : null;
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String dsPrefix = XAdESContext.getDSIGNSPrefix(context);

		Element refInfoElem = DOMUtils.createElement(doc, localName,
				XAdESContext.getXadesNS(context), XAdESContext.getXadesNSPrefix(context));
		// For DOMDigestMethod the second argument is the ds prefix, not a local name; the call
		// creates its own DigestMethod element in the XML Signature namespace.
		digestMethod.marshal(refInfoElem, dsPrefix, context);
		Element digestValueElem = DOMUtils.createElement(doc, TAG_DIGESTVALUE, XMLSignature.XMLNS, dsPrefix);
		digestValueElem.appendChild(doc.createTextNode(XSDBase64Binary.encode(digestValue)));
		refInfoElem.appendChild(digestValueElem);
		DOMUtils.setAttributeID(refInfoElem, TAG_ID, id);
		// URI is written as an attribute with no namespace, the same way it is read.
		if (uri != null) {
			refInfoElem.setAttributeNS(null, TAG_URI, XSDAnyURI.printURI(uri));
		}
		parent.appendChild(refInfoElem);
	}

	public DOMDigestMethod getDigestMethod() {
		return digestMethod;
	}

	public byte[] getDigestValue() {
		return digestValue;
	}

	public String getId() {
		return id;
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = "";
			if (getId() != null) {
				dump += "attribute Id=" + getId() + "\n";
			}
			if (getUri() != null) {
				dump += "attribute URI=" + getUri() + "\n";
			}
			// DigestMethod is required, so it is used without a null check; any failure falls
			// through to the catch below.
			dump += "DigestMethod: " + getDigestMethod().getAlgorithm() + "\n";
			dump += " DigestValue (base 64): " + XSDBase64Binary.encode(getDigestValue()) + "\n";
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

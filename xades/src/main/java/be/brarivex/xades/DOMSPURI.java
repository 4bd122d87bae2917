/*
 * Represents the SPURI signature-policy qualifier, which holds one URI, and converts it to and
 * from DOM. The value constructor refuses a null URI. The element constructor reads the URI from
 * the qualifier's first child element, and marshal wraps the URI in a SPURI element inside a new
 * qualifier element.
 */
package be.brarivex.xades;

import be.brarivex.xml.XSDAnyURI;

import java.net.URI;
import java.util.ArrayList;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SigPolicyQualifier holding SPURI, the URI where the signature policy can be found.
 */
public class DOMSPURI extends DOMSigPolicyQualifier {

	URI spURI;

	public DOMSPURI(URI spURI) {
		// A freshly built qualifier has no parsed content, so the superclass gets an empty node
		// list.
		super(new ArrayList<Node>());
		if (spURI == null) {
			throw new NullPointerException("SPURI may not be null.");
		}
		this.spURI = spURI;
	}

	/**
	 * elem is the SigPolicyQualifier element whose only child is SPURI.
	 */
	public DOMSPURI(Element elem, DOMCryptoContext context) throws MarshalException {
		// The superclass keeps the qualifier's parsed child nodes.
		super(elem.getChildNodes());
		// Only the first child element is read. checkName throws MarshalException when that
		// element is missing or is not SPURI in the XAdES namespace.
		Element spURIElem = DOMUtils.getFirstChildElement(elem);
		DOMUtils.checkName(spURIElem, TAG_SPURI, XAdESContext.getXadesNS(context));
		// Surrounding white space in the element text is trimmed before the URI is parsed.
		spURI = XSDAnyURI.parseURI(spURIElem.getTextContent().trim());
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		// The outer element takes the caller's local name, while the inner element is always
		// SPURI.
		Element qualifierElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		Element spURIElem = DOMUtils.createElement(doc, TAG_SPURI, xadesNS, xadesPrefix);
		spURIElem.appendChild(doc.createTextNode(XSDAnyURI.printURI(spURI)));
		qualifierElem.appendChild(spURIElem);
		parent.appendChild(qualifierElem);
	}

	public URI getSPURI() {
		return spURI;
	}

	@Override
	public String toString() {
		return TAG_SPURI + ": " + spURI + "\n";
	}
}

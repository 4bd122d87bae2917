/*
 * Holds an object identifier and converts it to and from a XAdES ObjectIdentifier element. The
 * Identifier URI is required and may carry a Qualifier attribute limited to OIDAsURI or OIDAsURN.
 * Description and a non-empty DocumentationReferences list are optional and must come in that
 * order. Reading walks the children with a single cursor, consumes each optional part only if its
 * local name matches, and fails if any element is left over. marshal writes the parts in the same
 * order and omits those that are null or empty.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDAnyURI;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES ObjectIdentifierType: an Identifier (with an optional Qualifier, OIDAsURI or
 * OIDAsURN), an optional Description and optional DocumentationReferences.
 */
public class DOMObjectIdentifier extends DOMStructure {
	public static final String TAG_IDENTIFIER = "Identifier";
	public static final String TAG_QUALIFIER = "Qualifier";
	public static final String TAG_DESCRIPTION = "Description";
	public static final String TAG_DOCUMENTATIONREFERENCES = "DocumentationReferences";
	public static final String TAG_DOCUMENTATIONREFERENCE = "DocumentationReference";
	public static final String QUALIFIER_OIDASURI = "OIDAsURI";
	public static final String QUALIFIER_OIDASURN = "OIDAsURN";

	/**
	 * Required; both constructors refuse to leave it null.
	 */
	URI identifier;
	String qualifier;
	String description;
	/**
	 * The value constructor stores the list as given, and getDocumentationReferences returns this
	 * list itself.
	 */
	List<URI> documentationReferences = new ArrayList<URI>();

	/**
	 * identifier is required; the others may be null. A null or empty list writes no
	 * DocumentationReferences.
	 */
	public DOMObjectIdentifier(URI identifier, String qualifier, String description,
			List<URI> documentationReferences) {
		if (identifier == null) {
			throw new NullPointerException("identifier is null");
		}
		// Example: "OIDAsURN" passes, but "oidasurn" fails, since equals is case-sensitive.
		if (qualifier != null && !qualifier.equals(QUALIFIER_OIDASURI) && !qualifier.equals(QUALIFIER_OIDASURN)) {
			throw new IllegalArgumentException("Invalid Qualifier: " + qualifier);
		}
		this.identifier = identifier;
		this.qualifier = qualifier;
		this.description = description;
		if (documentationReferences != null) {
			this.documentationReferences = documentationReferences;
		}
	}

	public DOMObjectIdentifier(Element elem, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		DOMUtils.checkName(elem, null, xadesNS);
		Element child = DOMUtils.getFirstChildElement(elem);
		DOMUtils.checkName(child, TAG_IDENTIFIER, xadesNS);
		identifier = XSDAnyURI.parseURI(child.getTextContent().trim());
		// A null result from parseURI is reported as an empty Identifier.
		if (identifier == null) {
			throw new MarshalException("Empty " + TAG_IDENTIFIER);
		}
		qualifier = DOMUtils.getAttributeValue(child, TAG_QUALIFIER);
		if (qualifier != null && !qualifier.equals(QUALIFIER_OIDASURI) && !qualifier.equals(QUALIFIER_OIDASURN)) {
			throw new MarshalException("Invalid Qualifier: " + qualifier);
		}
		child = DOMUtils.getNextSiblingElement(child);
		// An optional part is recognised by its local name first; its namespace is checked only
		// once the name matches.
		if (child != null && child.getLocalName().equals(TAG_DESCRIPTION)) {
			DOMUtils.checkName(child, null, xadesNS);
			description = child.getTextContent();
			child = DOMUtils.getNextSiblingElement(child);
		}
		if (child != null && child.getLocalName().equals(TAG_DOCUMENTATIONREFERENCES)) {
			DOMUtils.checkName(child, null, xadesNS);
			for (Element refElem = DOMUtils.getFirstChildElement(child); refElem != null; refElem = DOMUtils.getNextSiblingElement(refElem)) {
				DOMUtils.checkName(refElem, TAG_DOCUMENTATIONREFERENCE, xadesNS);
				// Each reference text is trimmed before parsing.
				documentationReferences.add(XSDAnyURI.parseURI(refElem.getTextContent().trim()));
			}
			// A DocumentationReferences element with no references is rejected; this matches
			// marshal, which writes no such element for an empty list.
			if (documentationReferences.size() < 1) {
				throw new MarshalException(TAG_DOCUMENTATIONREFERENCES + " is empty.");
			}
			child = DOMUtils.getNextSiblingElement(child);
		}
		// Any element left over is refused, which also enforces the order. Example: Identifier,
		// DocumentationReferences, Description leaves Description unread and fails here.
		if (child != null) {
			throw new MarshalException("Invalid ObjectIdentifier element.");
		}
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element objectIdentifierElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		Element identifierElem = DOMUtils.createElement(doc, TAG_IDENTIFIER, xadesNS, xadesPrefix);
		identifierElem.appendChild(doc.createTextNode(XSDAnyURI.printURI(identifier)));
		if (qualifier != null) {
			// Qualifier is written without a namespace, and it is read back by name from the
			// Identifier element.
			identifierElem.setAttributeNS(null, TAG_QUALIFIER, qualifier);
		}
		objectIdentifierElem.appendChild(identifierElem);
		if (description != null) {
			Element descriptionElem = DOMUtils.createElement(doc, TAG_DESCRIPTION, xadesNS, xadesPrefix);
			descriptionElem.appendChild(doc.createTextNode(description));
			objectIdentifierElem.appendChild(descriptionElem);
		}
		if (documentationReferences.size() > 0) {
			Element refsElem = DOMUtils.createElement(doc, TAG_DOCUMENTATIONREFERENCES, xadesNS, xadesPrefix);
			for (URI ref : documentationReferences) {
				Element refElem = DOMUtils.createElement(doc, TAG_DOCUMENTATIONREFERENCE, xadesNS, xadesPrefix);
				refElem.appendChild(doc.createTextNode(XSDAnyURI.printURI(ref)));
				refsElem.appendChild(refElem);
			}
			objectIdentifierElem.appendChild(refsElem);
		}
		parent.appendChild(objectIdentifierElem);
	}

	public URI getIdentifier() {
		return identifier;
	}

	public String getQualifier() {
		return qualifier;
	}

	public String getDescription() {
		return description;
	}

	public List<URI> getDocumentationReferences() {
		return documentationReferences;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = TAG_IDENTIFIER + ": " + getIdentifier() + "\n";
			if (getQualifier() != null) {
				dump += " attribute " + TAG_QUALIFIER + "=" + getQualifier() + "\n";
			}
			if (getDescription() != null) {
				dump += TAG_DESCRIPTION + ": " + getDescription() + "\n";
			}
			for (URI ref : getDocumentationReferences()) {
				dump += TAG_DOCUMENTATIONREFERENCE + ": " + ref + "\n";
			}
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

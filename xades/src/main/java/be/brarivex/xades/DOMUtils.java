package be.brarivex.xades;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers shared by the XAdES structures.
 */
public class DOMUtils {

	/**
	 * Throws MarshalException when elem is null, or its namespace, or its local name when one is
	 * given, differs.
	 */
	public static void checkName(Element elem, String localName, String namespace) throws MarshalException {
		if (elem == null) {
			throw new MarshalException("Missing element: " + (localName != null ? localName : namespace));
		}
		if (localName != null && !localName.equals(elem.getLocalName())) {
			throw new MarshalException("Invalid element name: " + elem.getLocalName() + ", expected " + localName);
		}
		if (namespace != null && !namespace.equals(elem.getNamespaceURI())) {
			throw new MarshalException("Invalid element namespace: " + elem.getNamespaceURI() + ", expected " + namespace);
		}
	}

	public static Element getFirstChildElement(Node node) {
		return nextElement(node.getFirstChild());
	}

	public static Element getNextSiblingElement(Node node) {
		return nextElement(node.getNextSibling());
	}

	private static Element nextElement(Node child) {
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	/**
	 * The value of an attribute in no namespace, or null when it is absent.
	 */
	public static String getAttributeValue(Element elem, String name) {
		return elem.hasAttributeNS(null, name) ? elem.getAttributeNS(null, name) : null;
	}

	public static Document getOwnerDocument(Node node) {
		return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
	}

	public static Element createElement(Document doc, String tag, String nsURI, String prefix) {
		return doc.createElementNS(nsURI, prefix == null || prefix.isEmpty() ? tag : prefix + ":" + tag);
	}

	/**
	 * Sets the attribute in no namespace and marks it as an ID; a null value writes nothing.
	 */
	public static void setAttributeID(Element elem, String name, String value) {
		if (value == null) {
			return;
		}
		elem.setAttributeNS(null, name, value);
		elem.setIdAttributeNS(null, name, true);
	}
}

package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XAdES AnyType: any attributes and mixed content. Attr nodes of the content become attributes
 * of the written element, the other nodes its children.
 */
public class DOMAnyType extends DOMStructure {

	List<Node> content = new ArrayList<Node>();

	public DOMAnyType(NodeList content) {
		for (int i = 0; i < content.getLength(); i++) {
			this.content.add(content.item(i));
		}
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public DOMAnyType(List<Node> content) {
		if (content != null) {
			this.content = content;
		}
	}

	/**
	 * Keeps the element's attributes and all of its child nodes, text included.
	 */
	public DOMAnyType(Element elem, DOMCryptoContext context) throws MarshalException {
		this(elem.getChildNodes());
		DOMUtils.checkName(elem, null, XAdESContext.getXadesNS(context));
		NamedNodeMap attributes = elem.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			content.add(i, attributes.item(i));
		}
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		Element anyTypeElem = DOMUtils.createElement(doc, localName,
				XAdESContext.getXadesNS(context), XAdESContext.getXadesNSPrefix(context));
		for (Node node : content) {
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				anyTypeElem.setAttributeNS(node.getNamespaceURI(), node.getNodeName(), node.getNodeValue());
			} else {
				anyTypeElem.appendChild(doc.importNode(node, true));
			}
		}
		parent.appendChild(anyTypeElem);
	}

	/**
	 * Returns the stored list itself.
	 */
	public List<Node> getContent() {
		return content;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = "";
			for (Node node : content) {
				if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
					dump += "attribute " + node.getNodeName() + "=" + node.getNodeValue() + "\n";
				} else {
					dump += node.getTextContent() + "\n";
				}
			}
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

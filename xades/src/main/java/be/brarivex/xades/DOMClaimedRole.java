package be.brarivex.xades;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMClaimedRole extends DOMAnyType {

	public DOMClaimedRole(NodeList content) {
		super(content);
	}

	public DOMClaimedRole(List<Node> content) {
		super(content);
	}

	/**
	 * Checks the element against the XAdES namespace and keeps all of its child nodes, text
	 * included, as the content.
	 */
	public static DOMClaimedRole unmarshall(Element elem, DOMCryptoContext context) throws MarshalException {
		DOMUtils.checkName(elem, null, XAdESContext.getXadesNS(context));
		return new DOMClaimedRole(elem.getChildNodes());
	}
}

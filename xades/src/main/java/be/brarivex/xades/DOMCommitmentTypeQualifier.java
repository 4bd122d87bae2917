/*
 * Carries one CommitmentTypeQualifier as arbitrary content held by DOMAnyType; unmarshall checks
 * only the element's namespace and then hands over all of its child nodes, text nodes included,
 * not just elements.
 */
package be.brarivex.xades;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMCommitmentTypeQualifier extends DOMAnyType {

	public DOMCommitmentTypeQualifier(NodeList content) {
		super(content);
	}

	public DOMCommitmentTypeQualifier(List<Node> content) {
		super(content);
	}
	
	public static DOMCommitmentTypeQualifier unmarshall(Element elem,DOMCryptoContext context) throws MarshalException {
			String xadesNS = XAdESContext.getXadesNS(context);
			DOMUtils.checkName(elem, null, xadesNS);
			NodeList nl = elem.getChildNodes();
			return new DOMCommitmentTypeQualifier(nl);
	}

}

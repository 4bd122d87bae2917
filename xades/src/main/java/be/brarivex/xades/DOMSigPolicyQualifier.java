/*
 * Builds a SigPolicyQualifier object from its element: exactly one child node named SPURI or
 * SPUserNotice selects DOMSPURI or DOMSPUserNotice, and anything else is kept as raw child nodes
 * via DOMAnyType.
 */
package be.brarivex.xades;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMSigPolicyQualifier extends DOMAnyType {

	public static final String TAG_SPURI = "SPURI";
	public static final String TAG_SPUSERNOTICE = "SPUserNotice";

	public DOMSigPolicyQualifier(NodeList content) {
		super(content);
	}


	public DOMSigPolicyQualifier(List<Node> content) {
		super(content);

	}


	static public DOMSigPolicyQualifier unmarshal(Element elem, DOMCryptoContext context) throws MarshalException {

		String xadesNS = XAdESContext.getXadesNS(context);

		DOMUtils.checkName(elem, null, xadesNS);

		try {
			NodeList nl = elem.getChildNodes();

			// The count includes text nodes, so whitespace around the child makes it exceed one
			// and leads to the generic case.
			if (nl.getLength() == 1 && TAG_SPURI.equals(nl.item(0).getLocalName()))
				return new DOMSPURI(elem, context);
			if (nl.getLength() == 1 && TAG_SPUSERNOTICE.equals(nl.item(0).getLocalName()))
				return new DOMSPUserNotice(elem, context);

			return new DOMSigPolicyQualifier(nl);

		} catch (NullPointerException e) {
			throw new MarshalException(e);
		}

	}
}

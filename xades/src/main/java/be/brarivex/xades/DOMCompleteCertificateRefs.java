/*
 * Holds a CompleteCertificateRefs: a required certificate-reference list plus an optional Id. It
 * is built either from Java values or by parsing a DOM element. marshal writes it back with the
 * list under a CertRefs child and the Id as an attribute of the new element.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES CompleteCertificateRefs element: a CertRefs list of certificate
 * references and an optional Id attribute.
 */
public class DOMCompleteCertificateRefs extends DOMStructure {
	public static final String TAG_CERTREFS = "CertRefs";
	public static final String TAG_ID = "Id";

	DOMCertIDList certRefs;
	String id;

	public DOMCompleteCertificateRefs(DOMCertIDList certRefs, String id) {
		if(certRefs==null){
			throw new NullPointerException("CertRefs is null");
		}
		// Null means no Id; an empty string is refused, so an Id, when present, always has at
		// least one character.
		if (id != null && id.length() < 1) {
			throw new IllegalArgumentException("id is empty.");
		}
		this.certRefs = certRefs;
		this.id = id;
	}
	
	public DOMCompleteCertificateRefs(Element elem, DOMCryptoContext context)
			throws MarshalException {
		try {
			String xadesNS = XAdESContext.getXadesNS(context);
			DOMUtils.checkName(elem, null, xadesNS);
			// The first child element is taken as the CertRefs list with no name check here;
			// parsing it is left to DOMCertIDList, and later children are not examined.
			Element certRefsElem = DOMUtils.getFirstChildElement(elem);
			this.certRefs = new DOMCertIDList(certRefsElem, context);
			id = DOMUtils.getAttributeValue(elem, TAG_ID);
		} catch (NullPointerException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element completeCertificateRefsElem = DOMUtils.createElement(doc,
				localName, xadesNS, xadesPrefix);
		certRefs.marshal(completeCertificateRefsElem, TAG_CERTREFS, context);
		// The Id goes through setAttributeID rather than a plain attribute set, and it is null
		// when none was given.
		DOMUtils.setAttributeID(completeCertificateRefsElem,
				TAG_ID, id);
		parent.appendChild(completeCertificateRefsElem);
	}

	public DOMCertIDList getCertRefs() {
		return certRefs;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		try {
			String dump = "";
			if (getId() != null)
				dump += "attribute " + TAG_ID + "=" + getId() + "\n";
			dump += "[" + TAG_CERTREFS + ":\n" +getCertRefs()+ "] end "+TAG_CERTREFS+"\n";
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}

}

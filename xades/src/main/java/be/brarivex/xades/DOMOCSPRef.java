/*
 * Holds a reference to one OCSP response and converts it to and from a XAdES OCSPRef element. The
 * responder is kept as either a name or key bytes, never both. That choice selects the ByName or
 * ByKey element on output, and on input it is set from whichever of the two is present. Reading
 * requires OCSPIdentifier containing ResponderID and then ProducedAt, followed by at most one
 * DigestAlgAndValue, and marshal writes the same order. The getters return the stored objects,
 * including the key array, without copying.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDBase64Binary;
import be.brarivex.xml.XSDDateTime;

import java.util.GregorianCalendar;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES OCSPRef: an OCSPIdentifier (ResponderID, by name or by key, and ProducedAt) and an
 * optional DigestAlgAndValue of the response.
 */
public class DOMOCSPRef extends DOMStructure {
	public static final String TAG_OCSPIDENTIFIER = "OCSPIdentifier";
	public static final String TAG_RESPONDERID = "ResponderID";
	public static final String TAG_BYNAME = "ByName";
	public static final String TAG_BYKEY = "ByKey";
	public static final String TAG_PRODUCEDAT = "ProducedAt";
	public static final String TAG_DIGESTALGANDVALUE = "DigestAlgAndValue";

	/**
	 * Exactly one of this field and responderByKey is non-null: the constructor checks this, and
	 * the parser sets only one of them.
	 */
	String responderByName;
	byte[] responderByKey;
	/**
	 * Required; toString prints it without a null check.
	 */
	GregorianCalendar producedAt;
	DOMDigestAlgAndValue digestAlgAndValue;

	/**
	 * Exactly one of responderByName and responderByKey is given. digestAlgAndValue may be null.
	 */
	public DOMOCSPRef(String responderByName, byte[] responderByKey, GregorianCalendar producedAt,
			DOMDigestAlgAndValue digestAlgAndValue) {
		// The condition is true when both are null or both are set. Example: ("CN=R", null)
		// passes, while (null, null) and ("CN=R", key) both throw.
		if ((responderByName == null) == (responderByKey == null)) {
			throw new IllegalArgumentException("ResponderID is either ByName or ByKey.");
		}
		if (producedAt == null) {
			throw new NullPointerException("ProducedAt may not be null.");
		}
		this.responderByName = responderByName;
		this.responderByKey = responderByKey;
		this.producedAt = producedAt;
		this.digestAlgAndValue = digestAlgAndValue;
	}

	public DOMOCSPRef(Element elem, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		DOMUtils.checkName(elem, null, xadesNS);
		try {
			Element identifierElem = DOMUtils.getFirstChildElement(elem);
			DOMUtils.checkName(identifierElem, TAG_OCSPIDENTIFIER, xadesNS);
			Element responderElem = DOMUtils.getFirstChildElement(identifierElem);
			DOMUtils.checkName(responderElem, TAG_RESPONDERID, xadesNS);
			Element byElem = DOMUtils.getFirstChildElement(responderElem);
			// Any XAdES name is accepted here; the choice between ByName and ByKey is made next.
			DOMUtils.checkName(byElem, null, xadesNS);
			if (byElem.getLocalName().equals(TAG_BYNAME)) {
				responderByName = byElem.getTextContent();
			} else {
				// Anything other than ByName must be ByKey.
				DOMUtils.checkName(byElem, TAG_BYKEY, xadesNS);
				responderByKey = XSDBase64Binary.decode(byElem.getTextContent());
			}
			// ProducedAt is the sibling of ResponderID inside OCSPIdentifier, not of the By
			// element.
			Element producedAtElem = DOMUtils.getNextSiblingElement(responderElem);
			DOMUtils.checkName(producedAtElem, TAG_PRODUCEDAT, xadesNS);
			producedAt = XSDDateTime.parseDateTime(producedAtElem.getTextContent().trim()).toGregorianCalendar();
			// The optional digest follows OCSPIdentifier, and nothing may follow the digest.
			Element child = DOMUtils.getNextSiblingElement(identifierElem);
			if (child != null) {
				DOMUtils.checkName(child, TAG_DIGESTALGANDVALUE, xadesNS);
				digestAlgAndValue = new DOMDigestAlgAndValue(child, context);
				if (DOMUtils.getNextSiblingElement(child) != null) {
					throw new MarshalException("Invalid OCSPRef element.");
				}
			}
		} catch (IllegalArgumentException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element ocspRefElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		Element identifierElem = DOMUtils.createElement(doc, TAG_OCSPIDENTIFIER, xadesNS, xadesPrefix);
		Element responderElem = DOMUtils.createElement(doc, TAG_RESPONDERID, xadesNS, xadesPrefix);
		// responderByName decides both the element name and its text; the key is written in base
		// 64.
		Element byElem = DOMUtils.createElement(doc, responderByName != null ? TAG_BYNAME : TAG_BYKEY, xadesNS, xadesPrefix);
		byElem.appendChild(doc.createTextNode(responderByName != null ? responderByName : XSDBase64Binary.encode(responderByKey)));
		responderElem.appendChild(byElem);
		identifierElem.appendChild(responderElem);
		Element producedAtElem = DOMUtils.createElement(doc, TAG_PRODUCEDAT, xadesNS, xadesPrefix);
		producedAtElem.appendChild(doc.createTextNode(XSDDateTime.printDateTime(producedAt)));
		identifierElem.appendChild(producedAtElem);
		ocspRefElem.appendChild(identifierElem);
		// Written after OCSPIdentifier, matching the order in which the parser reads it.
		if (digestAlgAndValue != null) {
			digestAlgAndValue.marshal(ocspRefElem, TAG_DIGESTALGANDVALUE, context);
		}
		parent.appendChild(ocspRefElem);
	}

	public String getResponderByName() {
		return responderByName;
	}

	public byte[] getResponderByKey() {
		return responderByKey;
	}

	public GregorianCalendar getProducedAt() {
		return producedAt;
	}

	public DOMDigestAlgAndValue getDigestAlgAndValue() {
		return digestAlgAndValue;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = getResponderByName() != null ? TAG_BYNAME + ": " + getResponderByName() + "\n"
					: TAG_BYKEY + " (base 64): " + XSDBase64Binary.encode(getResponderByKey()) + "\n";
			dump += TAG_PRODUCEDAT + ": " + XSDDateTime.printDateTime(getProducedAt()) + "\n";
			if (getDigestAlgAndValue() != null) {
				dump += "[" + TAG_DIGESTALGANDVALUE + ":\n" + getDigestAlgAndValue() + "]\n";
			}
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

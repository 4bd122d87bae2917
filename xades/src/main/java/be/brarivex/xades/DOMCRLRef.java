/*
 * Holds a reference to one CRL and converts it to and from a CRLRef element in the XAdES namespace
 * taken from the crypto context. One constructor takes values and checks them. The other reads an
 * existing element and requires DigestAlgAndValue first, then at most one CRLIdentifier holding
 * Issuer, IssueTime and an optional Number in that order. marshal writes the same order under a
 * caller-chosen local name, so an object read from XML can be written back, and the getters return
 * the stored objects themselves.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDDateTime;

import java.math.BigInteger;
import java.util.GregorianCalendar;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES CRLRef: DigestAlgAndValue of the CRL and an optional CRLIdentifier (Issuer,
 * IssueTime and an optional Number).
 */
public class DOMCRLRef extends DOMStructure {
	public static final String TAG_DIGESTALGANDVALUE = "DigestAlgAndValue";
	public static final String TAG_CRLIDENTIFIER = "CRLIdentifier";
	public static final String TAG_ISSUER = "Issuer";
	public static final String TAG_ISSUETIME = "IssueTime";
	public static final String TAG_NUMBER = "Number";

	/**
	 * Required; the constructor rejects null, so marshal and toString use it without a check.
	 */
	DOMDigestAlgAndValue digestAlgAndValue;
	String issuer;
	/**
	 * Only used together with issuer; the constructor demands it whenever issuer is set.
	 */
	GregorianCalendar issueTime;
	BigInteger number;

	/**
	 * A null issuer leaves CRLIdentifier out; issueTime is then ignored. number may be null.
	 */
	public DOMCRLRef(DOMDigestAlgAndValue digestAlgAndValue, String issuer, GregorianCalendar issueTime, BigInteger number) {
		if (digestAlgAndValue == null) {
			throw new NullPointerException("DigestAlgAndValue may not be null.");
		}
		// Checked only when an issuer is given, since IssueTime is mandatory inside CRLIdentifier
		// but the whole identifier is optional.
		if (issuer != null && issueTime == null) {
			throw new NullPointerException("IssueTime may not be null.");
		}
		this.digestAlgAndValue = digestAlgAndValue;
		this.issuer = issuer;
		this.issueTime = issueTime;
		this.number = number;
	}

	public DOMCRLRef(Element elem, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		// Passing null as the expected local name lets the caller choose the wrapper name, which
		// matches the free localName in marshal.
		DOMUtils.checkName(elem, null, xadesNS);
		try {
			Element child = DOMUtils.getFirstChildElement(elem);
			DOMUtils.checkName(child, TAG_DIGESTALGANDVALUE, xadesNS);
			digestAlgAndValue = new DOMDigestAlgAndValue(child, context);
			child = DOMUtils.getNextSiblingElement(child);
			if (child != null) {
				DOMUtils.checkName(child, TAG_CRLIDENTIFIER, xadesNS);
				Element issuerElem = DOMUtils.getFirstChildElement(child);
				DOMUtils.checkName(issuerElem, TAG_ISSUER, xadesNS);
				// Issuer text is kept untrimmed, while IssueTime and Number are trimmed before
				// parsing.
				issuer = issuerElem.getTextContent();
				Element issueTimeElem = DOMUtils.getNextSiblingElement(issuerElem);
				DOMUtils.checkName(issueTimeElem, TAG_ISSUETIME, xadesNS);
				issueTime = XSDDateTime.parseDateTime(issueTimeElem.getTextContent().trim()).toGregorianCalendar();
				Element numberElem = DOMUtils.getNextSiblingElement(issueTimeElem);
				if (numberElem != null) {
					DOMUtils.checkName(numberElem, TAG_NUMBER, xadesNS);
					// Example: the text " 17 " becomes BigInteger 17, while "x" throws
					// NumberFormatException, which is caught below.
					number = new BigInteger(numberElem.getTextContent().trim());
				}
				// Rejects any element that follows CRLIdentifier.
				if (DOMUtils.getNextSiblingElement(child) != null) {
					throw new MarshalException("Invalid CRLRef element.");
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

		Element crlRefElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		digestAlgAndValue.marshal(crlRefElem, TAG_DIGESTALGANDVALUE, context);
		// Number is written only inside CRLIdentifier, so a number set with a null issuer is not
		// written, although toString still shows it.
		if (issuer != null) {
			Element identifierElem = DOMUtils.createElement(doc, TAG_CRLIDENTIFIER, xadesNS, xadesPrefix);
			Element issuerElem = DOMUtils.createElement(doc, TAG_ISSUER, xadesNS, xadesPrefix);
			issuerElem.appendChild(doc.createTextNode(issuer));
			identifierElem.appendChild(issuerElem);
			Element issueTimeElem = DOMUtils.createElement(doc, TAG_ISSUETIME, xadesNS, xadesPrefix);
			issueTimeElem.appendChild(doc.createTextNode(XSDDateTime.printDateTime(issueTime)));
			identifierElem.appendChild(issueTimeElem);
			if (number != null) {
				Element numberElem = DOMUtils.createElement(doc, TAG_NUMBER, xadesNS, xadesPrefix);
				numberElem.appendChild(doc.createTextNode(number.toString()));
				identifierElem.appendChild(numberElem);
			}
			crlRefElem.appendChild(identifierElem);
		}
		parent.appendChild(crlRefElem);
	}

	public DOMDigestAlgAndValue getDigestAlgAndValue() {
		return digestAlgAndValue;
	}

	public String getIssuer() {
		return issuer;
	}

	public GregorianCalendar getIssueTime() {
		return issueTime;
	}

	public BigInteger getNumber() {
		return number;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = "[" + TAG_DIGESTALGANDVALUE + ":\n" + getDigestAlgAndValue() + "]\n";
			if (getIssuer() != null) {
				dump += TAG_ISSUER + ": " + getIssuer() + "\n" + TAG_ISSUETIME + ": " + XSDDateTime.printDateTime(getIssueTime()) + "\n";
			}
			// Printed whether or not there is an issuer, unlike in marshal.
			if (getNumber() != null) {
				dump += TAG_NUMBER + ": " + getNumber() + "\n";
			}
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

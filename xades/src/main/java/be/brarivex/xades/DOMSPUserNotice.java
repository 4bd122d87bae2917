/*
 * Represents the SPUserNotice signature-policy qualifier: an optional notice reference (an
 * organization and a list of integer notice numbers) and an optional explicit text. The element
 * constructor reads NoticeRef and then ExplicitText in that order and rejects anything left over.
 * marshal writes the same two parts back inside a new qualifier element. A null organization
 * stands for no NoticeRef, and a null explicitText for no ExplicitText.
 */
package be.brarivex.xades;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SigPolicyQualifier holding SPUserNotice: an optional NoticeRef (Organization and
 * NoticeNumbers) and an optional ExplicitText.
 */
public class DOMSPUserNotice extends DOMSigPolicyQualifier {
	public static final String TAG_NOTICEREF = "NoticeRef";
	public static final String TAG_ORGANIZATION = "Organization";
	public static final String TAG_NOTICENUMBERS = "NoticeNumbers";
	public static final String TAG_INT = "int";
	public static final String TAG_EXPLICITTEXT = "ExplicitText";

	/**
	 * Non-null only when a NoticeRef exists; marshal writes the notice numbers only inside that
	 * NoticeRef.
	 */
	String organization;
	/**
	 * Empty by default. Numbers are kept as BigInteger, so values of any size round-trip
	 * unchanged.
	 */
	List<BigInteger> noticeNumbers = new ArrayList<BigInteger>();
	String explicitText;

	/**
	 * A null organization leaves NoticeRef out; a null explicitText leaves ExplicitText out.
	 */
	public DOMSPUserNotice(String organization, List<BigInteger> noticeNumbers, String explicitText) {
		// The superclass gets an empty node list, because a value built here has no parsed
		// content.
		super(new ArrayList<Node>());
		this.organization = organization;
		if (noticeNumbers != null) {
			// Stored by reference. With a null organization these numbers are kept but never
			// written, since NoticeRef is left out.
			this.noticeNumbers = noticeNumbers;
		}
		this.explicitText = explicitText;
	}

	/**
	 * elem is the SigPolicyQualifier element whose only child is SPUserNotice.
	 */
	public DOMSPUserNotice(Element elem, DOMCryptoContext context) throws MarshalException {
		// Parses a qualifier whose first child element must be SPUserNotice in the XAdES
		// namespace.
		super(elem.getChildNodes());
		String xadesNS = XAdESContext.getXadesNS(context);
		Element noticeElem = DOMUtils.getFirstChildElement(elem);
		DOMUtils.checkName(noticeElem, TAG_SPUSERNOTICE, xadesNS);
		try {
			Element child = DOMUtils.getFirstChildElement(noticeElem);
			// NoticeRef is optional, but when present it must contain Organization followed by
			// NoticeNumbers. A missing one of these makes checkName throw.
			if (child != null && child.getLocalName().equals(TAG_NOTICEREF)) {
				// The local name has just been matched, so this call only checks the namespace.
				DOMUtils.checkName(child, null, xadesNS);
				Element organizationElem = DOMUtils.getFirstChildElement(child);
				DOMUtils.checkName(organizationElem, TAG_ORGANIZATION, xadesNS);
				// Organization text is kept as it is, including any white space, unlike the
				// trimmed numbers below.
				organization = organizationElem.getTextContent();
				Element numbersElem = DOMUtils.getNextSiblingElement(organizationElem);
				DOMUtils.checkName(numbersElem, TAG_NOTICENUMBERS, xadesNS);
				// NoticeNumbers may be empty here, because the loop just runs zero times. Each
				// child must be an int element in the XAdES namespace.
				for (Element intElem = DOMUtils.getFirstChildElement(numbersElem); intElem != null; intElem = DOMUtils.getNextSiblingElement(intElem)) {
					DOMUtils.checkName(intElem, TAG_INT, xadesNS);
					// The text is trimmed before parsing, so " 42 " gives 42. A non-numeric value
					// such as "4x" throws NumberFormatException, which the catch turns into a
					// MarshalException.
					noticeNumbers.add(new BigInteger(intElem.getTextContent().trim()));
				}
				child = DOMUtils.getNextSiblingElement(child);
			}
			// ExplicitText can only follow NoticeRef. When it appears first it is still accepted,
			// because child has not moved on.
			if (child != null && child.getLocalName().equals(TAG_EXPLICITTEXT)) {
				DOMUtils.checkName(child, null, xadesNS);
				explicitText = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}
			// Any other element, or a second NoticeRef or ExplicitText, makes the notice invalid.
			if (child != null) {
				throw new MarshalException("Invalid SPUserNotice element.");
			}
		} catch (NumberFormatException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element qualifierElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		// SPUserNotice is always written, even when both parts are null, which gives an empty
		// notice.
		Element noticeElem = DOMUtils.createElement(doc, TAG_SPUSERNOTICE, xadesNS, xadesPrefix);
		if (organization != null) {
			Element noticeRefElem = DOMUtils.createElement(doc, TAG_NOTICEREF, xadesNS, xadesPrefix);
			Element organizationElem = DOMUtils.createElement(doc, TAG_ORGANIZATION, xadesNS, xadesPrefix);
			organizationElem.appendChild(doc.createTextNode(organization));
			noticeRefElem.appendChild(organizationElem);
			// NoticeNumbers is always written inside NoticeRef, even when the list is empty,
			// because the parser requires the element to be present.
			Element numbersElem = DOMUtils.createElement(doc, TAG_NOTICENUMBERS, xadesNS, xadesPrefix);
			for (BigInteger number : noticeNumbers) {
				Element intElem = DOMUtils.createElement(doc, TAG_INT, xadesNS, xadesPrefix);
				intElem.appendChild(doc.createTextNode(number.toString()));
				numbersElem.appendChild(intElem);
			}
			noticeRefElem.appendChild(numbersElem);
			noticeElem.appendChild(noticeRefElem);
		}
		if (explicitText != null) {
			Element textElem = DOMUtils.createElement(doc, TAG_EXPLICITTEXT, xadesNS, xadesPrefix);
			textElem.appendChild(doc.createTextNode(explicitText));
			noticeElem.appendChild(textElem);
		}
		qualifierElem.appendChild(noticeElem);
		parent.appendChild(qualifierElem);
	}

	public String getOrganization() {
		return organization;
	}

	public List<BigInteger> getNoticeNumbers() {
		return noticeNumbers;
	}

	public String getExplicitText() {
		return explicitText;
	}

	@Override
	public String toString() {
		String dump = "";
		if (organization != null) {
			// The numbers are printed with List.toString, for example [1, 2].
			dump += TAG_ORGANIZATION + ": " + organization + "\n" + TAG_NOTICENUMBERS + ": " + noticeNumbers + "\n";
		}
		if (explicitText != null) {
			dump += TAG_EXPLICITTEXT + ": " + explicitText + "\n";
		}
		return dump;
	}
}

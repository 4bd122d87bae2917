/*
 * Models a XAdES RevocationValues element as three lists of encapsulated CRL, OCSP and other
 * values plus an optional Id, and converts between those lists and DOM. The element constructor
 * walks the children in the fixed order CRLValues, OCSPValues, OtherValues, and fills each list
 * from one container. marshal writes them back in that order, one container for each non-empty
 * list. An empty list and an absent container are therefore the same state, so a parse followed by
 * marshal yields the same containers. The getters return the live lists, so changes made through
 * them show up in the next marshal.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES RevocationValuesType: optional CRLValues, OCSPValues and OtherValues containers, in
 * that order, plus an optional Id. An empty list stands for an absent container.
 */
public class DOMRevocationValues extends DOMStructure {
	/**
	 * Local names of the containers and their items, shared by parsing, marshalling and toString.
	 */
	public static final String TAG_CRLVALUES = "CRLValues";
	public static final String TAG_ENCAPSULATEDCRLVALUE = "EncapsulatedCRLValue";
	public static final String TAG_OCSPVALUES = "OCSPValues";
	public static final String TAG_ENCAPSULATEDOCSPVALUE = "EncapsulatedOCSPValue";
	public static final String TAG_OTHERVALUES = "OtherValues";
	public static final String TAG_OTHERVALUE = "OtherValue";
	public static final String TAG_ID = "Id";

	/**
	 * Non-null by default, so marshal and toString can size and loop over each list without null
	 * checks.
	 */
	List<DOMEncapsulatedPKIData> crlValues = new ArrayList<DOMEncapsulatedPKIData>();
	List<DOMEncapsulatedPKIData> ocspValues = new ArrayList<DOMEncapsulatedPKIData>();
	List<DOMAnyType> otherValues = new ArrayList<DOMAnyType>();
	String id;

	/**
	 * Null lists keep the empty defaults. id may be null but not empty.
	 */
	public DOMRevocationValues(List<DOMEncapsulatedPKIData> crlValues, List<DOMEncapsulatedPKIData> ocspValues,
			List<DOMAnyType> otherValues, String id) {
		// A given list is stored by reference, not copied, so the caller's later changes to it
		// reach marshal.
		if (crlValues != null)
			this.crlValues = crlValues;
		if (ocspValues != null)
			this.ocspValues = ocspValues;
		if (otherValues != null)
			this.otherValues = otherValues;
		// An empty Id is refused up front, because setAttributeID would otherwise write an empty
		// ID attribute; null just means no attribute.
		if (id != null && id.length() < 1) {
			throw new IllegalArgumentException("id is empty");
		}
		this.id = id;
	}

	/**
	 * Parses a RevocationValues element of any local name in the XAdES namespace of the context.
	 */
	public DOMRevocationValues(Element elem, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		// A null local name makes checkName test only the element's presence and namespace, so the
		// caller decides the element's name.
		DOMUtils.checkName(elem, null, xadesNS);
		Element child = DOMUtils.getFirstChildElement(elem);
		// Each optional container is consumed only when it is the current child, so order matters.
		// For example, with OCSPValues followed by CRLValues, the first test fails, OCSPValues is
		// read, CRLValues is then left over and the element is rejected below.
		if (child != null && child.getLocalName().equals(TAG_CRLVALUES)) {
			for (Element value = DOMUtils.getFirstChildElement(child); value != null; value = DOMUtils.getNextSiblingElement(value)) {
				// Each item must carry the item name and the XAdES namespace; text and comment
				// nodes between items are skipped by the child helpers.
				DOMUtils.checkName(value, TAG_ENCAPSULATEDCRLVALUE, xadesNS);
				crlValues.add(new DOMEncapsulatedPKIData(value, context));
			}
			// A container that is present must hold at least one item; an empty CRLValues raises a
			// MarshalException rather than producing an empty list.
			if (crlValues.size() < 1)
				throw new MarshalException(TAG_CRLVALUES + " doesn't contain any element.");
			child = DOMUtils.getNextSiblingElement(child);
		}
		if (child != null && child.getLocalName().equals(TAG_OCSPVALUES)) {
			for (Element value = DOMUtils.getFirstChildElement(child); value != null; value = DOMUtils.getNextSiblingElement(value)) {
				DOMUtils.checkName(value, TAG_ENCAPSULATEDOCSPVALUE, xadesNS);
				ocspValues.add(new DOMEncapsulatedPKIData(value, context));
			}
			if (ocspValues.size() < 1)
				throw new MarshalException(TAG_OCSPVALUES + " doesn't contain any element.");
			child = DOMUtils.getNextSiblingElement(child);
		}
		if (child != null && child.getLocalName().equals(TAG_OTHERVALUES)) {
			for (Element value = DOMUtils.getFirstChildElement(child); value != null; value = DOMUtils.getNextSiblingElement(value)) {
				DOMUtils.checkName(value, TAG_OTHERVALUE, xadesNS);
				otherValues.add(new DOMAnyType(value, context));
			}
			if (otherValues.size() < 1)
				throw new MarshalException(TAG_OTHERVALUES + " doesn't contain any element.");
			child = DOMUtils.getNextSiblingElement(child);
		}
		// Anything left after the three optional containers is unknown or out of order.
		if (child != null) {
			throw new MarshalException("Invalid RevocationValues element.");
		}
		// A missing Id attribute yields null, matching the constructor's meaning of no Id.
		id = DOMUtils.getAttributeValue(elem, TAG_ID);
	}

	/**
	 * Builds the element under parent with the given local name, using the namespace and prefix
	 * taken from the context.
	 */
	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element revocationValuesElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		// Empty lists are skipped, which keeps the output valid because the parser refuses empty
		// containers.
		if (crlValues.size() > 0) {
			Element containerElem = DOMUtils.createElement(doc, TAG_CRLVALUES, xadesNS, xadesPrefix);
			for (DOMEncapsulatedPKIData value : crlValues)
				value.marshal(containerElem, TAG_ENCAPSULATEDCRLVALUE, context);
			revocationValuesElem.appendChild(containerElem);
		}
		if (ocspValues.size() > 0) {
			Element containerElem = DOMUtils.createElement(doc, TAG_OCSPVALUES, xadesNS, xadesPrefix);
			for (DOMEncapsulatedPKIData value : ocspValues)
				value.marshal(containerElem, TAG_ENCAPSULATEDOCSPVALUE, context);
			revocationValuesElem.appendChild(containerElem);
		}
		if (otherValues.size() > 0) {
			Element containerElem = DOMUtils.createElement(doc, TAG_OTHERVALUES, xadesNS, xadesPrefix);
			for (DOMAnyType value : otherValues)
				value.marshal(containerElem, TAG_OTHERVALUE, context);
			revocationValuesElem.appendChild(containerElem);
		}
		// Writes nothing when id is null. Otherwise the attribute is marked as an ID so that
		// same-document references can find this element.
		DOMUtils.setAttributeID(revocationValuesElem, TAG_ID, id);
		parent.appendChild(revocationValuesElem);
	}

	/**
	 * The live list, not a copy.
	 */
	public List<DOMEncapsulatedPKIData> getCRLValues() {
		return crlValues;
	}

	public List<DOMEncapsulatedPKIData> getOCSPValues() {
		return ocspValues;
	}

	public List<DOMAnyType> getOtherValues() {
		return otherValues;
	}

	public String getId() {
		return id;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = "";
			// The Id line comes first, then one bracketed block per value in list order.
			if (getId() != null)
				dump += "attribute " + TAG_ID + "=" + getId() + "\n";
			for (DOMEncapsulatedPKIData value : getCRLValues())
				dump += "[" + TAG_ENCAPSULATEDCRLVALUE + ":\n" + value + "]\n";
			for (DOMEncapsulatedPKIData value : getOCSPValues())
				dump += "[" + TAG_ENCAPSULATEDOCSPVALUE + ":\n" + value + "]\n";
			for (DOMAnyType value : getOtherValues())
				dump += "[" + TAG_OTHERVALUE + ":\n" + value + "]\n";
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

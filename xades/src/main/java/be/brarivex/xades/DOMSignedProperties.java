/*
 * Models a SignedProperties element with a required SignedSignatureProperties child, an optional
 * SignedDataObjectProperties child and an optional Id. One constructor builds it from objects. The
 * other parses an existing DOM element and hands each child element to that child type's own
 * element constructor. marshal works the other way: it asks each child to marshal itself into a
 * new element and then puts that element into the parent. Both paths get the namespace and prefix
 * from the DOMCryptoContext through XAdESContext, so reading and writing need contexts set up the
 * same way.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMSignedProperties extends DOMStructure {
    public final static String TAG_SIGNEDSIGNATUREPROPERTIES = "SignedSignatureProperties";
    public final static String TAG_SIGNEDDATAOBJECTPROPERTIES =
	    "SignedDataObjectProperties";
    public final static String TAG_ID = "Id";

    DOMSignedSignatureProperties signedSignatureProperties;
    DOMSignedDataObjectProperties signedDataObjectProperties;
    /**
     * Null when no Id was given; otherwise trimmed and non-empty, whether set by the first
     * constructor or by setId.
     */
    String id;

    public DOMSignedProperties(
	    DOMSignedSignatureProperties signedSignatureProperties,
	    DOMSignedDataObjectProperties signedDataObjectProperties, String id)
	    throws IllegalArgumentException, NullPointerException {
	// Only the signature properties are required; signedDataObjectProperties may be null, and
	// marshal then writes no second child.
	if (signedSignatureProperties == null) {
	    throw new NullPointerException("SignedSignatureProperties is null.");
	}
	// The Id is trimmed before the emptiness check, so " sp1 " is stored as "sp1", while "   " is
	// rejected just like "".
	if (id != null) {
	    id = id.trim();
	    if (id.isEmpty()) {
		throw new IllegalArgumentException("Id may be null but not empty.");
	    }
	}
	this.signedSignatureProperties = signedSignatureProperties;
	this.signedDataObjectProperties = signedDataObjectProperties;
	this.id = id;
    }

    public DOMSignedProperties(Element elem, DOMCryptoContext context)
	    throws MarshalException {
	String xadesNS = XAdESContext.getXadesNS(context);
	DOMUtils.checkName(elem, null, xadesNS);
	// The first child element must be SignedSignatureProperties; the next sibling, if present,
	// must be SignedDataObjectProperties, and no element after that is read.
	Element signedSignaturePropertiesElem = DOMUtils.getFirstChildElement(elem);
	DOMUtils
		.checkName(signedSignaturePropertiesElem, TAG_SIGNEDSIGNATUREPROPERTIES, xadesNS);
	signedSignatureProperties = new DOMSignedSignatureProperties(
		signedSignaturePropertiesElem, context);
	Element signedDataObjectPropertiesElem = DOMUtils
		.getNextSiblingElement(signedSignaturePropertiesElem);
	if (signedDataObjectPropertiesElem != null) {
	    DOMUtils
		    .checkName(signedDataObjectPropertiesElem, TAG_SIGNEDDATAOBJECTPROPERTIES, xadesNS);
	    signedDataObjectProperties = new DOMSignedDataObjectProperties(
		    signedDataObjectPropertiesElem, context);
	}
	try {
	    // An absent Id stays null, as in the first constructor. A present one goes through setId,
	    // which rejects blank values; the rejection is rethrown as MarshalException.
	    if (elem.hasAttributeNS(null, "Id"))
		setId(DOMUtils.getAttributeValue(elem, "Id"));
	} catch (IllegalArgumentException iae) {
	    throw new MarshalException(iae);
	}
    }

    @Override
    public void marshal(Node parent, String localName, DOMCryptoContext context)
	    throws MarshalException {
	Document doc = DOMUtils.getOwnerDocument(parent);

	String xadesNS = XAdESContext.getXadesNS(context);
	String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

	Element signedPropertiesElem = DOMUtils.createElement(doc, localName,
		xadesNS, xadesPrefix);

	// Mandatory 1st child
	signedSignatureProperties.marshal(signedPropertiesElem,
		TAG_SIGNEDSIGNATUREPROPERTIES, context);

	// Optional 2nd child
	if (signedDataObjectProperties != null) {
	    signedDataObjectProperties.marshal(signedPropertiesElem,
		    TAG_SIGNEDDATAOBJECTPROPERTIES, context);
	}

	DOMUtils.setAttributeID(signedPropertiesElem, "Id", id);

	// Insert as first element in parent
	Node firstChildOfParent = parent.getFirstChild();
	// Inserting before the parent's current first child makes this element the parent's first
	// child; when the parent has no children, firstChildOfParent is null and insertBefore appends,
	// with the same result.
	parent.insertBefore(signedPropertiesElem, firstChildOfParent);
    }

    public String getId() {
	return id;
    }

    public void setId(String id) throws IllegalArgumentException {
	// Unlike the first constructor, setId refuses null as well, so an Id set through it cannot be
	// cleared back to null.
	if (id == null) {
	    throw new IllegalArgumentException("Id may not be null or empty");
	}
	id = id.trim();
	if (id.isEmpty()) {
	    throw new IllegalArgumentException("Id may not be null or empty");
	}
	this.id = id;
    }

    // Getters

    public DOMSignedDataObjectProperties getSignedDataObjectProperties() {
	return signedDataObjectProperties;
    }

    public DOMSignedSignatureProperties getSignedSignatureProperties() {
	return signedSignatureProperties;
    }

    @Override
    public String toString() {
	// Any exception while building the dump is printed and the string "ERROR" is returned, so
	// toString does not pass exceptions on to its caller.
	try {
	    String dump = "";
	    if (this.getId() != null) {
		dump += "attribute Id=" + this.getId() + "\n";
	    }
	    if (this.getSignedSignatureProperties() != null) {
		dump += "["
			+ TAG_SIGNEDSIGNATUREPROPERTIES
			+ ":\n"
			+ this.getSignedSignatureProperties()
				.toString() + "] end " + TAG_SIGNEDSIGNATUREPROPERTIES + "\n";
	    }
	    if (this.getSignedDataObjectProperties() != null) {
		dump += "["
			+ TAG_SIGNEDDATAOBJECTPROPERTIES
			+ ":\n"
			+ this.getSignedDataObjectProperties()
				.toString() + "] end " + TAG_SIGNEDDATAOBJECTPROPERTIES + "\n";
	    }
	    return dump;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return "ERROR";
    }
}

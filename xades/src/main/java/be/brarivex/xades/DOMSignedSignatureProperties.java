/*
 * Models SignedSignatureProperties, whose five optional children are SigningTime,
 * SigningCertificate, SignaturePolicyIdentifier, SignatureProductionPlace and SignerRole, in that
 * fixed order. The element constructor walks the children once and consumes each one only if it is
 * the next expected name; it throws if anything is left. marshal writes the children back in the
 * same order, skips null fields, and then appends the element to the parent. Values can be given
 * all at once to the first constructor or later through the setters, because marshal reads the
 * fields only when it is called.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDDateTime;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMSignedSignatureProperties extends DOMStructure {
    public static final String TAG_SIGNINGTIME = "SigningTime";
    public static final String TAG_SIGNINGCERTIFICATE = "SigningCertificate";
    public static final String TAG_SIGNATUREPOLICYIDENTIFIER =
	"SignaturePolicyIdentifier";
    public static final String TAG_SIGNATUREPRODUCTIONPLACE =
	"SignatureProductionPlace";
    public static final String TAG_SIGNERROLE = "SignerRole";
    public static final String TAG_ID = "Id";

    // Members
    GregorianCalendar signingTime;
    DOMCertIDList signingCertificate;
    DOMSignaturePolicyIdentifier signaturePolicyIdentifier;
    DOMSignatureProductionPlace signatureProductionPlace;
    DOMSignerRole signerRole;
    /**
     * Null means no Id attribute; the first constructor and setId reject only the empty string,
     * while the element constructor takes the attribute value as read.
     */
    String id;

    public DOMSignedSignatureProperties(GregorianCalendar signingTime,
	    DOMCertIDList signingCertificate,
	    DOMSignaturePolicyIdentifier signaturePolicyIdentifier,
	    DOMSignatureProductionPlace signatureProductionPlace,
	    DOMSignerRole signerRole, String id) {

	this.signingTime = signingTime;
	this.signingCertificate = signingCertificate;
	this.signaturePolicyIdentifier = signaturePolicyIdentifier;
	this.signatureProductionPlace = signatureProductionPlace;
	this.signerRole = signerRole;
	// Only the empty string is rejected and the value is not trimmed, so "  " passes here, whereas
	// DOMSignedProperties would reject it.
	if (id != null && id.length() < 1) {
	    throw new IllegalArgumentException("Id may not be empty (but can be null");
	}
	this.id = id;
    }

    /**
     * Builds an instance carrying only an Id; every child field stays null until a setter fills
     * it, so marshal alone would write an element with no children.
     */
    public DOMSignedSignatureProperties(String id) {
	this.setId(id);
    }

    public DOMSignedSignatureProperties(Element elem, DOMCryptoContext context)
	    throws MarshalException {

	String xadesNS = XAdESContext.getXadesNS(context);

	DOMUtils.checkName(elem, null, xadesNS);

	// Each block below consumes child only when its local name matches and then advances to the
	// next sibling; a missing optional child leaves child unchanged for the next test.
	Element child = DOMUtils.getFirstChildElement(elem);

	if (child != null && child.getLocalName().equals(TAG_SIGNINGTIME)) {
	    DOMUtils.checkName(child, null, xadesNS);

	    signingTime = XSDDateTime.parseDateTime(child.getTextContent())
		    .toGregorianCalendar();
	    child = DOMUtils.getNextSiblingElement(child);
	}

	if (child != null && child.getLocalName().equals(TAG_SIGNINGCERTIFICATE)) {
	    DOMUtils.checkName(child, null, xadesNS);
	    signingCertificate = new DOMCertIDList(child, context);
	    child = DOMUtils.getNextSiblingElement(child);
	}

	if (child != null
		&& child.getLocalName().equals(TAG_SIGNATUREPOLICYIDENTIFIER)) {
	    DOMUtils.checkName(child, null, xadesNS);
	    signaturePolicyIdentifier = new DOMSignaturePolicyIdentifier(child,
		    context);
	    child = DOMUtils.getNextSiblingElement(child);
	}

	if (child != null
		&& child.getLocalName().equals(TAG_SIGNATUREPRODUCTIONPLACE)) {
	    DOMUtils.checkName(child, null, xadesNS);
	    signatureProductionPlace = new DOMSignatureProductionPlace(child,
		    context);
	    child = DOMUtils.getNextSiblingElement(child);
	}

	if (child != null && child.getLocalName().equals(TAG_SIGNERROLE)) {
	    DOMUtils.checkName(child, null, xadesNS);
	    signerRole = new DOMSignerRole(child, context);
	    child = DOMUtils.getNextSiblingElement(child);
	}

	// Example: with children SignerRole then SigningTime, the first four tests miss, SignerRole is
	// consumed, child becomes SigningTime, and this check throws; an unknown or repeated element,
	// such as a second SigningTime, also ends up here.
	if (child != null) {
	    throw new MarshalException("Invalid SignedSignatureProperties.");
	}

	this.id = DOMUtils.getAttributeValue(elem, "Id");
    }

    @Override
    public void marshal(Node parent, String localName, DOMCryptoContext context)
	    throws MarshalException {

	Document doc = DOMUtils.getOwnerDocument(parent);

	String xadesNS = XAdESContext.getXadesNS(context);
	String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

	Element signedSignaturePropertiesElem =
	    DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

	// 1st child
	if (signingTime != null) {
	    Element signingTimeElem =
		DOMUtils.createElement(doc, TAG_SIGNINGTIME, xadesNS, xadesPrefix);
	    // The pattern has no fraction, so milliseconds are dropped, and because of the UTC zone a
	    // calendar holding 14:30:05 at offset +02:00 is written with the time 12:30:05Z.
	    SimpleDateFormat signingTimeFormat =
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	    // The literal 'Z' marks the value as UTC
	    signingTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    signingTimeElem.appendChild(doc.createTextNode(
		    signingTimeFormat.format(signingTime.getTime())));
	    signedSignaturePropertiesElem.appendChild(signingTimeElem);
	}
	// 2nd child
	if (signingCertificate != null) {
	    signingCertificate.marshal(signedSignaturePropertiesElem,
		    TAG_SIGNINGCERTIFICATE, context);
	}
	// 3rd child
	if (signaturePolicyIdentifier != null) {
	    signaturePolicyIdentifier.marshal(signedSignaturePropertiesElem,
		    TAG_SIGNATUREPOLICYIDENTIFIER, context);
	}
	// 4th child
	if(signatureProductionPlace != null) {
	    signatureProductionPlace.marshal(signedSignaturePropertiesElem,
		    TAG_SIGNATUREPRODUCTIONPLACE, context);
	}
	// 5th child
	if(signerRole != null) {
	    signerRole.marshal(signedSignaturePropertiesElem, TAG_SIGNERROLE,
		context);
	}

	// Set DTD ID Attribute
	DOMUtils.setAttributeID(signedSignaturePropertiesElem, "Id", this.id);

	// Appended after any existing children; in DOMSignedProperties.marshal the parent element is
	// still empty at this point, so this becomes its first child there.
	parent.appendChild(signedSignaturePropertiesElem);
    }

    // Getters

    public String getId() {
	return id;
    }

    public DOMSignaturePolicyIdentifier getSignaturePolicyIdentifier() {
	return signaturePolicyIdentifier;
    }

    public DOMSignatureProductionPlace getSignatureProductionPlace() {
	return signatureProductionPlace;
    }

    public DOMSignerRole getSignerRole() {
	return signerRole;
    }

    public DOMCertIDList getSigningCertificate() {
	return signingCertificate;
    }

    /**
     * Returns the stored calendar object itself, so changes a caller makes to it appear in the
     * next marshal.
     */
    public GregorianCalendar getSigningTime() {
	return signingTime;
    }

    // Setters

    public void setSignaturePolicyIdentifier(
	    DOMSignaturePolicyIdentifier signaturePolicyIdentifier) {
	this.signaturePolicyIdentifier = signaturePolicyIdentifier;
    }

    /**
     * Same rule as the first constructor: null clears the Id, "" throws, and whitespace is kept
     * untrimmed.
     */
    public void setId(String id) {
	if (id != null && id.length() < 1) {
	    throw new IllegalArgumentException("id may not be empty (but can be null.");
	}
	this.id = id;
    }

    public void setSignatureProductionPlace(
	    DOMSignatureProductionPlace signatureProductionPlace) {
	this.signatureProductionPlace = signatureProductionPlace;
    }

    public void setSignerRole(DOMSignerRole signerRole) {
	this.signerRole = signerRole;
    }

    public void setSigningCertificate(DOMCertIDList signingCertificate) {
	this.signingCertificate = signingCertificate;
    }

    public void setSigningTime(GregorianCalendar signingTime) {
	this.signingTime = signingTime;
    }

    @Override
    public String toString() {
	try {
	    String dump = "";
	    if (this.getId() != null) {
		dump += "attribute Id=" + this.getId() + "\n";
	    }
	    if (this.getSigningTime() != null) {
		// This uses GregorianCalendar.toString, not the UTC pattern that marshal writes, so the
		// dump does not match the XML text.
		dump += "[SigningTime: " + this.getSigningTime().toString()
			+ "]\n";
	    }
	    if (this.getSigningCertificate() != null) {
		dump +=
		    "[" + TAG_SIGNINGCERTIFICATE + ":\n"
			+ this.getSigningCertificate().toString() + "]\n";
	    }
	    if (this.getSignaturePolicyIdentifier() != null) {
		dump +=
		    "[" + TAG_SIGNATUREPOLICYIDENTIFIER + ":\n"
			+ this.getSignaturePolicyIdentifier().toString() + "]\n";
	    }
	    if (this.getSignatureProductionPlace() != null) {
		dump +=
		    "[" + TAG_SIGNATUREPRODUCTIONPLACE + ":\n"
			+ this.getSignatureProductionPlace().toString() + "]\n";
	    }
	    if (this.getSignerRole() != null) {
		dump += "[" + TAG_SIGNERROLE + ":\n"
			+ this.getSignerRole().toString() + "]\n";
	    }
	    return dump;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return "ERROR";
    }
}

/*
 * Wraps a XAdES UnsignedProperties DOM element and gives typed access to its two optional
 * children. One constructor builds a detached element in a given document. The other adopts a
 * parsed element and checks it. Both keep the element and the crypto context, and every method
 * reads the XAdES namespace from that context. The getters build a fresh wrapper on each call.
 * getOrCreateUnsignedSignatureProperties puts a new signature-properties child ahead of any
 * data-object-properties child, which is the order the parsing constructor demands.
 */
package be.brarivex.xades;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Represents the UnsignedProperties element of an XdES Signature </p>
 */
public class DOMUnsignedProperties {
    public final static String
            TAG_UNSIGNEDPROPERTIES = "UnsignedProperties",
            TAG_UNSIGNEDSIGNATUREPROPERTIES = "UnsignedSignatureProperties",
            TAG_UNSIGNEDDATAOBJECTPROPERTIES = "UnsignedDataObjectProperties",
            TAG_ID = "Id";

    /**
     * Source of the XAdES namespace and prefix for every lookup done on the wrapped element.
     */
    DOMCryptoContext context;
    Element UPElem;

    public DOMUnsignedProperties(String id, Document doc, DOMCryptoContext context)
            throws IllegalArgumentException {
        String xadesNS = XAdESContext.getXadesNS(context);
        String prefix = XAdESContext.getXadesNSPrefix(context);

        // Only the v1.3.2 namespace is accepted, so any other namespace from the context fails
        // before an element is created.
        if (!xadesNS.equals("http://uri.etsi.org/01903/v1.3.2#"))
            throw new IllegalArgumentException("Unvalid XadES version: " + xadesNS);

        // The element is created in doc but not attached to anything. It must exist before setId
        // runs, which writes to it.
        UPElem = DOMUtils.createElement(doc, TAG_UNSIGNEDPROPERTIES, xadesNS, prefix);
        this.context = context;
        setId(id);
    }

    public DOMUnsignedProperties(Element elem, DOMCryptoContext context)
            throws MarshalException {
        UPElem = elem;
        this.context = context;
        String xadesNS = XAdESContext.getXadesNS(context);
        DOMUtils.checkName(elem, TAG_UNSIGNEDPROPERTIES, xadesNS);
        // The children must be, in order, at most one UnsignedSignatureProperties and then at most
        // one UnsignedDataObjectProperties, with nothing else. For example, [USP, UDOP] and [UDOP]
        // pass, while [UDOP, USP] fails because USP is still left after the UDOP step.
        Element otherChild = DOMUtils.getFirstChildElement(elem);
        if (otherChild != null) {
            if (otherChild.getLocalName().equals(TAG_UNSIGNEDSIGNATUREPROPERTIES)) {
                DOMUtils.checkName(otherChild, null, xadesNS);
                otherChild = DOMUtils.getNextSiblingElement(otherChild);
            }
            if (otherChild != null) {
                if (otherChild.getLocalName().equals(TAG_UNSIGNEDDATAOBJECTPROPERTIES)) {
                    DOMUtils.checkName(otherChild, null, xadesNS);
                    otherChild = DOMUtils.getNextSiblingElement(otherChild);
                }
                if (otherChild != null)
                    throw new MarshalException("Invalid SignedDataObject");
            }
        }
    }

    public void setId(String id) {
        // An empty id is rejected, while null is passed on to DOMUtils.setAttributeID.
        if ((id != null) && (id.length() < 1))
            throw new IllegalArgumentException("Id may not be null (but may be empty.");

        DOMUtils.setAttributeID(UPElem, TAG_ID, id);
    }

    public String getId() {
        return DOMUtils.getAttributeValue(UPElem, TAG_ID);
    }

    public DOMUnsignedSignatureProperties getUnsignedSignatureProperties() throws MarshalException {

        String xadesNS = XAdESContext.getXadesNS(context);

        // getElementsByTagNameNS searches all descendants, so item(0) is the first match in
        // document order, or null when there is none.
        Element unsignedSignaturePropertiesElem = (Element) UPElem.getElementsByTagNameNS(xadesNS, TAG_UNSIGNEDSIGNATUREPROPERTIES).item(0);

        if (unsignedSignaturePropertiesElem != null)
            return new DOMUnsignedSignatureProperties(unsignedSignaturePropertiesElem, context);
        else
            return null;
    }

    public DOMUnsignedDataObjectProperties getUnsignedDataObjectProperties() throws MarshalException {

        String xadesNS = XAdESContext.getXadesNS(context);
        Element unsignedDataObjectPropertiesElem = (Element) UPElem.getElementsByTagNameNS(xadesNS, TAG_UNSIGNEDDATAOBJECTPROPERTIES).item(0);

        if (unsignedDataObjectPropertiesElem != null)
            return new DOMUnsignedDataObjectProperties(unsignedDataObjectPropertiesElem, context);
        else
            return null;
    }

    public void setUnsignedDataObjectProperties(DOMUnsignedDataObjectProperties unsignedDataObjectProperties) throws MarshalException {
        String xadesNS = XAdESContext.getXadesNS(context);
        Element unsignedDataObjectPropertiesElem = (Element) UPElem.getElementsByTagNameNS(xadesNS, TAG_UNSIGNEDDATAOBJECTPROPERTIES).item(0);
        // The first existing match is detached before the new one is marshalled in under UPElem.
        if (unsignedDataObjectPropertiesElem != null)
            UPElem.removeChild(unsignedDataObjectPropertiesElem);

        unsignedDataObjectProperties.marshal(UPElem, TAG_UNSIGNEDDATAOBJECTPROPERTIES, context);
    }

    public DOMUnsignedSignatureProperties getOrCreateUnsignedSignatureProperties()
            throws MarshalException {
        DOMUnsignedSignatureProperties usp = getUnsignedSignatureProperties();
        if (usp == null) {
            String xadesNS = XAdESContext.getXadesNS(context);
            usp = new DOMUnsignedSignatureProperties(null, UPElem.getOwnerDocument(), context);
            Element unsignedDataObjectPropertiesElem =
                    (Element) UPElem.getElementsByTagNameNS(xadesNS, TAG_UNSIGNEDDATAOBJECTPROPERTIES).item(0);
            // With no data-object child the reference is null, and insertBefore then appends at
            // the end, so the new child precedes that element in either case.
            UPElem.insertBefore(usp.USPElem, unsignedDataObjectPropertiesElem);
        }
        return usp;
    }

    public String toString() {
        try {

            String dump = "";
            // Each getter call builds a new wrapper, so present children are parsed twice. A
            // MarshalException from any of them gives "Marshal ERROR" instead of a partial dump.
            if (getId() != null)
                dump += "attribute Id=" + getId() + "\n";
            if (getUnsignedSignatureProperties() != null)
                dump += "[" + TAG_UNSIGNEDSIGNATUREPROPERTIES + ":\n"
                        + getUnsignedSignatureProperties().toString()
                        + "] end " + TAG_UNSIGNEDSIGNATUREPROPERTIES + " \n";
            if (getUnsignedDataObjectProperties() != null)
                dump += "[" + TAG_UNSIGNEDDATAOBJECTPROPERTIES + ":\n"
                        + getUnsignedDataObjectProperties().toString()
                        + "] end " + TAG_UNSIGNEDDATAOBJECTPROPERTIES + "\n";

            return dump;

        } catch (MarshalException e) {
            e.printStackTrace();
            return "Marshal ERROR";
        }
    }
}

/*
 * Wraps a XAdES UnsignedSignatureProperties DOM element, which holds counter-signatures, time
 * stamps, certificate and revocation references, and value properties. The element is either built
 * detached in a document or adopted from a parsed tree, and it is kept together with the crypto
 * context that supplies namespaces, prefixes and the XML signature provider. Each typed getter
 * returns a new inner iterator that walks the direct children with one local name in the XAdES
 * namespace and turns each child into a wrapper chosen by that name. The add methods write new
 * children into the same element, mostly by having the property object marshal itself under it
 * with the matching tag. toString drains every iterator in turn to build a text dump.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMCanonicalizationMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignature;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Represents the UnsignedSignatureProperties element of an UnsignedProperties of
 * an XdESObject</p>
 */

public class DOMUnsignedSignatureProperties {
    /**
     * Local names of the properties. TAG_DS_SIGNATURE is matched in the XML-DSig namespace inside
     * a CounterSignature; the others are matched in the XAdES namespace taken from the context.
     */
    public final static String
            TAG_DS_SIGNATURE = "Signature",
            TAG_UNSIGNEDSIGNATUREPROPERTIES = "UnsignedSignatureProperties",
            TAG_COUNTERSIGNATURE = "CounterSignature",
            TAG_SIGNATURETIMESTAMP = "SignatureTimeStamp",
            TAG_COMPLETECERTIFICATEREFS = "CompleteCertificateRefs",
            TAG_COMPLETEREVOCATIONREFS = "CompleteRevocationRefs",
            TAG_ATTRIBUTECERTIFICATEREFS = "AttributeCertificateRefs",
            TAG_ATTRIBUTEREVOCATIONREFS = "AttributeRevocationRefs",
            TAG_SIGANDREFSTIMESTAMP = "SigAndRefsTimeStamp",
            TAG_REFSONLYTIMESTAMP = "RefsOnlyTimeStamp",
            TAG_CERTIFICATEVALUES = "CertificateValues",
            TAG_REVOCATIONVALUES = "RevocationValues",
            TAG_ATTRAUTHORITIESCERTVALUES = "AttrAuthoritiesCertValues",
            TAG_ATTRIBUTEREVOCATIONVALUES = "AttributeRevocationValues",
            TAG_ARCHIVETIMESTAMP = "ArchiveTimeStamp",
            TAG_ID = "Id";

    DOMCryptoContext context;

    Element USPElem;
    /**
     * The thirteen property tags that have typed getters and adders here; the Signature,
     * UnsignedSignatureProperties and Id names are not in the list.
     */
    public static List<String> KnownChildrenTags;

    static {
        KnownChildrenTags = new ArrayList<String>();
        KnownChildrenTags.add(TAG_COUNTERSIGNATURE);
        KnownChildrenTags.add(TAG_SIGNATURETIMESTAMP);
        KnownChildrenTags.add(TAG_COMPLETECERTIFICATEREFS);
        KnownChildrenTags.add(TAG_COMPLETEREVOCATIONREFS);
        KnownChildrenTags.add(TAG_ATTRIBUTECERTIFICATEREFS);
        KnownChildrenTags.add(TAG_ATTRIBUTEREVOCATIONREFS);
        KnownChildrenTags.add(TAG_SIGANDREFSTIMESTAMP);
        KnownChildrenTags.add(TAG_REFSONLYTIMESTAMP);
        KnownChildrenTags.add(TAG_CERTIFICATEVALUES);
        KnownChildrenTags.add(TAG_REVOCATIONVALUES);
        KnownChildrenTags.add(TAG_ATTRAUTHORITIESCERTVALUES);
        KnownChildrenTags.add(TAG_ATTRIBUTEREVOCATIONVALUES);
        KnownChildrenTags.add(TAG_ARCHIVETIMESTAMP);
    }


    public DOMUnsignedSignatureProperties(String id, Document doc, DOMCryptoContext context)
            throws IllegalArgumentException {
        String xadesNS = XAdESContext.getXadesNS(context);
        String prefix = XAdESContext.getXadesNSPrefix(context);

        // Only the v1.3.2 namespace is accepted, and the check runs before any element is created.
        if (!xadesNS.equals("http://uri.etsi.org/01903/v1.3.2#"))
            throw new IllegalArgumentException("Unvalid XadES version: " + xadesNS);

        // The element is created detached; the caller must insert it, as
        // DOMUnsignedProperties.getOrCreateUnsignedSignatureProperties does. It must exist before
        // setId runs.
        USPElem = DOMUtils.createElement(doc, TAG_UNSIGNEDSIGNATUREPROPERTIES, xadesNS, prefix);
        this.context = context;
        setId(id);
    }

    public DOMUnsignedSignatureProperties(Element elem, DOMCryptoContext context)
            throws MarshalException {
        USPElem = elem;
        this.context = context;
        String xadesNS = XAdESContext.getXadesNS(context);
        // Null is passed for the name here, and unlike the UnsignedProperties parser no children
        // are checked at construction; each child is only parsed when an iterator reaches it.
        DOMUtils.checkName(elem, null, xadesNS);
    }

    public void setId(String id) {
        // An empty id is rejected, while null is passed on to DOMUtils.setAttributeID.
        if ((id != null) && (id.length() < 1))
            throw new IllegalArgumentException("Id may not be null (but may be empty.");

        DOMUtils.setAttributeID(USPElem, TAG_ID, id);
    }

    public String getId() {
        return DOMUtils.getAttributeValue(USPElem, TAG_ID);
    }

    /**
     * Each getter returns a new iterator positioned before the first matching child. The element
     * type comes from the tag dispatch in next, and the raw iterator is converted to the generic
     * type unchecked, so a mismatch would only show as a ClassCastException in the caller.
     */
    public Iterator<XMLSignature> getCounterSignatures() {

        return (new UnsignedPropertiesIterator(TAG_COUNTERSIGNATURE, context));
    }

    public Iterator<DOMXadESTimeStamp> getSignatureTimeStamps() {

        return (new UnsignedPropertiesIterator(TAG_SIGNATURETIMESTAMP, context));
    }

    public Iterator<DOMCompleteCertificateRefs> getCompleteCertificateRefss() {

        return (new UnsignedPropertiesIterator(TAG_COMPLETECERTIFICATEREFS, context));
    }

    public Iterator<DOMCompleteRevocationRefs> getCompleteRevocationRefss() {

        return (new UnsignedPropertiesIterator(TAG_COMPLETEREVOCATIONREFS, context));
    }

    /**
     * Attribute certificate refs use the same wrapper class as complete certificate refs; only the
     * tag tells them apart.
     */
    public Iterator<DOMCompleteCertificateRefs> getAttributeCertificateRefss() {

        return (new UnsignedPropertiesIterator(TAG_ATTRIBUTECERTIFICATEREFS, context));
    }

    public Iterator<DOMCompleteRevocationRefs> getAtributeRevocationRefss() {

        return (new UnsignedPropertiesIterator(TAG_ATTRIBUTEREVOCATIONREFS, context));
    }

    public Iterator<DOMXadESTimeStamp> getSigAndRefsTimeStamps() {

        return (new UnsignedPropertiesIterator(TAG_SIGANDREFSTIMESTAMP, context));
    }

    public Iterator<DOMXadESTimeStamp> getRefsOnlyTimeStamps() {

        return (new UnsignedPropertiesIterator(TAG_REFSONLYTIMESTAMP, context));
    }

    public Iterator<DOMCertificateValues> getCertificateValuess() {

        return (new UnsignedPropertiesIterator(TAG_CERTIFICATEVALUES, context));
    }

    public Iterator<DOMRevocationValues> getRevocationValuess() {

        return (new UnsignedPropertiesIterator(TAG_REVOCATIONVALUES, context));
    }

    public Iterator<DOMCertificateValues> getAttrAuthoritiesCertValuess() {

        return (new UnsignedPropertiesIterator(TAG_ATTRAUTHORITIESCERTVALUES, context));
    }

    public Iterator<DOMRevocationValues> getAttributeRevocationValuess() {

        return (new UnsignedPropertiesIterator(TAG_ATTRIBUTEREVOCATIONVALUES, context));
    }

    public Iterator<DOMXadESTimeStamp> getArchiveTimeStamps() {

        return (new UnsignedPropertiesIterator(TAG_ARCHIVETIMESTAMP, context));
    }

    public Iterator<DOMXadESTimeStamp> getOthers() {
        throw new IllegalArgumentException("not implemented yet");
    }

    public void addCounterSignature(DOMXMLSignature sig) throws MarshalException {

        String xadesNS = XAdESContext.getXadesNS(context);
        String xadesPrefix = XAdESContext.getXadesNSPrefix(context);
        String dsPrefix = XAdESContext.getDSIGNSPrefix(context);

        // The signature is marshalled with the context's ds prefix into a new CounterSignature
        // element in the XAdES namespace. That wrapper is appended last, so counter-signatures
        // follow the existing children in call order.
        Document doc = DOMUtils.getOwnerDocument(USPElem);
        Element
                counterSignatureElem =
                DOMUtils.createElement(doc, TAG_COUNTERSIGNATURE, xadesNS, xadesPrefix);
        sig.marshal(counterSignatureElem, dsPrefix, context);

        USPElem.appendChild(counterSignatureElem);
    }


    public void addSignatureTimeStamp(List<DOMInclude> includes,
                                      DOMCanonicalizationMethod canonicalizationMethod,
                                      List<DOMEncapsulatedPKIData> encapsulatedTimeStamps,
                                      List<DOMAnyType> xmlTimeStamps,
                                      String id) throws MarshalException {

        // The localName argument decides the element name of the time stamp. The two-argument
        // marshal called next comes from DOMGenericTimeStamp, not the three-argument one that
        // DOMXadESTimeStamp declares.
        DOMXadESTimeStamp ts = new DOMXadESTimeStamp(TAG_SIGNATURETIMESTAMP, includes,
                canonicalizationMethod, encapsulatedTimeStamps, xmlTimeStamps, id,
                USPElem.getOwnerDocument(), context);
        ts.marshal(USPElem, null);
    }


    public void addCompleteCertificateRefs(DOMCompleteCertificateRefs refs)
            throws MarshalException {
        // The refs object writes itself under USPElem using the tag passed here. The
        // revocation-refs adders and the value adders below follow the same pattern.
        refs.marshal(USPElem, TAG_COMPLETECERTIFICATEREFS, context);
    }

    public void addCompleteRevocationRefs(DOMCompleteRevocationRefs refs) throws MarshalException {
        refs.marshal(USPElem, TAG_COMPLETEREVOCATIONREFS, context);
    }

    public void addAttributeCertificateRefs(DOMCompleteCertificateRefs refs)
            throws MarshalException {
        refs.marshal(USPElem, TAG_ATTRIBUTECERTIFICATEREFS, context);
    }

    public void addAttributeRevocationRefs(DOMCompleteRevocationRefs refs) throws MarshalException {
        refs.marshal(USPElem, TAG_ATTRIBUTEREVOCATIONREFS, context);
    }

    public void addSigAndRefsTimeStamp(List<DOMInclude> includes,
                                       DOMCanonicalizationMethod canonicalizationMethod,
                                       List<DOMEncapsulatedPKIData> encapsulatedTimeStamps,
                                       List<DOMAnyType> xmlTimeStamps,
                                       String id) throws MarshalException {

        // Built the same way as in addSignatureTimeStamp, but with the SigAndRefsTimeStamp tag.
        DOMXadESTimeStamp
                ts =
                new DOMXadESTimeStamp(TAG_SIGANDREFSTIMESTAMP, includes, canonicalizationMethod,
                        encapsulatedTimeStamps, xmlTimeStamps, id, USPElem.getOwnerDocument(),
                        context);
        ts.marshal(USPElem, null);

    }

    public void addRefsOnlyTimeStamp(List<DOMInclude> includes,
                                     DOMCanonicalizationMethod canonicalizationMethod,
                                     List<DOMEncapsulatedPKIData> encapsulatedTimeStamps,
                                     List<DOMAnyType> xmlTimeStamps,
                                     String id) throws MarshalException {
        // Built the same way as in addSignatureTimeStamp, but with the RefsOnlyTimeStamp tag.
        DOMXadESTimeStamp
                ts =
                new DOMXadESTimeStamp(TAG_REFSONLYTIMESTAMP, includes, canonicalizationMethod,
                        encapsulatedTimeStamps, xmlTimeStamps, id, USPElem.getOwnerDocument(),
                        context);
        ts.marshal(USPElem, null);

    }

    public void addCertificateValues(DOMCertificateValues certValues) throws MarshalException {
        certValues.marshal(USPElem, TAG_CERTIFICATEVALUES, context);
    }

    public void addRevocationValues(DOMRevocationValues revocValues) throws MarshalException {
        revocValues.marshal(USPElem, TAG_REVOCATIONVALUES, context);
    }

    public void addAttrAuthoritiesCertValues(DOMCertificateValues certValues)
            throws MarshalException {
        // Uses the same class as addCertificateValues; only the tag differs, and
        // getAttrAuthoritiesCertValuess reads it back as DOMCertificateValues.
        certValues.marshal(USPElem, TAG_ATTRAUTHORITIESCERTVALUES, context);
    }

    public void addAttributeRevocationValues(DOMRevocationValues revocValues)
            throws MarshalException {
        revocValues.marshal(USPElem, TAG_ATTRIBUTEREVOCATIONVALUES, context);
    }

    public void addArchiveTimeStamp(List<DOMInclude> includes,
                                    DOMCanonicalizationMethod canonicalizationMethod,
                                    List<DOMEncapsulatedPKIData> encapsulatedTimeStamps,
                                    List<DOMAnyType> xmlTimeStamps,
                                    String id) throws MarshalException {
        // Built the same way as in addSignatureTimeStamp, but with the ArchiveTimeStamp tag.
        DOMXadESTimeStamp
                ts =
                new DOMXadESTimeStamp(TAG_ARCHIVETIMESTAMP, includes, canonicalizationMethod,
                        encapsulatedTimeStamps, xmlTimeStamps, id, USPElem.getOwnerDocument(),
                        context);
        ts.marshal(USPElem, null);

    }

    public void addOther(Element other)
            throws MarshalException {
        // The element is appended as given. Under DOM rules it must belong to USPElem's document,
        // or appendChild throws.
        USPElem.appendChild(other);
    }


    /**
     * Lazy filter over the direct children of the outer USPElem. nextChild is the match to return
     * next and is null when done; currentChild is the match last moved onto, which remove
     * detaches.
     */
    public class UnsignedPropertiesIterator implements Iterator {
        String tag;
        DOMCryptoContext context;
        Element currentChild;
        Element nextChild;

        public UnsignedPropertiesIterator(String tag, DOMCryptoContext context) {
            String xadesNS = XAdESContext.getXadesNS(context);

            // The first match is the first child whose local name equals tag and whose namespace
            // equals xadesNS.
            Element child = DOMUtils.getFirstChildElement(USPElem);
            while (child != null &&
                    !(child.getLocalName().equals(tag) && child.getNamespaceURI().equals(xadesNS)))
                child = DOMUtils.getNextSiblingElement(child);
            // This scan starts on a match already, so nextChild ends equal to child. Both fields
            // start on the first match, and next() moves currentChild onto it before returning it.
            Element nextChild = child;
            while (nextChild != null && !(nextChild.getLocalName().equals(tag) &&
                    nextChild.getNamespaceURI().equals(xadesNS)))
                nextChild = DOMUtils.getNextSiblingElement(nextChild);

            currentChild = child;
            this.nextChild = nextChild;

            this.tag = tag;
            this.context = context;
        }

        public boolean hasNext() {
            return nextChild != null;
        }

        public Object next() throws NoSuchElementException {
            try {
                String xadesNS = XAdESContext.getXadesNS(context);
                Provider xmlProvider = XAdESContext.getXMLSignatureProvider(context);
                if (!hasNext())
                    throw new NoSuchElementException();

                // For example, take the children [SignatureTimeStamp A, CompleteCertificateRefs,
                // SignatureTimeStamp B] with tag SignatureTimeStamp. The constructor leaves
                // nextChild at A. The first next sets current to A and scans past the refs to B.
                // The second next sets current to B and finds null, so hasNext turns false.
                currentChild = nextChild;

                // The following match is found before the wrapper is built, so removing
                // currentChild afterwards does not lose the position.
                Element child = DOMUtils.getNextSiblingElement(nextChild);
                while (child != null && !(child.getLocalName().equals(tag) &&
                        child.getNamespaceURI().equals(xadesNS)))
                    child = DOMUtils.getNextSiblingElement(child);
                nextChild = child;

                if (tag.equals(TAG_COUNTERSIGNATURE)) {
                    // A CounterSignature carries a ds:Signature as its first child element. That
                    // child is name-checked in the XML-DSig namespace and parsed with the provider
                    // from the context.
                    Element dsSignatureElement = DOMUtils.getFirstChildElement(currentChild);
                    DOMUtils.checkName(dsSignatureElement, TAG_DS_SIGNATURE, XMLSignature.XMLNS);
                    return (new DOMXMLSignature(dsSignatureElement, context, xmlProvider));
                } else if (tag.equals(TAG_SIGNATURETIMESTAMP)) {
                    return (new DOMXadESTimeStamp(currentChild, context));
                } else if (tag.equals(TAG_COMPLETECERTIFICATEREFS)) {
                    return (new DOMCompleteCertificateRefs(currentChild, context));
                } else if (tag.equals(TAG_COMPLETEREVOCATIONREFS)) {
                    return (new DOMCompleteRevocationRefs(currentChild, context));
                } else if (tag.equals(TAG_ATTRIBUTECERTIFICATEREFS)) {
                    return (new DOMCompleteCertificateRefs(currentChild, context));
                } else if (tag.equals(TAG_ATTRIBUTEREVOCATIONREFS)) {
                    return (new DOMCompleteRevocationRefs(currentChild, context));
                } else if (tag.equals(TAG_SIGANDREFSTIMESTAMP)) {
                    return (new DOMXadESTimeStamp(currentChild, context));
                } else if (tag.equals(TAG_REFSONLYTIMESTAMP)) {
                    return (new DOMXadESTimeStamp(currentChild, context));
                } else if (tag.equals(TAG_CERTIFICATEVALUES)) {
                    return (new DOMCertificateValues(currentChild, context));
                } else if (tag.equals(TAG_REVOCATIONVALUES)) {
                    return (new DOMRevocationValues(currentChild, context));
                } else if (tag.equals(TAG_ATTRAUTHORITIESCERTVALUES)) {
                    return (new DOMCertificateValues(currentChild, context));
                } else if (tag.equals(TAG_ATTRIBUTEREVOCATIONVALUES)) {
                    return (new DOMRevocationValues(currentChild, context));
                } else if (tag.equals(TAG_ARCHIVETIMESTAMP)) {
                    return (new DOMXadESTimeStamp(currentChild, context));
                }

                // Any tag outside the chain above yields a generic DOMAnyType.
                return new DOMAnyType(currentChild, context);
            } catch (MarshalException e) {
                // A parse failure is printed and null is returned, so a caller gets a null element
                // rather than an exception.
                e.printStackTrace();
                return (null);
            }
        }

        public void remove() {
            // Detaches currentChild from USPElem. nextChild stays valid because it was found
            // before this call.
            USPElem.removeChild(currentChild);
        }
    }

    /**
     * Sections come out in a fixed tag order, not in document order. Any exception, including the
     * one from calling toString on a null that next returned, makes the method return "ERROR"
     * instead of a partial dump.
     */
    public String toString() {
        try {

            String dump = "";
            if (getId() != null)
                dump += "attribute Id=" + getId() + "\n";
            Iterator it = getCounterSignatures();
            while (it.hasNext())
                dump +=
                        "[" + TAG_COUNTERSIGNATURE + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getSignatureTimeStamps();
            while (it.hasNext())
                dump +=
                        "[" + TAG_SIGNATURETIMESTAMP + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getCompleteCertificateRefss();
            while (it.hasNext())
                dump +=
                        "[" + TAG_COMPLETECERTIFICATEREFS + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getCompleteRevocationRefss();
            while (it.hasNext())
                dump +=
                        "[" + TAG_COMPLETEREVOCATIONREFS + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getAttributeCertificateRefss();
            while (it.hasNext())
                dump +=
                        "[" + TAG_ATTRIBUTECERTIFICATEREFS + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getAtributeRevocationRefss();
            while (it.hasNext())
                dump +=
                        "[AtributeRevocationRefs:\n"
                                + it.next().toString()
                                + "]\n";
            it = getSigAndRefsTimeStamps();
            while (it.hasNext())
                dump +=
                        "[" + TAG_SIGANDREFSTIMESTAMP + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getRefsOnlyTimeStamps();
            while (it.hasNext())
                dump +=
                        "[" + TAG_REFSONLYTIMESTAMP + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getCertificateValuess();
            while (it.hasNext())
                dump +=
                        "[" + TAG_CERTIFICATEVALUES + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getRevocationValuess();
            while (it.hasNext())
                dump +=
                        "[" + TAG_REVOCATIONVALUES + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getAttrAuthoritiesCertValuess();
            while (it.hasNext())
                dump +=
                        "[" + TAG_ATTRAUTHORITIESCERTVALUES + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getAttributeRevocationValuess();
            while (it.hasNext())
                dump +=
                        "[" + TAG_ATTRIBUTEREVOCATIONVALUES + ":\n"
                                + it.next().toString()
                                + "]\n";
            it = getArchiveTimeStamps();
            while (it.hasNext())
                dump +=
                        "[" + TAG_ARCHIVETIMESTAMP + ":\n"
                                + it.next().toString()
                                + "]\n";

            return dump;

        } catch (Exception e) {
            e.printStackTrace();
            return ("ERROR");
        }
    }
}

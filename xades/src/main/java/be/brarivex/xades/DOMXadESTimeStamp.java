/*
 * Specializes DOMGenericTimeStamp for XAdES time stamps, which hold Include elements but no
 * ReferenceInfo elements. The building constructor hands the superclass null in the slot after the
 * includes list. The parsing constructor lets the superclass read the element, then rejects it if
 * any ReferenceInfo was found.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMCanonicalizationMethod;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMXadESTimeStamp extends DOMGenericTimeStamp {

    public DOMXadESTimeStamp(String localName, List<DOMInclude> includes,
                             DOMCanonicalizationMethod canonicalizationMethod,
                             List<DOMEncapsulatedPKIData> encapsulatedTimeStamps,
                             List<DOMAnyType> xmlTimeStamps,
                             String id, Document doc,
                             DOMCryptoContext context)
            throws IllegalArgumentException, MarshalException {
        super(localName, includes, null, canonicalizationMethod, encapsulatedTimeStamps, xmlTimeStamps,
                id, doc, context);
    }

    public DOMXadESTimeStamp(Element elem, DOMCryptoContext context) throws MarshalException {
        super(elem, context);
        // The check runs after super has parsed the element, so getReferenceInfos reflects what
        // was actually read.
        if (getReferenceInfos().size() > 0)
            throw new MarshalException("XadESTimeStamp cannot have ReferenceInfo elements");
    }


    public void marshal(Node parent, String namePrefix, DOMCryptoContext context)
            throws MarshalException {
    }

}

/*
 * Holds a digest algorithm and the raw digest bytes, and converts them to and from an element in
 * the XAdES namespace. The element's first child element is ds:DigestMethod and the next is
 * ds:DigestValue, which carries the bytes as base64 text. One constructor takes ready values. The
 * other reads an element and builds the DigestMethod through the context's XML signature factory.
 * marshal writes the same two children in the same order, so the element constructor can read back
 * what it writes.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMDigestMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDBase64Binary;

import java.security.GeneralSecurityException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMDigestAlgAndValue extends DOMStructure {

	public static final String TAG_DIGESTMETHOD = "DigestMethod";
	public static final String TAG_DIGESTVALUE = "DigestValue";

    DOMDigestMethod digestMethod;


    byte[] digestValue;

    /**
     * Stores the given array itself, not a copy, so later changes by the caller reach marshal and
     * getDigestValue.
     */
    public DOMDigestAlgAndValue(DOMDigestMethod digestMethod, byte[] digestValue) {
        if (digestMethod == null) {
            throw new NullPointerException("digestMethod cannot be null.");
        }
        if (digestValue == null) {
            throw new NullPointerException("digestValue cannot be null.");
        }
        this.digestMethod = digestMethod;
        this.digestValue = digestValue;
    }

    public DOMDigestAlgAndValue(Element elem, DOMCryptoContext context)
            throws MarshalException {
        // A NullPointerException raised anywhere in these steps is rethrown as MarshalException,
        // so the caller sees a single failure type for a malformed element.
        try {
        	String xadesNS = XAdESContext.getXadesNS(context);
        	DOMUtils.checkName(elem, null, xadesNS);
        	Element digestMethodElem = DOMUtils.getFirstChildElement(elem);
        	DOMUtils.checkName(digestMethodElem,TAG_DIGESTMETHOD,XMLSignature.XMLNS);
        	digestMethod = unmarshalDigestMethod(digestMethodElem, context);
        	// Only the element right after DigestMethod is examined as DigestValue; nothing may
        	// sit between the two.
        	Element digestValue = DOMUtils.getNextSiblingElement(digestMethodElem);
        	DOMUtils.checkName(digestValue, TAG_DIGESTVALUE, XMLSignature.XMLNS);
        	// The base64 text is decoded into the raw digest bytes this object holds.
        	this.digestValue = XSDBase64Binary.decode(digestValue.getTextContent());
        } catch (NullPointerException e) {
            throw new MarshalException(e);
        }
    }

    /**
     * Santuario keeps DOMDigestMethod.unmarshal to itself, so the digest method is made by the
     * context's XML signature factory from the element's Algorithm.
     */
    static DOMDigestMethod unmarshalDigestMethod(Element digestMethodElem, DOMCryptoContext context)
            throws MarshalException {
        try {
            return (DOMDigestMethod) XMLSignatureFactory.getInstance("DOM",
                    XAdESContext.getXMLSignatureProvider(context)).newDigestMethod(
                    DOMUtils.getAttributeValue(digestMethodElem, "Algorithm"), null);
        } catch (GeneralSecurityException e) {
            throw new MarshalException(e);
        }
    }

    public void marshal(Node parent, String localName, DOMCryptoContext context)
            throws MarshalException {
        Document doc = DOMUtils.getOwnerDocument(parent);

        
        String xadesNS = XAdESContext.getXadesNS(context);
        String xadesPrefix = XAdESContext.getXadesNSPrefix(context);
        String dsPrefix = XAdESContext.getDSIGNSPrefix(context);

        Element digestAlgAndValueElem;
       	// The wrapper takes the caller's localName, so the same code serves any XAdES element of
       	// this shape; it is filled completely before being attached to parent.
       	digestAlgAndValueElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

        // DigestMethod goes in first and DigestValue second, the order the element constructor
        // checks.
        digestMethod.marshal(digestAlgAndValueElem, dsPrefix, context);
        
        Element digestValueElem = DOMUtils.createElement(doc,TAG_DIGESTVALUE,XMLSignature.XMLNS,dsPrefix);
        digestValueElem.appendChild(doc.createTextNode(XSDBase64Binary.encode(digestValue)));
        digestAlgAndValueElem.appendChild(digestValueElem);

        parent.appendChild(digestAlgAndValueElem);
        
    }

    public DOMDigestMethod getDigestMethod(){
    	return digestMethod;
    }

    /**
     * Returns the held array itself; changing it alters what marshal writes.
     */
    public byte[] getDigestValue(){
    	return digestValue;
    }


    /**
     * Any exception while dumping is printed, and the string ERROR is returned instead of
     * propagating.
     */
    public String toString(){
    	try{
    		String dump = "";
    		dump += "[DigestMethod:\n" + this.getDigestMethod().toString() + "]\n";
    		dump += " DigestValue (base 64): " + XSDBase64Binary.encode(this.getDigestValue()) + "\n";
    		return dump;
    	} catch (Exception e){
    		e.printStackTrace();
    		return "ERROR";
    	}
    }

}

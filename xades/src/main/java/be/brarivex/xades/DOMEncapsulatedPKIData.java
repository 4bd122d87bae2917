/*
 * Holds a block of PKI data bytes with an optional Id and an optional Encoding URI, and converts
 * it to and from an element in the XAdES namespace whose text is the base64 form of the bytes. The
 * element constructor reads the text, the Id and the Encoding attribute. marshal writes them back,
 * either appended to the parent or inserted before a given sibling. The string constants give the
 * encoding URIs a caller may pass as Encoding.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDAnyURI;
import be.brarivex.xml.XSDBase64Binary;

import java.net.URI;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMEncapsulatedPKIData extends DOMStructure {


	public static final String TAG_ENCODING = "Encoding";
	public static final String TAG_ID = "Id";
	public static final String DER_ENCODING_v122_URI = "http://uri.etsi.org/01903/v1.2.2#DER";
	public static final String BER_ENCODING_v122_URI = "http://uri.etsi.org/01903/v1.2.2#BER";
	public static final String CER_ENCODING_v122_URI = "http://uri.etsi.org/01903/v1.2.2#CER";
	public static final String PER_ENCODING_v122_URI = "http://uri.etsi.org/01903/v1.2.2#PER";
	public static final String XER_ENCODING_URI = "http://uri.etsi.org/01903/v1.2.2#XER";


    byte[] encapsulatedPKIData;

    String id;

    URI encoding;


    /**
     * Null bytes are rejected. encoding may be null, and marshal then writes no Encoding
     * attribute. id may be null, but an empty id is rejected with IllegalArgumentException.
     */
    public DOMEncapsulatedPKIData(byte[] encapsulatedPKIData, URI encoding, String id) {
        if (encapsulatedPKIData == null) {
            throw new NullPointerException("encapsulatedPKIData may not be null.");
        }
        this.encapsulatedPKIData = encapsulatedPKIData;
        this.encoding = encoding;
    	if (id!=null && id.length() == 0 ) {
    		throw new IllegalArgumentException("id may be null but not empty.");
    	}
    	this.id = id;
    }

    public DOMEncapsulatedPKIData(Element elem, DOMCryptoContext context)
    throws MarshalException {
    	String xadesNS = XAdESContext.getXadesNS(context);
    	DOMUtils.checkName(elem, null, xadesNS);
    	this.encapsulatedPKIData = XSDBase64Binary.decode(elem.getTextContent());
    	// getAttributeNS yields an empty string for an absent attribute, so an absent Id and an
    	// empty Id both map to a null id, in line with the value constructor that forbids an empty
    	// id.
    	String idString = elem.getAttributeNS(null, TAG_ID);
    	if (idString.length()==0){
    		this.id = null;
    	} else {
    		this.id = idString;
    	}
    	// Encoding is written without namespace in marshal
    	String encodingString = elem.getAttributeNS(null, TAG_ENCODING);
    	// An absent Encoding attribute arrives here as an empty string, and the stored value is
    	// whatever parseURI returns for it.
    	this.encoding = XSDAnyURI.parseURI(encodingString);
    }

    public void marshal(Node parent, String localName, DOMCryptoContext context)
    throws MarshalException {
    	// A null nextSibling makes insertBefore append, so this overload adds the element at the
    	// end of parent.
    	this.marshal(parent, null, localName, context);
    }

    public void marshal(Node parent, Node nextSibling, String localName, DOMCryptoContext context)
    throws MarshalException {
        Document doc = DOMUtils.getOwnerDocument(parent);


        String xadesNS = XAdESContext.getXadesNS(context);
        String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

       	Element encapsPKIDataElem;
       	encapsPKIDataElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

       	encapsPKIDataElem.appendChild(doc.createTextNode(XSDBase64Binary.encode(encapsulatedPKIData)));
       	
       	// The Id attribute is set through DOMUtils.setAttributeID with the id held here, which may
       	// be null.
       	DOMUtils.setAttributeID(encapsPKIDataElem, TAG_ID, this.id);
       	
      	if (encoding!=null){
      		encapsPKIDataElem.setAttributeNS(null, TAG_ENCODING, encoding.toString());
      	}
    	
      	// Inserting before nextSibling lets a caller keep schema order, as
      	// DOMGenericTimeStamp.addEncapsulatedTimeStamp does to keep EncapsulatedTimeStamp ahead of
      	// XMLTimeStamp.
      	parent.insertBefore(encapsPKIDataElem, nextSibling);
       	
    }


    public byte[] getEncapsulatedPKIData(){
    	return this.encapsulatedPKIData;
    }


    public URI getEncoding(){
    	return this.encoding;
    }


    public String getId(){
    	return this.id;
    }

    /**
     * Id and Encoding appear only when set; any exception is printed and ERROR returned.
     */
    public String toString(){
    	try{
    		String dump = "";
    		if (this.getId() != null){
        		dump += "attribute Id=" + this.getId() + "\n";
    		}
    		if (this.getEncoding() != null){
        		dump += " attribute Encoding: " + this.getEncoding() + "\n";
    		}
    		dump += " Data (Base 64): " +  XSDBase64Binary.encode(this.getEncapsulatedPKIData()) + "\n";
    		return dump;
    	} catch (Exception e){
    		e.printStackTrace();
    		return "ERROR";
    	}
    }

}

/*
 * Holds an Include reference, a required URI and an optional ReferencedData flag, and converts it
 * to and from an element in the XAdES namespace that carries both as attributes without namespace.
 * The element constructor reads the attributes; marshal writes them back and appends the new
 * element to the parent.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDAnyURI;
import be.brarivex.xml.XSDBoolean;

import java.net.URI;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMInclude extends DOMStructure  {

	URI uri;

	/**
	 * Has three states: null means the ReferencedData attribute is left out when marshaling,
	 * otherwise true or false is written.
	 */
	Boolean referencedData;

	public static final String TAG_URI = "URI";
	public static final String TAG_REFERENCEDDATA = "ReferencedData";

	public DOMInclude(java.net.URI uri, Boolean referencedData){
		if (uri == null){
			throw new NullPointerException("Include URI may not be null.");
		}
		this.uri = uri;
		this.referencedData = referencedData;
	}

    public DOMInclude(Element elem, DOMCryptoContext context)
    throws MarshalException
    {
    	// URI is read without namespace, matching how marshal writes it; a null result from
    	// parseURI is treated as a missing attribute.
    	String URIString = elem.getAttributeNS(null, TAG_URI);
    	this.uri = XSDAnyURI.parseURI(URIString);
    	if (this.uri == null) {
    		throw new MarshalException("Include URI attribute absent.");
    	}
    	// A null result means the attribute is absent, and the flag then stays null rather than
    	// becoming false.
    	String referencedDataString = DOMUtils.getAttributeValue(elem, TAG_REFERENCEDDATA);
    	if (referencedDataString==null){
    		this.referencedData = null;
    	} else {
    		this.referencedData = XSDBoolean.parseBoolean(referencedDataString);
    	}
    }

	public DOMInclude(java.net.URI uri){
		// Leaves referencedData null, so marshal writes no ReferencedData attribute.
		this(uri, null);
	}

    public void marshal(Node parent, String localName, DOMCryptoContext context)
    throws MarshalException{

    	Document doc = DOMUtils.getOwnerDocument(parent);

       	String xadesNS = XAdESContext.getXadesNS(context);
    	String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

       	Element includeElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
       	includeElem.setAttributeNS(null, TAG_URI, this.uri.toString());
       	if (this.referencedData!=null){
       		includeElem.setAttributeNS(null, TAG_REFERENCEDDATA, XSDBoolean.printBoolean(this.referencedData));
       	}
       	parent.appendChild(includeElem);
    }

    public Boolean getReferencedData(){
    	return this.referencedData;
    }

    public URI getUri(){
    	return this.uri;
    }

    /**
     * ReferencedData is shown only when set; any exception is printed and ERROR returned.
     */
    public String toString(){
    	try{
    		String dump = "";
    		dump += " URI: " + this.getUri() + "\n";
    		Boolean refData = this.getReferencedData();
    		if (refData !=null){
    			dump += "ReferencedData: " + refData;
    		}
    		return dump;
    	} catch (Exception e){
    		e.printStackTrace();
    		return "ERROR";
    	}
    }

}

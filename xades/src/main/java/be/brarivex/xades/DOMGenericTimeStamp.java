/*
 * Models the shared layout of XAdES time-stamp elements: Include or ReferenceInfo children, an
 * optional ds:CanonicalizationMethod, then EncapsulatedTimeStamp and XMLTimeStamp children. Both
 * constructors leave the object holding a live element plus the crypto context. The value
 * constructor builds and fills a new element in the given document at once, while the element
 * constructor only checks the child order of an existing element. The getters do not cache: each
 * call searches the held element and parses fresh objects, so edits made through setId and the add
 * methods show in later reads. marshal only inserts the held element into a parent.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMCanonicalizationMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DOMGenericTimeStamp extends DOMStructure {

	public static final String TAG_INCLUDE = "Include";
	public static final String TAG_REFERENCEINFO = "ReferenceInfo";
	public static final String TAG_CANONICALIZATIONMETHOD = "CanonicalizationMethod";
	public static final String TAG_ENCAPSULATEDTIMESTAMP = "EncapsulatedTimeStamp";
	public static final String TAG_XMLTIMESTAMP = "XMLTimeStamp";
	public static final String TAG_ID = "Id";

	/**
	 * Set by both constructors; every getter, setter and add method works on this node directly,
	 * so changes made after marshal show in the document it was inserted into.
	 */
	Element timeStampElem;
	
	/**
	 * Kept for the getters and add methods, which need the namespace, prefixes and signature
	 * provider it supplies.
	 */
	DOMCryptoContext context;

    
    /**
     * Creates a GenericTimeStamp, a super element for SignatureTimeStamp, EscTimeStamp, ArchiveTimeStamp
     */
    public DOMGenericTimeStamp(
    		String localname,
    		List<DOMInclude> includes, 
    		List<DOMReferenceInfo> refInfos,
    		DOMCanonicalizationMethod canonicalizationMethod,
    		List<DOMEncapsulatedPKIData> encapsulatedTimeStamps,
    		List<DOMAnyType> xmlTimeStamps,
    		String id,
    		Document doc,
    		DOMCryptoContext context)
    throws IllegalArgumentException, MarshalException{
    	

        String xadesNS = XAdESContext.getXadesNS(context);
    	String xadesPrefix = XAdESContext.getXadesNSPrefix(context);
    	String dsPrefix = XAdESContext.getDSIGNSPrefix(context);

		// Only the v1.3.2 XAdES namespace is accepted; any other namespace in the context throws
		// IllegalArgumentException before anything is built.
		if (!xadesNS.equals("http://uri.etsi.org/01903/v1.3.2#")) {
			throw new IllegalArgumentException("Unvalid XadES version: "
					+ xadesNS);
		}
		
    	// Null lists are replaced by empty ones so the loops below need no null checks; null and
    	// empty are treated alike.
    	if (includes==null){
    		includes = new ArrayList<DOMInclude>();
    	}
    	if (refInfos==null){
    		refInfos = new ArrayList<DOMReferenceInfo>();
    	}
    	if (encapsulatedTimeStamps==null){
    		encapsulatedTimeStamps = new ArrayList<DOMEncapsulatedPKIData>();
    	}
    	if (xmlTimeStamps==null){
    		xmlTimeStamps = new ArrayList<DOMAnyType>();
    	}
    	// Include and ReferenceInfo exclude each other: one Include with one ReferenceInfo is
    	// rejected, while two Includes with no ReferenceInfo pass.
    	if (includes.size() > 0 && refInfos.size() > 0){
    		throw new IllegalArgumentException("Either includes, either refInfos must be null");
    	}
    	if (id!=null && id.length() == 0){
    		throw new IllegalArgumentException("ID cannot be empty (but may be null)");
    	}

    	// The element is created in doc but not attached; it stays detached until marshal inserts
    	// it.
    	timeStampElem = DOMUtils.createElement(doc, localname, xadesNS, xadesPrefix);
		this.context = context;
    	
    	// set ID
    	this.setId(id);
    	
    	// handle the Include property
    	Iterator<DOMInclude> itInc = includes.iterator();
    	// Children are appended in schema order (Include, ReferenceInfo, CanonicalizationMethod,
    	// EncapsulatedTimeStamp, XMLTimeStamp), which is the order the element constructor checks.
    	while (itInc.hasNext()){
    		itInc.next().marshal(timeStampElem, TAG_INCLUDE, context);
    	}

    	// handle the RefInfos
    	Iterator<DOMReferenceInfo> itRefInfos = refInfos.iterator();
    	while (itRefInfos.hasNext()){
    		itRefInfos.next().marshal(timeStampElem, TAG_REFERENCEINFO, context);
    	}
    	
    	// handle the CanonicalizationMethod
    	if (canonicalizationMethod!=null){
    		// The canonicalization method is written with the ds prefix, since it belongs to the
    		// XML signature namespace.
    		canonicalizationMethod.marshal(timeStampElem, dsPrefix, context);
    	}
    	
    	// handle the EncapsulatedTimeStamp
    	Iterator<DOMEncapsulatedPKIData> itEncaps = encapsulatedTimeStamps.iterator();
    	while (itEncaps.hasNext()) {
    		DOMEncapsulatedPKIData encapsulatedTimeStamp = itEncaps.next();
    		encapsulatedTimeStamp.marshal(timeStampElem, TAG_ENCAPSULATEDTIMESTAMP,context);
    	}
    	
    	// handle the XMLTimeStamp
    	Iterator<DOMAnyType> itXML = xmlTimeStamps.iterator();
    	while (itXML.hasNext()) {
    		DOMAnyType xmlTimeStamp = itXML.next();
    		xmlTimeStamp.marshal(timeStampElem, TAG_XMLTIMESTAMP, context);
    	}

    }
    

    /**
     * Creates a genericTimeStamp from the timeStampElem Element.
     */
    public DOMGenericTimeStamp(Element elem, DOMCryptoContext context)
    throws MarshalException {
    	
    	// The element is kept as given; its children are only checked here, and the getters parse
    	// them on demand.
    	timeStampElem = elem;
		this.context = context;
    	
    	String xadesNS = XAdESContext.getXadesNS(context);
    	
       	/*
    	 * <Choice maxOccurs="unbounded">
    	 * <sequence>
    	 * 		<element ref="xades:Include" maxOccurs="unbounded"/>
    	 * </sequence>
    	 *  <sequence>
    	 *  <element ref="xades:ReferenceInfo" maxOccurs="unbounded"/>
    	 * </sequence>
    	 * </Choice>
    	 * [0-1]<element ref="ds:CanonicalizationMethod"/>
    	 * <Choice minOccurs="0" maxOccurs="unbounded">
    	 * 	<element ref="xades:EncapsulatedTimeStamp"/>
    	 *  <element ref="xades:XMLTimeStamp"/>
    	 * </Choice>
    	 */
    	try{
    		DOMUtils.checkName(elem, null, xadesNS);
    		int includeSize = 0;
    		int refInfosSize = 0;
    		// The walk moves through the expected groups one child at a time. Each loop stops at
    		// the first child whose local name differs, so an out-of-order child falls through to
    		// a later loop or to the unknown-element check.
    		Element child = DOMUtils.getFirstChildElement(elem);
    		while (child.getLocalName().equals(TAG_INCLUDE)){
    			DOMUtils.checkName(child, null, xadesNS);
    			includeSize++;
    			child = DOMUtils.getNextSiblingElement(child);

    		}
    		while (child.getLocalName().equals(TAG_REFERENCEINFO)) {
    			DOMUtils.checkName(child, null, xadesNS);
    			refInfosSize++;
    			child = DOMUtils.getNextSiblingElement(child);
    		}
    		// The counts serve only to reject an element that has both groups.
    		if (includeSize > 0 && refInfosSize > 0) {
    			throw new MarshalException("either Include, either ReferenceInfo must be absent");
    		}
    		
			// At most one CanonicalizationMethod is consumed; a second one is left over and
			// rejected as unknown below.
			if (child.getLocalName().equals(TAG_CANONICALIZATIONMETHOD)) {
				DOMUtils.checkName(child, null, XMLSignature.XMLNS);
				child = DOMUtils.getNextSiblingElement(child);
			}
			

			// EncapsulatedTimeStamp children must all come before XMLTimeStamp children; an
			// EncapsulatedTimeStamp after an XMLTimeStamp is left over and rejected as unknown.
			while (child != null && child.getLocalName().equals(TAG_ENCAPSULATEDTIMESTAMP)) {
				DOMUtils.checkName(child, null, xadesNS);
				child = DOMUtils.getNextSiblingElement(child);
			}
			
			while (child != null && child.getLocalName().equals(TAG_XMLTIMESTAMP)) {
					DOMUtils.checkName(child, null, xadesNS);
					child = DOMUtils.getNextSiblingElement(child);
			}

			// Any child left after the last group fails parsing, so extra or misplaced elements
			// are reported here.
			if (child != null) {
				throw new MarshalException("unknown element: "+child.getLocalName());
			}
    		
    		
    	} catch (NullPointerException e){
    		// A NullPointerException raised during the walk becomes MarshalException, the only
    		// failure this constructor declares.
    		throw new MarshalException(e);
    	}
    	
    }
    
    public void setId(String id){
    	if (id != null && id.length() < 1) {
    		throw new IllegalArgumentException("Id may not be null (but may be empty.");
    	}

    	// The Id attribute lives on the held element itself, so getId reads back what is set here.
    	DOMUtils.setAttributeID(timeStampElem, TAG_ID, id);

    }

    public String getId(){
    	return DOMUtils.getAttributeValue(timeStampElem, TAG_ID);
    }
    
	public java.util.List<DOMInclude> getIncludes() throws MarshalException {
		
		String xadesNS = XAdESContext.getXadesNS(context);
		
		// The search covers all descendants in document order, and each match is parsed into a new
		// DOMInclude; an empty list means none was found.
		NodeList list = timeStampElem.getElementsByTagNameNS(xadesNS, TAG_INCLUDE);
		List<DOMInclude> includes = new ArrayList<DOMInclude>();
		for (int i =0; i<list.getLength(); i++){
			includes.add(
					new DOMInclude(
							(Element) list.item(i),
							context));
		}
    	return includes;
    }

    /**
     * Only a CanonicalizationMethod child of the element itself is used, not one nested in an
     * XMLTimeStamp. Returns null when there is none.
     */
    public DOMCanonicalizationMethod getCanonicalizationMethod() throws MarshalException {
    	NodeList list = timeStampElem.getElementsByTagNameNS(XMLSignature.XMLNS, TAG_CANONICALIZATIONMETHOD);
    	// Only the first match in document order is tested against the parent check.
    	Element canonicElem = (Element) list.item(0);
    	if (canonicElem!=null && canonicElem.getParentNode()==timeStampElem){
    		return new DOMCanonicalizationMethod(canonicElem, context, XAdESContext.getXMLSignatureProvider(context));
    	} else {
    		return null;
    	}
    }
    
	public java.util.List<DOMReferenceInfo> getReferenceInfos() throws MarshalException {
		// Parsed the same way as getIncludes, one new DOMReferenceInfo per matching element.
		NodeList list = timeStampElem.getElementsByTagNameNS(XAdESContext.getXadesNS(context), TAG_REFERENCEINFO);
		List<DOMReferenceInfo> refInfos = new ArrayList<DOMReferenceInfo>();
		for (int i =0; i<list.getLength(); i++){
			refInfos.add(
					new DOMReferenceInfo(
							(Element) list.item(i),
							context));
		}
    	return refInfos;
    }
    
    public java.util.List<DOMEncapsulatedPKIData> getEncapsulatedTimeStamps() throws MarshalException {
    	String xadesNS = XAdESContext.getXadesNS(context);
		// Results are rebuilt from the element on each call, not cached.
		NodeList list = timeStampElem.getElementsByTagNameNS(xadesNS, TAG_ENCAPSULATEDTIMESTAMP);
		List<DOMEncapsulatedPKIData> encapsTSs = new ArrayList<DOMEncapsulatedPKIData>();
		for (int i =0; i<list.getLength(); i++){
			encapsTSs.add(
					new DOMEncapsulatedPKIData(
							(Element) list.item(i),
							context));
		}
		return encapsTSs;
    }
    
    public List<DOMAnyType> getXMLTimeStamps () throws MarshalException{
    	String xadesNS = XAdESContext.getXadesNS(context);
		NodeList list = timeStampElem.getElementsByTagNameNS(xadesNS, TAG_XMLTIMESTAMP);
		List<DOMAnyType> xmlTSs = new ArrayList<DOMAnyType>();
		for (int i =0; i<list.getLength(); i++){
			xmlTSs.add(
					new DOMAnyType(
							(Element) list.item(i),
							context));
		}
		return xmlTSs;
    }
    
    public void addEncapsulatedTimeStamp(DOMEncapsulatedPKIData encapsTS) throws MarshalException {
    	String xadesNS = XAdESContext.getXadesNS(context);
		// Inserting before the first XMLTimeStamp keeps EncapsulatedTimeStamps ahead of
		// XMLTimeStamps, the order the element constructor demands; with no XMLTimeStamp, item(0)
		// is null and the new child is appended at the end.
		NodeList list = timeStampElem.getElementsByTagNameNS(xadesNS, TAG_XMLTIMESTAMP);
		Node nextSibling = list.item(0);
		encapsTS.marshal(timeStampElem,nextSibling,TAG_ENCAPSULATEDTIMESTAMP, context);
    }
    
    public void addXMLTimeStamp(DOMAnyType xmlTimeStamp) throws MarshalException {
		// Appending puts the new child last, after every EncapsulatedTimeStamp, so the order stays
		// valid.
		xmlTimeStamp.marshal(timeStampElem, TAG_XMLTIMESTAMP, context);
    }

    public void marshal(Node parent, Node nextSibling)
    throws MarshalException {
    	// Moves the held element into parent before nextSibling, or to the end if nextSibling is
    	// null; insertBefore accepts the element only if it belongs to parent's document.
    	parent.insertBefore(this.timeStampElem, nextSibling);
    }
    
    /**
     * Each section rebuilds its objects through the getters; any failure, such as a
     * MarshalException while parsing a child, is printed and ERROR returned.
     */
    public String toString(){
    	try{
    		String dump = "";
    		if (this.getId() != null){
    			dump += "attribute Id=" + this.getId() + "\n";
    		}
    		Iterator it = this.getIncludes().iterator();
    		while (it.hasNext()){
    			dump += "[Include:\n" + it.next() + "]\n";
    		}
    		it = this.getReferenceInfos().iterator();
    		while (it.hasNext()){
    			dump +=  "[ReferenceInfo:\n" + it.next() + "]\n";
    		}
    		DOMCanonicalizationMethod canon = this.getCanonicalizationMethod();
    		if (canon != null){
    			dump += "[CanonicalizationMethod:\n" + canon + "]\n";
    		}
    		it = this.getEncapsulatedTimeStamps().iterator();
    		while (it.hasNext()){
    			dump += "[EncapsulatedTimeStamp:\n" + it.next() + "]\n";
    		}
    		it = this.getXMLTimeStamps().iterator();
    		while (it.hasNext()){
    			dump += "[XMLTimeStamps:\n" + it.next() + "]\n";
    		}

    		return dump;
    	} catch (Exception e){
    		e.printStackTrace();
    		return "ERROR";
    	}
    }
}

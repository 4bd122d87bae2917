/*
 * Models UnsignedDataObjectProperties as an ordered list of UnsignedDataObjectProperty entries,
 * each held as a DOMAnyType, plus an optional Id. The element constructor collects every child in
 * document order. marshal writes the entries back in list order into a new element and appends
 * that element to the parent.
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

public class DOMUnsignedDataObjectProperties extends DOMStructure {
    public static final String TAG_UNSIGNEDDATAOBJECTPROPERTY =
	"UnsignedDataObjectProperty";
    public static final String TAG_ID = "Id";

    // Members
    List<DOMAnyType> unsignedDataObjectProperties = new ArrayList<DOMAnyType>();
    /**
     * Null means no Id; the first constructor rejects only "", and the element constructor takes
     * the attribute value as read.
     */
    String id;

    public DOMUnsignedDataObjectProperties(List<DOMAnyType> unsignedDataObjectProperties,
		String id) {
	// A null list keeps the empty default; a given list is stored itself, not copied, and the
	// getter returns that same list, so later edits change what marshal writes.
	if(unsignedDataObjectProperties != null) {
	    this.unsignedDataObjectProperties = unsignedDataObjectProperties;
	}
	// Only "" is rejected; whitespace is kept as given rather than trimmed.
	if(id != null && id.length() < 1) {
	    throw new IllegalArgumentException("id is empty.");
	}
	this.id = id;
    }

    public DOMUnsignedDataObjectProperties(Element elem, DOMCryptoContext context)
		throws MarshalException {

	String xadesNS = XAdESContext.getXadesNS(context);

	DOMUtils.checkName(elem, null, xadesNS);

	Element unsignedDataObjectPropertyElem = DOMUtils.getFirstChildElement(elem);
	// Every child element must be an UnsignedDataObjectProperty; an element with no children is
	// accepted and leaves the list empty.
	while(unsignedDataObjectPropertyElem != null) {
	    DOMUtils.checkName(unsignedDataObjectPropertyElem,
		TAG_UNSIGNEDDATAOBJECTPROPERTY, xadesNS);
	    unsignedDataObjectProperties.add(
		new DOMAnyType(unsignedDataObjectPropertyElem, context));
	    unsignedDataObjectPropertyElem =
		DOMUtils.getNextSiblingElement(unsignedDataObjectPropertyElem);
	}

	this.id = DOMUtils.getAttributeValue(elem, "Id");
    }

    @Override
    public void marshal(Node parent, String localName, DOMCryptoContext context)
		throws MarshalException {

	Document doc = DOMUtils.getOwnerDocument(parent);

	String xadesNS = XAdESContext.getXadesNS(context);
	String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

	Element unsignedDataObjectPropertiesElem =
	    DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

	// With an empty list the element is still written, only without children.
	for(DOMAnyType x : unsignedDataObjectProperties) {
	    x.marshal(unsignedDataObjectPropertiesElem,
		TAG_UNSIGNEDDATAOBJECTPROPERTY, context);
	}

	// Set DTD ID Attribute
	DOMUtils.setAttributeID(unsignedDataObjectPropertiesElem, "Id", this.id);

	parent.appendChild(unsignedDataObjectPropertiesElem);
    }

    public String getId() {
	return this.id;
    }

    public List<DOMAnyType> getUnsignedDataObjectProperties() {
	return this.unsignedDataObjectProperties;
    }
}

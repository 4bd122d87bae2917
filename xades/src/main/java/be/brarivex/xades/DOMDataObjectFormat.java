/*
 * Holds a DataObjectFormat: an optional description, object identifier, MIME type and encoding,
 * plus a required object reference URI. One constructor takes Java values and the other parses a
 * DOM element. marshal writes the children in the order the parser expects (Description,
 * ObjectIdentifier, MimeType, Encoding) and puts the reference in an unqualified ObjectReference
 * attribute. Absent text fields are held as empty strings, so marshal and toString test them by
 * length.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDAnyURI;

import java.net.URI;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES DataObjectFormat element: optional Description, ObjectIdentifier,
 * MimeType and Encoding children, and a required ObjectReference attribute.
 */
public class DOMDataObjectFormat extends DOMStructure {
	
	public static final String TAG_DESCRIPTION = "Description";
	public static final String TAG_OBJECTIDENTIFIER = "ObjectIdentifier";
	public static final String TAG_MIMETYPE = "MimeType";
	public static final String TAG_ENCODING = "Encoding";
	public static final String TAG_OBJECTREFERENCE = "ObjectReference";

	/**
	 * An empty string means absent; marshal leaves the element out at length zero, so a parsed
	 * empty Description is not written back.
	 */
	String description = new String();
	/**
	 * Null means absent, as it does for encoding; marshal and toString test both for null.
	 */
	DOMObjectIdentifier objectIdentifier;
	// TODO: we could define a class mimetype
	String mimeType = new String();
	// TODO: we could define a class Encoding
	URI encoding;
	// TODO: we could define a class objectReference
	URI objectReference;

	/**
	 * A null description or mimeType keeps the empty default; only objectReference is required,
	 * and a null one throws.
	 */
	public DOMDataObjectFormat(String description,
			DOMObjectIdentifier objectIdentifier, String mimeType, URI encoding,
			URI objectReference) {
		super();
		if(description!=null)
			this.description = description;
		this.objectIdentifier = objectIdentifier;
		if(mimeType!=null)
			this.mimeType = mimeType;
		this.encoding=encoding;
		if(objectReference==null) {
			throw new NullPointerException("Object Reference is required and may not be null.");
		}
		this.objectReference=objectReference;
	}

	public DOMDataObjectFormat(Element elem, DOMCryptoContext context)
			throws MarshalException {
		try {
			String xadesNS = XAdESContext.getXadesNS(context);
			DOMUtils.checkName(elem, null, xadesNS);
			Element child = DOMUtils.getFirstChildElement(elem);
			// Each optional child is taken only when it comes next in the fixed order, matched by
			// local name and then checked for namespace; one that does not match falls through to
			// the later checks.
			if (child != null && child.getLocalName().equals(TAG_DESCRIPTION)) {
				DOMUtils.checkName(child, null, xadesNS);
				this.description = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}
			if (child != null
					&& child.getLocalName().equals(TAG_OBJECTIDENTIFIER)) {
				DOMUtils.checkName(child, null, xadesNS);
				this.objectIdentifier = new DOMObjectIdentifier(child, context);
				child = DOMUtils.getNextSiblingElement(child);
			}
			if (child != null && child.getLocalName().equals(TAG_MIMETYPE)) {
				DOMUtils.checkName(child, null, xadesNS);
				this.mimeType = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}
			if (child != null && child.getLocalName().equals(TAG_ENCODING)) {
				DOMUtils.checkName(child, null, xadesNS);
				this.encoding = XSDAnyURI.parseURI(child.getTextContent());
				child = DOMUtils.getNextSiblingElement(child);
			}
			// An element that is unknown or out of order is left over here and refused. Example:
			// with MimeType before Description, MimeType is consumed, then Description remains and
			// fails.
			if (child != null) {
				throw new MarshalException("Invalid DataObjectFormat");
			}
			// required
			this.objectReference = XSDAnyURI.parseURI(elem.getAttributeNS(null,
					TAG_OBJECTREFERENCE));
			// The reference comes from an attribute with no namespace, matching marshal, and a
			// null parse result is refused.
			if(this.objectReference==null){
				throw new MarshalException("ObjectReference attribute required.");
			}
		} catch (NullPointerException e) {
			throw new MarshalException(e);
		}
	}

	@Override
	public void marshal(Node parent, String localName,
			DOMCryptoContext context) throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element dataObjectFormatElem = DOMUtils.createElement(doc, localName,
				xadesNS, xadesPrefix);
		// Presence is tested by length because absent text fields are held as empty strings; the
		// same test applies to mimeType below.
		if (this.description.length() > 0) {
			Element descriptionElem = DOMUtils.createElement(doc,
					TAG_DESCRIPTION, xadesNS, xadesPrefix);
			descriptionElem.appendChild(doc.createTextNode(this.description));
			dataObjectFormatElem.appendChild(descriptionElem);
		}
		if (this.objectIdentifier != null) {
			this.objectIdentifier.marshal(dataObjectFormatElem,
					TAG_OBJECTIDENTIFIER, context);
		}
		if (this.mimeType.length() > 0) {
			Element mimeTypeElem = DOMUtils.createElement(doc,
					TAG_MIMETYPE, xadesNS, xadesPrefix);
			mimeTypeElem.appendChild(doc.createTextNode(this.mimeType));
			dataObjectFormatElem.appendChild(mimeTypeElem);
		}
		if (this.encoding != null) {
			Element encodingElem = DOMUtils.createElement(doc,
					TAG_ENCODING, xadesNS, xadesPrefix);
			encodingElem.appendChild(doc.createTextNode(XSDAnyURI
					.printURI(encoding)));
			dataObjectFormatElem.appendChild(encodingElem);
		}

		// The object reference is always written, as an unqualified attribute, after all the
		// children have been built.
		dataObjectFormatElem.setAttributeNS(null, TAG_OBJECTREFERENCE,
				XSDAnyURI.printURI(objectReference));
		
		parent.appendChild(dataObjectFormatElem);
	}

	public String getDescription() {
		return description;
	}

	public URI getEncoding() {
		return encoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public DOMObjectIdentifier getObjectIdentifier() {
		return objectIdentifier;
	}

	public URI getObjectReference() {
		return objectReference;
	}

	@Override
	public String toString() {
		try {
			String dump = "";
			if (getDescription().length() > 0)
				dump += " " + TAG_DESCRIPTION + ": " + getDescription() + "\n";
			if (getObjectIdentifier() != null)
				dump += "[" + TAG_OBJECTIDENTIFIER + ": \n" + getObjectIdentifier()
						+ "]\n";
			if (getMimeType().length() > 0)
				dump += " " + TAG_MIMETYPE + ": "
						+ getMimeType() + "\n";
			if (getEncoding() != null)
				dump += " " + TAG_ENCODING + ": "
						+ getEncoding() + "\n";
			dump += " " + TAG_OBJECTREFERENCE + ": "
					+ getObjectReference() + "\n";
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

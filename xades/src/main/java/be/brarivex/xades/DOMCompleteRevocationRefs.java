/*
 * Holds a CompleteRevocationRefs: lists of CRL, OCSP and other revocation references plus an
 * optional Id. The parsing constructor and marshal share one layout: CRLRefs, OCSPRefs and
 * OtherRefs wrappers, each optional, always in that order, and each with one or more entries. An
 * empty list means its wrapper is absent. marshal skips such a wrapper, and the parser refuses a
 * wrapper with no entries.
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

public class DOMCompleteRevocationRefs extends DOMStructure {

	public static final String TAG_CRLREFS = "CRLRefs";
	public static final String TAG_CRLREF = "CRLRef";
	public static final String TAG_OCSPREFS = "OCSPRefs";
	public static final String TAG_OCSPREF = "OCSPRef";
	public static final String TAG_OTHERREFS = "OtherRefs";
	public static final String TAG_OTHERREF = "OtherRef";
	public static final String TAG_ID = "Id";

	/**
	 * Lists start empty, so a null constructor argument or a wrapper missing from parsed XML
	 * leaves an empty list rather than null.
	 */
	List<DOMCRLRef> cRLRefs = new ArrayList<DOMCRLRef>();
	List<DOMOCSPRef> oCSPRefs = new ArrayList<DOMOCSPRef>();
	List<DOMAnyType> otherRefs = new ArrayList<DOMAnyType>();
	String id;

	public DOMCompleteRevocationRefs(List<DOMCRLRef> cRLRefs, List<DOMOCSPRef> oCSPRefs, List<DOMAnyType> otherRefs, String id) {
		super();
		// A non-null list is kept as passed, not copied; an empty one is accepted here and is
		// simply not marshalled.
		if (cRLRefs != null)
			// TODO: maybe check of CRLRefs is not empty
			this.cRLRefs = cRLRefs;
		if (oCSPRefs != null)
			// TODO: maybe check of oCSPRefs is not empty
			this.oCSPRefs = oCSPRefs;
		if (otherRefs != null)
			// TODO: maybe check of OtherRefs is not empty
			this.otherRefs = otherRefs;
		// Null means no Id; an empty string is refused.
		if (id != null && id.length() < 1) {
			throw new IllegalArgumentException("id is empty");
		}
		this.id = id;
	}
	
    public DOMCompleteRevocationRefs(Element elem, DOMCryptoContext context)
            throws MarshalException
    {
        String xadesNS = XAdESContext.getXadesNS(context);
        DOMUtils.checkName(elem, null, xadesNS);
        // optional CRLRefs, then optional OCSPRefs, then optional OtherRefs
        Element child = DOMUtils.getFirstChildElement(elem);
		// Each wrapper is recognised by local name only, and its entries are then checked by name
		// and namespace. Example: children OCSPRefs then CRLRefs skip this step, consume OCSPRefs,
		// and leave CRLRefs over, which is refused as invalid.
		if (child != null && child.getLocalName().equals(TAG_CRLREFS)) {
			Element crlRefElem = DOMUtils.getFirstChildElement(child);
			while (crlRefElem != null) {
				DOMUtils.checkName(crlRefElem, TAG_CRLREF, xadesNS);
				cRLRefs.add( new DOMCRLRef(crlRefElem, context) );
				crlRefElem = DOMUtils.getNextSiblingElement(crlRefElem);
			}
			// A wrapper that is present but empty is refused, which matches marshal, since it
			// never writes an empty wrapper.
			if (cRLRefs.size() < 1) {
				throw new MarshalException(TAG_CRLREFS + " doesn't contain any element.");
			}
			child = DOMUtils.getNextSiblingElement(child);
		}
		if (child != null && child.getLocalName().equals(TAG_OCSPREFS)) {
			Element ocspRefElem = DOMUtils.getFirstChildElement(child);
			while (ocspRefElem != null) {
				DOMUtils.checkName(ocspRefElem, TAG_OCSPREF, xadesNS);
				oCSPRefs.add( new DOMOCSPRef(ocspRefElem, context) );
				ocspRefElem = DOMUtils.getNextSiblingElement(ocspRefElem);
			}
			if (oCSPRefs.size() < 1) {
				throw new MarshalException(TAG_OCSPREFS + " doesn't contain any element.");
			}
			child = DOMUtils.getNextSiblingElement(child);
		}
		if (child != null && child.getLocalName().equals(TAG_OTHERREFS)) {
			Element otherRefElem = DOMUtils.getFirstChildElement(child);
			while (otherRefElem != null) {
				DOMUtils.checkName(otherRefElem, TAG_OTHERREF, xadesNS);
				// OtherRef entries are kept as generic DOMAnyType content, with no inner structure
				// checked.
				otherRefs.add( new DOMAnyType(otherRefElem, context) );
				otherRefElem = DOMUtils.getNextSiblingElement(otherRefElem);
			}
			if (otherRefs.size() < 1) {
				throw new MarshalException(TAG_OTHERREFS + " doesn't contain any element.");
			}
			child = DOMUtils.getNextSiblingElement(child);
		}
		// Any element left after the three optional groups, whether unknown or out of order, fails
		// the parse.
		if (child != null) {
			throw new MarshalException("Invalid CompleteRevocationRefs element.");
		}
		id = DOMUtils.getAttributeValue(elem, TAG_ID);
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element completeRevocationRefsElem = DOMUtils.createElement(doc,
				localName, xadesNS, xadesPrefix);
		if (cRLRefs.size() > 0) {
			Element cRLRefsElem = DOMUtils.createElement(doc,
					TAG_CRLREFS, xadesNS, xadesPrefix);
			for (DOMCRLRef cRLRef : cRLRefs) {
				cRLRef.marshal(cRLRefsElem, TAG_CRLREF, context);
			}
			completeRevocationRefsElem.appendChild(cRLRefsElem);
		}
		if (oCSPRefs.size() > 0) {
			Element oCSPRefsElem = DOMUtils.createElement(doc,
					TAG_OCSPREFS, xadesNS, xadesPrefix);
			for (DOMOCSPRef oCSPRef : oCSPRefs) {
				oCSPRef.marshal(oCSPRefsElem, TAG_OCSPREF, context);
			}
			completeRevocationRefsElem.appendChild(oCSPRefsElem);
		}
		if (otherRefs.size() > 0) {
			Element otherRefsElem = DOMUtils.createElement(doc,
					TAG_OTHERREFS, xadesNS, xadesPrefix);
			for (DOMAnyType otherRef : otherRefs) {
				otherRef.marshal(otherRefsElem, TAG_OTHERREF, context);
			}
			completeRevocationRefsElem.appendChild(otherRefsElem);
		}
		// The Id is set through setAttributeID after the children are appended, and it is null
		// when none was given.
		DOMUtils.setAttributeID(completeRevocationRefsElem, TAG_ID, id);
		parent.appendChild(completeRevocationRefsElem);
	}


}

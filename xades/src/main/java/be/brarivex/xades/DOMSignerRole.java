/*
 * Models SignerRole as two lists, claimed roles and certified roles, each written inside its own
 * ClaimedRoles or CertifiedRoles container. Parsing reads the optional ClaimedRoles container,
 * then the optional CertifiedRoles container, in that order, and rejects any further element.
 * marshal writes a container only when its list is non-empty. The lists are shared with callers
 * through the constructor and getters rather than copied, so edits made through either appear in
 * the next marshal.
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

public class DOMSignerRole extends DOMStructure {

    public final static String TAG_CLAIMEDROLES = "ClaimedRoles";
    public final static String TAG_CERTIFIEDROLES = "CertifiedRoles";
    public final static String TAG_CLAIMEDROLE = "ClaimedRole";
    public final static String TAG_CERTIFIEDROLE = "CertifiedRole";
    /**
     * Both lists start empty so the element constructor can add to them and marshal can iterate
     * them without null checks.
     */
    List<DOMClaimedRole> claimedRoles = new ArrayList<DOMClaimedRole>();
    List<DOMEncapsulatedPKIData> certifiedRoles = new ArrayList<DOMEncapsulatedPKIData>();

    public DOMSignerRole(List<DOMClaimedRole> claimedRoles,
	    List<DOMEncapsulatedPKIData> certifiedRoles) {
	// A null argument keeps the empty default list; a non-null list is stored itself.
	if(claimedRoles != null) this.claimedRoles = claimedRoles;
	if(certifiedRoles != null) this.certifiedRoles = certifiedRoles;
    }

    public DOMSignerRole(Element elem, DOMCryptoContext context)
			throws MarshalException {
	// Any NullPointerException raised while parsing, for example when getLocalName returns null on
	// a node created without namespace support, is rethrown as MarshalException, so callers deal
	// with one exception type.
	try {

	    String xadesNS = XAdESContext.getXadesNS(context);
	    DOMUtils.checkName(elem, null, xadesNS);

	    Element child = DOMUtils.getFirstChildElement(elem);

	    if (child != null && child.getLocalName().equals(TAG_CLAIMEDROLES)) {
		DOMUtils.checkName(child, null, xadesNS);

		Element claimedRoleElem = DOMUtils.getFirstChildElement(child);
		// Each child of ClaimedRoles must be a ClaimedRole; an empty container adds nothing, and
		// the size check after the loop then throws.
		while (claimedRoleElem != null) {
		    DOMUtils.checkName(claimedRoleElem, TAG_CLAIMEDROLE, xadesNS);
		    DOMClaimedRole claimedRole =
			DOMClaimedRole.unmarshall(claimedRoleElem, context);
		    claimedRoles.add(claimedRole);
		    claimedRoleElem = DOMUtils.getNextSiblingElement(claimedRoleElem);
		}
		if(claimedRoles.size() < 1) {
		    throw new MarshalException(TAG_CLAIMEDROLES + " size < 1");
		}
		child = DOMUtils.getNextSiblingElement(child);
	    }
	    if (child != null && child.getLocalName().equals(TAG_CERTIFIEDROLES)) {
		DOMUtils.checkName(child, null, xadesNS);

		Element certifiedRoleElem = DOMUtils.getFirstChildElement(child);
		// Same rule as for claimed roles: a CertifiedRoles container with no CertifiedRole
		// children fails the size check below.
		while (certifiedRoleElem != null) {
		    DOMUtils.checkName(certifiedRoleElem, TAG_CERTIFIEDROLE, xadesNS);
		    DOMEncapsulatedPKIData certifiedRole =
			new DOMEncapsulatedPKIData(certifiedRoleElem, context);
		    certifiedRoles.add(certifiedRole);
		    certifiedRoleElem = DOMUtils.getNextSiblingElement(certifiedRoleElem);
		}
		if(certifiedRoles.size() < 1) {
		    throw new MarshalException(TAG_CERTIFIEDROLES + " size < 1");
		}
		child = DOMUtils.getNextSiblingElement(child);
	    }
	    if (child != null) {
		throw new MarshalException("Invalid SignerRole element.");
	    }
	} catch(NullPointerException e) {
	    throw new MarshalException(e);
	}
    }

    @Override
    public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
	Document doc = DOMUtils.getOwnerDocument(parent);

	String xadesNS = XAdESContext.getXadesNS(context);
	String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

	Element signerRoleElem =
	    DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

	// Empty lists produce no container, so an instance with both lists empty writes a bare
	// SignerRole element, which the element constructor reads back as two empty lists.
	if(claimedRoles.size() > 0) {
	    Element claimedRolesElem =
		DOMUtils.createElement(doc, TAG_CLAIMEDROLES, xadesNS, xadesPrefix);
	    for(DOMClaimedRole claimedRole : claimedRoles) {
		claimedRole.marshal(claimedRolesElem, TAG_CLAIMEDROLE, context);
	    }
	    signerRoleElem.appendChild(claimedRolesElem);
	}
	if(certifiedRoles.size() > 0) {
	    Element certifiedRolesElem =
		DOMUtils.createElement(doc, TAG_CERTIFIEDROLES, xadesNS, xadesPrefix);
	    for(DOMEncapsulatedPKIData certifiedRole : certifiedRoles) {
		certifiedRole.marshal(certifiedRolesElem, TAG_CERTIFIEDROLE, context);
	    }
	    signerRoleElem.appendChild(certifiedRolesElem);
	}

	parent.appendChild(signerRoleElem);
    }

    public List<DOMClaimedRole> getClaimedRoles() {
	return claimedRoles;
    }

    public List<DOMEncapsulatedPKIData> getCertifiedRoles() {
	return certifiedRoles;
    }

    @Override
    public String toString() {
	// Exceptions while dumping are printed and "ERROR" is returned instead of being passed on.
	try {
	    String dump = "";
	    for(DOMClaimedRole x : this.getClaimedRoles()) {
		dump += "[" + TAG_CLAIMEDROLE + ":\n" + x + "]\n";
	    }
	    for(DOMEncapsulatedPKIData x : this.getCertifiedRoles()) {
		dump += "[" + TAG_CERTIFIEDROLES + ":\n" + x + "]\n";
	    }
	    return dump;
	} catch(Exception e) {
	    e.printStackTrace();
	}
	return "ERROR";
    }
}

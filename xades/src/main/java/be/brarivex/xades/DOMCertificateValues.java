/*
 * Holds the certificate values of a signature and converts them to and from a XAdES
 * CertificateValues element. Reading sorts each child by local name into the encapsulated list or
 * the OtherCertificate list and then takes the optional Id attribute. marshal writes the
 * encapsulated list first, then the other list, and then sets Id. Because the two lists are kept
 * apart, an input that mixes them, such as Encapsulated, Other, Encapsulated, is written back as
 * Encapsulated, Encapsulated, Other.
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

/**
 * The XAdES CertificateValuesType: EncapsulatedX509Certificate and OtherCertificate elements,
 * plus an optional Id. The encapsulated certificates are written first.
 */
public class DOMCertificateValues extends DOMStructure {
	public static final String TAG_ENCAPSULATEDX509CERTIFICATE = "EncapsulatedX509Certificate";
	public static final String TAG_OTHERCERTIFICATE = "OtherCertificate";
	public static final String TAG_ID = "Id";

	/**
	 * The value constructor stores both lists as given, and the getters return them without
	 * copying.
	 */
	List<DOMEncapsulatedPKIData> encapsulatedX509Certificates = new ArrayList<DOMEncapsulatedPKIData>();
	List<DOMAnyType> otherCertificates = new ArrayList<DOMAnyType>();
	String id;

	/**
	 * Null lists keep the empty defaults. id may be null but not empty.
	 */
	public DOMCertificateValues(List<DOMEncapsulatedPKIData> encapsulatedX509Certificates,
			List<DOMAnyType> otherCertificates, String id) {
		if (encapsulatedX509Certificates != null)
			this.encapsulatedX509Certificates = encapsulatedX509Certificates;
		if (otherCertificates != null)
			this.otherCertificates = otherCertificates;
		// A null id means no Id attribute; an empty string is refused.
		if (id != null && id.length() < 1) {
			throw new IllegalArgumentException("id is empty");
		}
		this.id = id;
	}

	public DOMCertificateValues(Element elem, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		DOMUtils.checkName(elem, null, xadesNS);
		for (Element child = DOMUtils.getFirstChildElement(elem); child != null; child = DOMUtils.getNextSiblingElement(child)) {
			// Only the local name is compared here; the element is then handed to
			// DOMEncapsulatedPKIData to be read.
			if (child.getLocalName().equals(TAG_ENCAPSULATEDX509CERTIFICATE)) {
				encapsulatedX509Certificates.add(new DOMEncapsulatedPKIData(child, context));
			} else {
				// Any other child must be an OtherCertificate in the XAdES namespace, otherwise
				// reading fails.
				DOMUtils.checkName(child, TAG_OTHERCERTIFICATE, xadesNS);
				otherCertificates.add(new DOMAnyType(child, context));
			}
		}
		id = DOMUtils.getAttributeValue(elem, TAG_ID);
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		Element certValuesElem = DOMUtils.createElement(doc, localName,
				XAdESContext.getXadesNS(context), XAdESContext.getXadesNSPrefix(context));
		// Each item writes its own child element under the name given here.
		for (DOMEncapsulatedPKIData cert : encapsulatedX509Certificates) {
			cert.marshal(certValuesElem, TAG_ENCAPSULATEDX509CERTIFICATE, context);
		}
		for (DOMAnyType cert : otherCertificates) {
			cert.marshal(certValuesElem, TAG_OTHERCERTIFICATE, context);
		}
		DOMUtils.setAttributeID(certValuesElem, TAG_ID, id);
		parent.appendChild(certValuesElem);
	}

	public List<DOMEncapsulatedPKIData> getEncapsulatedX509Certificates() {
		return encapsulatedX509Certificates;
	}

	public List<DOMAnyType> getOtherCertificates() {
		return otherCertificates;
	}

	public String getId() {
		return id;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = "";
			if (getId() != null)
				dump += "attribute " + TAG_ID + "=" + getId() + "\n";
			for (DOMEncapsulatedPKIData cert : getEncapsulatedX509Certificates())
				dump += "[" + TAG_ENCAPSULATEDX509CERTIFICATE + ":\n" + cert + "]\n";
			for (DOMAnyType cert : getOtherCertificates())
				dump += "[" + TAG_OTHERCERTIFICATE + ":\n" + cert + "]\n";
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

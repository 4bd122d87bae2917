/*
 * Holds the optional address parts of a signature production place as four strings, where an empty
 * string means the part is absent. The element constructor reads them from child elements, marshal
 * writes only the non-empty ones, and toString lists the non-empty ones. No field is ever null, so
 * the length checks throughout are direct.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMSignatureProductionPlace extends DOMStructure {

	public static final String TAG_CITY = "City";
	public static final String TAG_STATEORPROVINCE = "StateOrProvince";
	public static final String TAG_POSTALCODE = "PostalCode";
	public static final String TAG_COUNTRYNAME = "CountryName";

	/**
	 * Initialised empty so fields stay non-null even when the element constructor finds no
	 * matching child.
	 */
	String city = new String();
	String stateOrProvince = new String();
	String postalCode = new String();
	String countryName = new String();

	public DOMSignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName) {
		// Null arguments become empty strings, which marshal treats the same as absent.
		this.city = (city == null ? new String() : city);
		this.stateOrProvince = (stateOrProvince == null ? new String() : stateOrProvince);
		this.postalCode = (postalCode == null ? new String() : postalCode);
		this.countryName = (countryName == null ? new String() : countryName);
	}


	public String getCity() {
		// Returns a new String copy rather than the stored instance.
		return new String(this.city);
	}


	public String getCountryName() {
		return new String(this.countryName);
	}


	public String getPostalCode() {
		return new String(this.postalCode);
	}


	public String getStateOrProvince() {
		return new String(this.stateOrProvince);
	}


	public DOMSignatureProductionPlace(Element el, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		DOMUtils.checkName(el, null, xadesNS);

		// Children must appear in the order City, StateOrProvince, PostalCode, CountryName, each
		// at most once; each step consumes one child only when its name matches. For example,
		// CountryName followed by City passes the first three checks untouched, consumes
		// CountryName, then stops on City as an unknown element.
		Element child = DOMUtils.getFirstChildElement(el);

		try {
			if ((child != null) && (child.getLocalName().equals("City"))) {
				DOMUtils.checkName(child, null, xadesNS);
				this.city = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}

			if ((child != null) && (child.getLocalName().equals("StateOrProvince"))) {
				DOMUtils.checkName(child, null, xadesNS);
				this.stateOrProvince = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}

			if ((child != null) && (child.getLocalName().equals("PostalCode"))) {
				DOMUtils.checkName(child, null, xadesNS);
				this.postalCode = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}

			if ((child != null) && (child.getLocalName().equals("CountryName"))) {
				DOMUtils.checkName(child, null, xadesNS);
				this.countryName = child.getTextContent();
				child = DOMUtils.getNextSiblingElement(child);
			}

			// Anything left after the four optional steps, including a duplicate or out-of-order
			// child, is rejected.
			if (child != null)
				throw new MarshalException("unknown element in SignatureProductionPlace : " + child.getLocalName());
		} catch (NullPointerException e) {
			throw new MarshalException(e);
		}
	}


	public void marshal(Node parent, String localName, DOMCryptoContext context) throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);

		String xadesNS = XAdESContext.getXadesNS(context);

		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		// When all four parts are empty nothing is appended to parent, so no empty
		// SignatureProductionPlace element is produced.
		if ((this.city.length() == 0) && (this.stateOrProvince.length() == 0) && (this.postalCode.length() == 0) && (this.countryName.length() == 0))
			return;

		Element sppElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

		// Empty parts are skipped, so an empty string read from the XML is written back as no
		// element at all.
		if (this.city.length() != 0) {
			Element cityElem = DOMUtils.createElement(doc, "City", xadesNS, xadesPrefix);
			cityElem.appendChild(doc.createTextNode(this.city));
			sppElem.appendChild(cityElem);
		}

		if (this.stateOrProvince.length() != 0) {
			Element sopElem = DOMUtils.createElement(doc, "StateOrProvince", xadesNS, xadesPrefix);
			sopElem.appendChild(doc.createTextNode(this.stateOrProvince));
			sppElem.appendChild(sopElem);
		}

		if (this.postalCode.length() != 0) {
			Element pcElem = DOMUtils.createElement(doc, "PostalCode", xadesNS, xadesPrefix);
			pcElem.appendChild(doc.createTextNode(this.postalCode));
			sppElem.appendChild(pcElem);
		}

		if (this.countryName.length() != 0) {
			Element cElem = DOMUtils.createElement(doc, "CountryName", xadesNS, xadesPrefix);
			cElem.appendChild(doc.createTextNode(this.countryName));
			sppElem.appendChild(cElem);
		}

		parent.appendChild(sppElem);
	}


	/**
	 * Each present part goes on its own line prefixed by a space; with all parts empty the result
	 * is an empty string.
	 */
	public String toString() {

		try {
			String dump = "";
			if (getCity().length() > 0)
				dump = dump + " City: " + getCity() + "\n";
			if (getStateOrProvince().length() > 0)
				dump = dump + " StateOrProvince: " + getStateOrProvince() + "\n";
			if (getPostalCode().length() > 0)
				dump = dump + " PostalCode: " + getPostalCode() + "\n";
			if (getCountryName().length() > 0)
				dump = dump + " CountryName: " + getCountryName() + "\n";

			return dump;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "ERROR";
	}
}

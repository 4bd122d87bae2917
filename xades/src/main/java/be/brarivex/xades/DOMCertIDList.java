/*
 * Identifies certificates by digest and by issuer and serial, and converts the list to and from a
 * XAdES CertIDList element. The certificate constructor hashes each certificate's DER encoding
 * with the algorithm named by the given DigestMethod and records its issuer name and serial
 * number. The element constructor reads Cert children one by one and checks their structure. Both
 * constructors reject an empty list, and marshal writes one Cert per CertID in list order, with
 * the issuer name and serial number in the XML Signature namespace under the context's ds prefix.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMDigestMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;
import org.apache.xml.security.algorithms.JCEMapper;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES CertIDListType: one or more Cert elements, each with a CertDigest and an
 * IssuerSerial (ds:X509IssuerName, ds:X509SerialNumber).
 */
public class DOMCertIDList extends DOMStructure {
	public static final String TAG_CERT = "Cert";
	public static final String TAG_CERTDIGEST = "CertDigest";
	public static final String TAG_ISSUERSERIAL = "IssuerSerial";
	public static final String TAG_X509ISSUERNAME = "X509IssuerName";
	public static final String TAG_X509SERIALNUMBER = "X509SerialNumber";

	/**
	 * One Cert element.
	 */
	public static class CertID {
		/**
		 * All three fields are required; the constructor throws NullPointerException otherwise,
		 * which lets marshal dereference them directly.
		 */
		DOMDigestAlgAndValue certDigest;
		String issuerName;
		BigInteger serialNumber;

		public CertID(DOMDigestAlgAndValue certDigest, String issuerName, BigInteger serialNumber) {
			if (certDigest == null || issuerName == null || serialNumber == null) {
				throw new NullPointerException("CertDigest, X509IssuerName and X509SerialNumber are required.");
			}
			this.certDigest = certDigest;
			this.issuerName = issuerName;
			this.serialNumber = serialNumber;
		}

		public DOMDigestAlgAndValue getCertDigest() {
			return certDigest;
		}

		public String getIssuerName() {
			return issuerName;
		}

		public BigInteger getSerialNumber() {
			return serialNumber;
		}

		public String toString() {
			return "[" + TAG_CERTDIGEST + ":\n" + certDigest + "]\n" + TAG_X509ISSUERNAME + ": " + issuerName + "\n"
					+ TAG_X509SERIALNUMBER + ": " + serialNumber + "\n";
		}
	}

	/**
	 * Order is kept from input to output; getCerts returns this list itself.
	 */
	List<CertID> certs = new ArrayList<CertID>();

	/**
	 * Each certificate's DER encoding is digested with digestMethod's algorithm.
	 */
	public DOMCertIDList(List<X509Certificate> certificates, DOMDigestMethod digestMethod)
			throws GeneralSecurityException {
		if (certificates == null || certificates.size() < 1) {
			throw new IllegalArgumentException("CertIDList may not be empty.");
		}
		// Loads the XML Security library's algorithm tables so that JCEMapper can map the digest
		// URI to a Java algorithm name.
		org.apache.xml.security.Init.init();
		// One MessageDigest serves all certificates; digest() resets it after each call, so each
		// certificate gets its own hash.
		MessageDigest md = MessageDigest.getInstance(JCEMapper.translateURItoJCEID(digestMethod.getAlgorithm()));
		for (X509Certificate cert : certificates) {
			// getName() gives the issuer in RFC 2253 form, which is the string written as
			// X509IssuerName.
			certs.add(new CertID(new DOMDigestAlgAndValue(digestMethod, md.digest(cert.getEncoded())),
					cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
		}
	}

	public DOMCertIDList(Element elem, DOMCryptoContext context) throws MarshalException {
		String xadesNS = XAdESContext.getXadesNS(context);
		DOMUtils.checkName(elem, null, xadesNS);
		try {
			// Every element child must be a Cert; the loop ends when there is no further sibling
			// element.
			for (Element certElem = DOMUtils.getFirstChildElement(elem); certElem != null; certElem = DOMUtils.getNextSiblingElement(certElem)) {
				DOMUtils.checkName(certElem, TAG_CERT, xadesNS);
				Element digestElem = DOMUtils.getFirstChildElement(certElem);
				DOMUtils.checkName(digestElem, TAG_CERTDIGEST, xadesNS);
				Element issuerSerialElem = DOMUtils.getNextSiblingElement(digestElem);
				DOMUtils.checkName(issuerSerialElem, TAG_ISSUERSERIAL, xadesNS);
				Element issuerNameElem = DOMUtils.getFirstChildElement(issuerSerialElem);
				// The issuer name and serial number are checked against the XML Signature
				// namespace, not the XAdES one.
				DOMUtils.checkName(issuerNameElem, TAG_X509ISSUERNAME, XMLSignature.XMLNS);
				Element serialElem = DOMUtils.getNextSiblingElement(issuerNameElem);
				DOMUtils.checkName(serialElem, TAG_X509SERIALNUMBER, XMLSignature.XMLNS);
				// Rejects any element that follows IssuerSerial within a Cert.
				if (DOMUtils.getNextSiblingElement(issuerSerialElem) != null) {
					throw new MarshalException("Invalid Cert element.");
				}
				// Example: a serial text of " 1234 " is trimmed and becomes BigInteger 1234, while
				// "12a" throws NumberFormatException, which is wrapped below.
				certs.add(new CertID(new DOMDigestAlgAndValue(digestElem, context), issuerNameElem.getTextContent(),
						new BigInteger(serialElem.getTextContent().trim())));
			}
		} catch (NumberFormatException e) {
			throw new MarshalException(e);
		}
		// Reached only when elem has no element children at all.
		if (certs.size() < 1) {
			throw new MarshalException("CertIDList doesn't contain any Cert.");
		}
	}

	@Override
	public void marshal(Node parent, String localName, DOMCryptoContext context)
			throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);
		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);
		String dsPrefix = XAdESContext.getDSIGNSPrefix(context);

		Element certIDListElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		for (CertID cert : certs) {
			Element certElem = DOMUtils.createElement(doc, TAG_CERT, xadesNS, xadesPrefix);
			// CertDigest is written first and IssuerSerial second, the order the parser expects.
			cert.certDigest.marshal(certElem, TAG_CERTDIGEST, context);
			Element issuerSerialElem = DOMUtils.createElement(doc, TAG_ISSUERSERIAL, xadesNS, xadesPrefix);
			Element issuerNameElem = DOMUtils.createElement(doc, TAG_X509ISSUERNAME, XMLSignature.XMLNS, dsPrefix);
			issuerNameElem.appendChild(doc.createTextNode(cert.issuerName));
			issuerSerialElem.appendChild(issuerNameElem);
			Element serialElem = DOMUtils.createElement(doc, TAG_X509SERIALNUMBER, XMLSignature.XMLNS, dsPrefix);
			serialElem.appendChild(doc.createTextNode(cert.serialNumber.toString()));
			issuerSerialElem.appendChild(serialElem);
			certElem.appendChild(issuerSerialElem);
			certIDListElem.appendChild(certElem);
		}
		parent.appendChild(certIDListElem);
	}

	public List<CertID> getCerts() {
		return certs;
	}

	/**
	 * Debug dump. Any failure returns "ERROR" instead of throwing.
	 */
	@Override
	public String toString() {
		try {
			String dump = "";
			for (CertID cert : certs) {
				dump += "[" + TAG_CERT + ":\n" + cert + "]\n";
			}
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

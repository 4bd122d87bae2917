/*
 * Round-trip tests for the XAdES property classes: each test builds property objects, marshals
 * them under the root of a fresh DOM document, writes the document to text and parses it back,
 * then rebuilds the objects from the parsed elements and compares their toString dumps with the
 * originals. setUp runs before every test and gives it an empty document whose root binds the
 * xades and ds prefixes, a SHA-256 digest method, an inclusive canonicalization method, the signer
 * certificate from a PKCS12 store and a fixed UTC signing time. The last test instead reorders
 * children in the live DOM and expects each reader to refuse the result with a MarshalException.
 */
package be.brarivex.xades;

import static org.junit.jupiter.api.Assertions.*;

import abc.xades.dom.DOMXAdESProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jcp.xml.dsig.internal.dom.DOMCanonicalizationMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMDigestMethod;
import org.apache.jcp.xml.dsig.internal.dom.DOMTransform;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Marshal, write, read back and parse the XAdES property trees.
 */
class PropertiesRoundTripTest {
	static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * The subclass is anonymous because the DOMCryptoContext constructor is protected; the
	 * instance carries the namespace prefix map passed to every marshal call.
	 */
	DOMCryptoContext context = new DOMCryptoContext() {};
	/**
	 * Built with the XAdES provider, so the digest, canonicalization and transform objects it
	 * makes must be the DOM classes the casts in setUp and the tests expect.
	 */
	XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new DOMXAdESProvider());
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	Document doc;
	Element root;
	DOMDigestMethod sha256;
	DOMCanonicalizationMethod c14n;
	X509Certificate cert;
	GregorianCalendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

	@BeforeEach
	void setUp() throws Exception {
		// Marshalled elements in the XAdES namespace take the prefix registered here.
		context.putNamespacePrefix(XADES_NS, "xades");
		// Without namespace awareness the document parsed back in reread would carry no namespace
		// URIs on its elements.
		dbf.setNamespaceAware(true);
		doc = dbf.newDocumentBuilder().newDocument();
		root = doc.createElementNS("urn:test", "root");
		// Both prefixes used by marshalled children are bound on the root, so the bindings are
		// present in the text that reread parses.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NS);
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", XMLSignature.XMLNS);
		doc.appendChild(root);
		sha256 = (DOMDigestMethod) factory.newDigestMethod(DigestMethod.SHA256, null);
		c14n = (DOMCanonicalizationMethod) factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The path is relative, so the tests must run with the xades module as working directory
		// and the stubs directory beside it.
		try (InputStream in = new FileInputStream("../stubs/pki/signer.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		cert = (X509Certificate) keyStore.getCertificate("signer");
		time.set(2026, 11, 17, 10, 30, 5);
		// Setting the six date and time fields leaves the milliseconds of the construction instant
		// in place, so they are cleared to make the signing time identical in every run and
		// comparable after the round trip.
		time.set(GregorianCalendar.MILLISECOND, 0);
	}

	/** The root element as written to text and parsed again */
	Element reread() throws Exception {
		StringWriter xml = new StringWriter();
		// An identity transform writes the whole document, so the readers only ever see what
		// survived serialization to text.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
	}

	/**
	 * The value has the 32-byte length of a SHA-256 digest with only its first byte set, so
	 * digest(2) gives {2, 0, ..., 0} and each fill yields a distinct value.
	 */
	DOMDigestAlgAndValue digest(int fill) {
		byte[] value = new byte[32];
		value[0] = (byte) fill;
		return new DOMDigestAlgAndValue(sha256, value);
	}

	/**
	 * Wraps a single text node, which the readers later dump as that text followed by a newline.
	 */
	DOMAnyType anyType(String text) {
		return new DOMAnyType(List.<Node>of(doc.createTextNode(text)));
	}

	@Test
	void signedPropertiesSurviveRoundTrip() throws Exception {
		// Policy with an OID given as a URN plus a description and one document reference, one
		// exclusive canonicalization transform, digest(1) and three qualifiers of different kinds;
		// their order matters to the instanceof check on index 1 below.
		DOMSignaturePolicyIdentifier policy = new DOMSignaturePolicyIdentifier(
				new DOMObjectIdentifier(URI.create("urn:oid:1.2.616.1"), "OIDAsURN", "Polityka podpisu", List.of(URI.create("http://example.com/policy.pdf"))),
				List.of((DOMTransform) factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
				digest(1),
				List.of(new DOMSPURI(URI.create("http://example.com/spuri")), new DOMSPUserNotice("Centrast", List.of(BigInteger.ONE, BigInteger.TWO), "Tekst"),
						new DOMSigPolicyQualifier(List.<Node>of(doc.createTextNode("Opis")))));
		// One claimed role holding text and one certified role as encapsulated bytes with an
		// encoding URI and the id role-1.
		DOMSignerRole role = new DOMSignerRole(List.of(new DOMClaimedRole(List.<Node>of(doc.createTextNode("Prezes")))),
				List.of(new DOMEncapsulatedPKIData(new byte[] {1, 2, 3}, URI.create(DOMEncapsulatedPKIData.DER_ENCODING_v122_URI), "role-1")));
		DOMSignedSignatureProperties signatureProperties = new DOMSignedSignatureProperties(time,
				new DOMCertIDList(List.of(cert), sha256), policy, new DOMSignatureProductionPlace("Kraków", "małopolskie", "30-001", "PL"), role, "ssp-1");
		DOMCommitmentTypeIndication commitment = new DOMCommitmentTypeIndication(
				new DOMObjectIdentifier(URI.create("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin"), null, null, null), List.of(URI.create("#ref-1")), null);
		DOMXadESTimeStamp timeStamp = new DOMXadESTimeStamp(DOMSignedDataObjectProperties.TAG_INDIVIDUALDATAOBJECTSTIMESTAMP,
				List.of(new DOMInclude(URI.create("#ref-1"), true)), c14n, List.of(new DOMEncapsulatedPKIData(new byte[] {4, 5}, null, null)), null, "ts-1", doc, context);
		DOMSignedProperties properties = new DOMSignedProperties(signatureProperties, new DOMSignedDataObjectProperties(
				List.of(new DOMDataObjectFormat("Faktura", null, "text/xml", null, URI.create("#ref-1"))), List.of(commitment), List.of(timeStamp), "sdop-1"), "sp-1");
		properties.marshal(root, "SignedProperties", context);
		// A second tree holding only the signing time, with no ids and no optional parts, is
		// written under the same root so a minimal element is read back as well.
		new DOMSignedProperties(new DOMSignedSignatureProperties(time, null, null, null, null, null), null, null).marshal(root, "SignedProperties", context);

		Element readRoot = reread();
		assertNull(new DOMSignedProperties(DOMUtils.getFirstChildElement(readRoot), context).getId());
		DOMSignedProperties read = new DOMSignedProperties(DOMUtils.getNextSiblingElement(DOMUtils.getFirstChildElement(readRoot)), context);
		DOMSignedSignatureProperties readSignature = read.getSignedSignatureProperties();
		assertEquals("sp-1", read.getId());
		assertEquals("ssp-1", readSignature.getId());
		assertEquals(time.getTimeInMillis(), readSignature.getSigningTime().getTimeInMillis());
		// The property classes are compared through their toString dumps, so these checks only
		// cover what each dump prints.
		assertEquals(signatureProperties.getSigningCertificate().toString(), readSignature.getSigningCertificate().toString());
		assertEquals(policy.toString(), readSignature.getSignaturePolicyIdentifier().toString());
		// The second qualifier must come back as the user-notice subtype and not as a generic
		// qualifier.
		assertTrue(readSignature.getSignaturePolicyIdentifier().getSignaturePolicyId().getSigPolicyQualifiers().get(1) instanceof DOMSPUserNotice);
		assertEquals(signatureProperties.getSignatureProductionPlace().toString(), readSignature.getSignatureProductionPlace().toString());
		assertEquals(role.toString(), readSignature.getSignerRole().toString());
		// Makes sure the dump includes the id of the encapsulated data, so the equality above
		// really checks it.
		assertTrue(role.toString().contains("attribute Id=role-1"));
		assertEquals(properties.getSignedDataObjectProperties().toString(), read.getSignedDataObjectProperties().toString());
		assertEquals(List.of(URI.create("#ref-1")), read.getSignedDataObjectProperties().getCommitmentTypeIndications().get(0).getObjectReferences());
	}

	@Test
	void unsignedPropertiesSurviveRoundTrip() throws Exception {
		DOMUnsignedProperties properties = new DOMUnsignedProperties("up-1", doc, context);
		// The element is attached before the add and set calls below; the reread later sees their
		// results, so these calls must write into UPElem directly.
		root.appendChild(properties.UPElem);
		DOMUnsignedSignatureProperties signatureProperties = properties.getOrCreateUnsignedSignatureProperties();
		// Two encapsulated tokens, only the first with an id; the dump check below looks for
		// tst-1.
		signatureProperties.addSignatureTimeStamp(List.of(new DOMInclude(URI.create("#sig-1"))), c14n,
				List.of(new DOMEncapsulatedPKIData(new byte[] {7, 7}, null, "tst-1"), new DOMEncapsulatedPKIData(new byte[] {8}, null, null)), null, "sts-1");
		signatureProperties.addCompleteCertificateRefs(new DOMCompleteCertificateRefs(new DOMCertIDList(List.of(cert), sha256), "ccr-1"));
		// One CRL reference, two OCSP references (the first giving a name string, the second bytes
		// and a digest instead) and one other reference, so every list of the revocation refs is
		// filled.
		DOMCompleteRevocationRefs revocationRefs = new DOMCompleteRevocationRefs(
				List.of(new DOMCRLRef(digest(2), "CN=CZiC Centrast SA", time, BigInteger.TEN)),
				List.of(new DOMOCSPRef("CN=OCSP", null, time, null), new DOMOCSPRef(null, new byte[] {9}, time, digest(3))),
				List.of(anyType("inna")), "crr-1");
		signatureProperties.addCompleteRevocationRefs(revocationRefs);
		signatureProperties.addCertificateValues(new DOMCertificateValues(List.of(new DOMEncapsulatedPKIData(cert.getEncoded(), null, "c-1")), List.of(anyType("inny")), "cv-1"));
		signatureProperties.addRevocationValues(new DOMRevocationValues(List.of(new DOMEncapsulatedPKIData(new byte[] {1}, null, null)),
				List.of(new DOMEncapsulatedPKIData(new byte[] {2}, null, null)), List.of(anyType("inna")), "rv-1"));
		properties.setUnsignedDataObjectProperties(new DOMUnsignedDataObjectProperties(List.of(anyType("dane")), "udop-1"));
		DOMReferenceInfo referenceInfo = new DOMReferenceInfo(sha256, new byte[] {5, 6}, "ri-1", URI.create("#ref-1"));
		// Marshalled after UPElem was appended, so it is read back below as the next sibling of
		// the first element child.
		referenceInfo.marshal(root, "ReferenceInfo", context);

		Element readRoot = reread();
		DOMUnsignedProperties read = new DOMUnsignedProperties(DOMUtils.getFirstChildElement(readRoot), context);
		// two of the classes have no dump of their own: their identity hashes are left out
		String dump = read.toString().replaceAll("@\\p{XDigit}+]", "]");
		// For example a dump segment ending in "Foo@1b6d3586]" becomes "Foo]" on both sides before
		// the comparison.
		assertEquals(properties.toString().replaceAll("@\\p{XDigit}+]", "]"), dump);
		// The dump is passed as the failure message so a missing part can be seen directly.
		assertTrue(dump.contains("attribute Id=tst-1") && dump.contains("attribute Id=cv-1") && dump.contains("[OtherValue:\ninna"), dump);
		Iterator<DOMCompleteRevocationRefs> refs = read.getUnsignedSignatureProperties().getCompleteRevocationRefss();
		DOMCompleteRevocationRefs readRefs = refs.next();
		// Exactly one CompleteRevocationRefs was added, so the iterator must end after it.
		assertFalse(refs.hasNext());
		assertEquals("crr-1", readRefs.id);
		assertEquals(revocationRefs.cRLRefs.toString(), readRefs.cRLRefs.toString());
		assertEquals(revocationRefs.oCSPRefs.toString(), readRefs.oCSPRefs.toString());
		assertEquals(revocationRefs.otherRefs.toString(), readRefs.otherRefs.toString());
		assertEquals("dane\n", read.getUnsignedDataObjectProperties().getUnsignedDataObjectProperties().get(0).toString());
		assertEquals(referenceInfo.toString(), new DOMReferenceInfo(DOMUtils.getNextSiblingElement(DOMUtils.getFirstChildElement(readRoot)), context).toString());
	}

	@Test
	void childrenOutOfOrderAreRejected() throws Exception {
		// SignedSignatureProperties with a signing time and a signer role, so its element has two
		// children to swap.
		new DOMSignedSignatureProperties(time, null, null, null,
				new DOMSignerRole(List.of(new DOMClaimedRole(List.<Node>of(doc.createTextNode("Prezes")))), null), null)
				.marshal(root, "SignedSignatureProperties", context);
		new DOMCompleteRevocationRefs(List.of(new DOMCRLRef(digest(2), null, null, null)), List.of(new DOMOCSPRef("CN=OCSP", null, time, null)), null, null)
				.marshal(root, "CompleteRevocationRefs", context);
		// The list holds a single certificate, which is why the Cert element's own children are
		// rotated as well further down.
		new DOMCertIDList(List.of(cert), sha256).marshal(root, "CertRefs", context);
		for (Element elem = DOMUtils.getFirstChildElement(root); elem != null; elem = DOMUtils.getNextSiblingElement(elem)) {
			// Moving the last child before the first swaps the two children of an element that has
			// two; the sibling walk is unaffected because only children change.
			elem.insertBefore(elem.getLastChild(), elem.getFirstChild());
		}
		Element signatureProperties = DOMUtils.getFirstChildElement(root);
		Element revocationRefs = DOMUtils.getNextSiblingElement(signatureProperties);
		Element certRefs = DOMUtils.getNextSiblingElement(revocationRefs);
		Element cert = DOMUtils.getFirstChildElement(certRefs);
		cert.insertBefore(cert.getLastChild(), cert.getFirstChild());
		// Each reader is expected to check child order, not just presence, and throw a
		// MarshalException on the swapped elements.
		assertThrows(MarshalException.class, () -> new DOMSignedSignatureProperties(signatureProperties, context));
		assertThrows(MarshalException.class, () -> new DOMCompleteRevocationRefs(revocationRefs, context));
		assertThrows(MarshalException.class, () -> new DOMCertIDList(certRefs, context));
	}
}

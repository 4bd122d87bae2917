/*
 * Exercises loading, signing and verifying XmlSignedDoc end to end, using a PKCS12 signer store, a
 * root store supplied through a security provider, and a stub server that answers CRL fetches
 * through the HTTP proxy system properties. Most tests build a signed document with signedDoc,
 * write it to a temporary folder and reload it with saveAndLoad. In this way verification runs on
 * the parsed file, not on the DOM that was signed. Signing and verification options are global
 * static state, so tests that change them restore the previous values in finally blocks. The
 * revocation test swaps the proxy port to a second server, then points it back at the shared one.
 */
package abc.xades;

import static org.junit.jupiter.api.Assertions.*;

import abc.xades.utils.GeneralException;

import be.brarivex.xades.DOMCommitmentTypeIndication;
import be.brarivex.xades.DOMSignedProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.StubServer;
import stubs.WindowsRootProvider;

class XmlSignedDocTest {
	/**
	 * Relative to the working directory of the test run; the stores, CRL folders and TSA key are
	 * all read from here.
	 */
	static final String PKI = "../stubs/pki/";
	/**
	 * Namespace used to find the XAdES SignedProperties element in a signature.
	 */
	static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * A fresh folder for each test. saveAndLoad writes here, so it also becomes the loaded
	 * document's base URI.
	 */
	@TempDir
	Path dir;

	/** The root store and the CRL server that each verification's certificate path is built from */
	static StubServer crlServer;

	/**
	 * Runs once before all tests, so every verification builds its certificate path from the same
	 * root store and the same CRL source.
	 */
	@BeforeAll
	static void startRootStoreAndCrlServer() throws Exception {
		Security.addProvider(new WindowsRootProvider());
		System.setProperty("windows.root.keystore", PKI + "windows-root.p12");
		crlServer = crlServer("crl");
	}

	@AfterAll
	static void stopCrlServer() {
		// The proxy properties are global JVM state and are set by crlServer, so they are cleared
		// once all tests have finished.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		crlServer.stop();
	}

	/** A CRL server answering from the folder, made the proxy of the CRL fetch */
	static StubServer crlServer(String crlFolder) throws Exception {
		StubServer server = new StubServer(0, new File(PKI + crlFolder), new File(PKI + "tsa.p12"), "changeit".toCharArray());
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The stub server's port is read back and published as the JVM-wide HTTP proxy, which
		// sends HttpURLConnection traffic to the stub.
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		return server;
	}

	/**
	 * The signer key and certificate are stored under the alias signer with password changeit,
	 * which the tests use throughout.
	 */
	static KeyStore signerStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(PKI + "signer.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore;
	}

	/** A new document signed with the test signer's key. */
	static XmlSignedDoc signedDoc(CommitmentTypeIndication commitments, String... roles) throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		doc.create("invoice", "urn:test", "t");
		// The root text node becomes the signed data, which the tamper test later changes from 100
		// PLN to 900 PLN.
		doc.doc.getDocumentElement().appendChild(doc.doc.createTextNode("100 PLN"));
		doc.setKeyStore(signerStore());
		doc.addSignature().sign("signer", "changeit".toCharArray(), commitments, roles);
		return doc;
	}

	/**
	 * Saving and then loading into a new XmlSignedDoc makes verification depend only on what was
	 * written to the file.
	 */
	XmlSignedDoc saveAndLoad(XmlSignedDoc signed) throws Exception {
		File file = dir.resolve("signed.xml").toFile();
		signed.save(file.getPath());
		XmlSignedDoc doc = new XmlSignedDoc();
		doc.load(file);
		return doc;
	}

	/**
	 * Parses the first XAdES SignedProperties element under the signature node with an empty
	 * crypto context.
	 */
	static DOMSignedProperties signedProperties(XAdESObject signature) throws Exception {
		Element elem = (Element) ((Element) signature.signatureNode).getElementsByTagNameNS(XADES_NS, "SignedProperties").item(0);
		return new DOMSignedProperties(elem, new DOMCryptoContext() {});
	}

	@Test
	void loadFindsSignatures() throws Exception {
		XmlSignedDoc doc = saveAndLoad(signedDoc(null));
		assertTrue(doc.isSigned());
		assertEquals(1, doc.signatures.size());
		Node node = doc.doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertSame(doc.signatures.get(0), doc.findSignature(node));
		// The base URI of a loaded file is the URI of its folder, and each signature object
		// inherits it.
		assertEquals(dir.toFile().toURI().toString(), doc.getBaseURI());
		assertEquals(doc.getBaseURI(), doc.signatures.get(0).baseURI);
		// A later load replaces the signature list, so the signature added here is gone and only
		// the file's single signature remains.
		doc.addSignature();
		doc.load(dir.resolve("signed.xml").toFile());
		assertEquals(1, doc.signatures.size());
	}

	@Test
	void createMakesRootInNamespace() throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		doc.create("doc", "urn:x", "p");
		Element root = doc.doc.getDocumentElement();
		assertEquals("p:doc", root.getTagName());
		assertEquals("urn:x", root.getNamespaceURI());
		assertFalse(doc.isSigned());
	}

	/**
	 * The claimed role contains non-ASCII letters, so the test also checks that they survive save
	 * and load.
	 */
	@Test
	void signedDocumentVerifiesAndTamperedDoesNot() throws Exception {
		StringWriter log = new StringWriter();
		XmlSignedDoc signed = signedDoc(null, "Główny księgowy");
		signed.setWriter(log);
		assertTrue(signed.isModified());
		XmlSignedDoc loaded = saveAndLoad(signed);
		// Saving clears the modified flag on the document that was saved.
		assertFalse(signed.isModified());
		SignatureStatus status = loaded.signatures.get(0).verify();
		assertTrue(status.coreValid && status.signatureValid);
		assertTrue(status.signingCertificate.getSubjectX500Principal().getName().endsWith("CN=Test Signer"));
		// Two references are expected in this signature; the tamper check below tells them apart
		// by index.
		assertEquals(2, status.refsStatus.size());
		assertTrue(loaded.verify());
		assertTrue(log.toString().contains("SignatureMethod: http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
		assertTrue(log.toString().contains("SignatureValue: valid"));
		assertEquals("Główny księgowy", signedProperties(loaded.signatures.get(0)).getSignedSignatureProperties()
				.getSignerRole().getClaimedRoles().get(0).getContent().get(0).getTextContent());

		// Only the signed data changes, so SignedInfo and its signature value stay intact. As a
		// result signatureValid stays true while the first reference's digest and core validity
		// fail.
		loaded.doc.getDocumentElement().getFirstChild().setNodeValue("900 PLN");
		XmlSignedDoc tampered = saveAndLoad(loaded);
		status = tampered.signatures.get(0).verify();
		assertFalse(status.coreValid);
		assertTrue(status.signatureValid);
		assertFalse(status.refsStatus.get(0).refValidDigest);
		assertTrue(status.refsStatus.get(1).refValidDigest);
		assertFalse(tampered.verify());
	}

	@Test
	void verifyWithoutKeyInfoIsAbandoned() throws Exception {
		XmlSignedDoc doc = signedDoc(null);
		Node keyInfo = doc.doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo").item(0);
		// Without KeyInfo no verification key is available. verify then records an abandonment
		// cause instead of reporting a signature result.
		keyInfo.getParentNode().removeChild(keyInfo);
		SignatureStatus status = doc.signatures.get(0).verify();
		assertNotNull(status.abandonmentCause);
		assertFalse(status.coreValid || status.signatureValid);
		assertFalse(doc.verify());
	}

	@Test
	void commitmentsAreWrittenIntoSignature() throws Exception {
		File qualifierFile = dir.resolve("terms.pdf").toFile();
		// The qualifier file holds nine fixed bytes, and the second commitment is compared with a
		// fixed string.
		Files.write(qualifierFile.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
		CommitmentTypeIndication commitments = new CommitmentTypeIndication();
		commitments.addCommitmentTypeIndication(CommitmentTypeIndication.StdCommitmentType.ProofOfApproval, "zatwierdzam");
		commitments.addCommitmentTypeIndication("urn:oid:1.2.3.4", qualifierFile.getPath(), "application/pdf");
		XmlSignedDoc doc = saveAndLoad(signedDoc(commitments));
		assertTrue(doc.verify());
		List<DOMCommitmentTypeIndication> read = signedProperties(doc.signatures.get(0))
				.getSignedDataObjectProperties().getCommitmentTypeIndications();
		assertEquals(2, read.size());
		// The standard commitment type is written as its ETSI URI, and its text qualifier is
		// stored base64-encoded.
		assertEquals("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", read.get(0).getCommitmentTypeId().getIdentifier().toString());
		assertEquals("zatwierdzam", new String(Base64.getDecoder().decode(
				read.get(0).getCommitmentTypeQualifiers().get(0).getContent().get(0).getTextContent())));
		assertEquals("urn:oid:1.2.3.4", read.get(1).getCommitmentTypeId().getIdentifier().toString());
		assertEquals("AQIDBAUGBwgJ", read.get(1).getCommitmentTypeQualifiers().get(0).getContent().get(0).getTextContent());
		assertTrue(read.get(1).isAllSignedDataObjects());
	}

	/**
	 * The signature is made with the plain XML-DSig API, with RSA-SHA256, an enveloped reference
	 * and a KeyInfo holding both KeyValue and X509Data. The test shows that verify also accepts
	 * signatures made outside XAdESObject.
	 */
	@Test
	void rsaSha256SignatureWithKeyValueVerifies() throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		doc.create("doc");
		KeyStore keyStore = signerStore();
		X509Certificate cert = (X509Certificate) keyStore.getCertificate("signer");
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = factory.getKeyInfoFactory();
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
				List.of(factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
						List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null)));
		factory.newXMLSignature(signedInfo, kif.newKeyInfo(List.of(kif.newKeyValue(cert.getPublicKey()), kif.newX509Data(List.of(cert)))))
				.sign(new DOMSignContext(keyStore.getKey("signer", "changeit".toCharArray()), doc.doc.getDocumentElement()));
		assertTrue(saveAndLoad(doc).verify());
	}

	@Test
	void keyInfoFollowsOptions() throws Exception {
		// The options are global, so they are set back to the defaults in finally; otherwise they
		// would leak into later tests.
		XAdESOptions.setOption(XAdESOptions.Option.KeyValueInclude, true);
		XAdESOptions.setOption(XAdESOptions.Option.SubjectNameInclude, false);
		XAdESOptions.setOption(XAdESOptions.Option.CertPathInclude, true);
		try {
			XmlSignedDoc doc = saveAndLoad(signedDoc(null));
			assertEquals(1, doc.doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyValue").getLength());
			assertEquals(0, doc.doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509SubjectName").getLength());
			// With CertPathInclude set, two X509Certificate elements are expected instead of only
			// the signer's.
			assertEquals(2, doc.doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").getLength());
			assertTrue(doc.verify());
		} finally {
			XAdESOptions.setOption(XAdESOptions.Option.KeyValueInclude, false);
			XAdESOptions.setOption(XAdESOptions.Option.SubjectNameInclude, true);
			XAdESOptions.setOption(XAdESOptions.Option.CertPathInclude, false);
		}
	}

	@Test
	void optionsAreStoredInPreferences() throws Exception {
		XAdESOptions.setOption(XAdESOptions.Option.DataDumpLinesLimit, 3);
		XAdESOptions.setOption(XAdESOptions.Option.EmailAddressKeyword, "EMAIL");
		XAdESOptions.setOption(XAdESOptions.Option.DetailedLog, true);
		try {
			// The options are written to preferences and then read back under their option names.
			assertTrue(XAdESOptions.storeOptions());
			assertEquals(3, XAdESOptions.prefs.getInt("DataDumpLinesLimit", -1));
			assertEquals("EMAIL", XAdESOptions.prefs.get("EmailAddressKeyword", null));
			assertTrue(XAdESOptions.prefs.getBoolean("DetailedLog", false));
			// Reading a boolean option as an int gives -1.
			assertEquals(-1, XAdESOptions.getIntOption(XAdESOptions.Option.DetailedLog));
			assertTrue(new XmlSignedDoc().debugOutputEnabled);

			XmlSignedDoc doc = signedDoc(null);
			// The email keyword option changes how the email attribute is named in
			// X509SubjectName.
			assertTrue(((Element) doc.doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509SubjectName").item(0))
					.getTextContent().contains(",EMAIL=signer@example.com"));
			StringWriter report = new StringWriter();
			doc.setWriter(report);
			assertTrue(doc.signatures.get(0).verify().coreValid);
			// The report dumps the data each reference covers, so the enveloped document text is
			// expected in it.
			assertTrue(report.toString().contains("Reference URI=\"\":\n<t:invoice xmlns:t=\"urn:test\">100 PLN</t:invoice>"), report.toString());
		} finally {
			// Both the values and the stored preferences are restored, so the test values survive
			// neither in memory nor on disk.
			XAdESOptions.setOption(XAdESOptions.Option.DataDumpLinesLimit, 10);
			XAdESOptions.setOption(XAdESOptions.Option.EmailAddressKeyword, "EMAILADDRESS");
			XAdESOptions.setOption(XAdESOptions.Option.DetailedLog, false);
			XAdESOptions.storeOptions();
		}
	}

	@Test
	void signRefusesWrongPasswordAndEmptyKeyStore() throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		doc.create("doc");
		doc.setKeyStore(signerStore());
		XAdESObject signature = doc.addSignature();
		// A wrong password, an unknown alias and an empty key store all throw GeneralException and
		// leave the document unmodified.
		assertThrows(GeneralException.class, () -> signature.sign("signer", "wrong".toCharArray(), null));
		assertThrows(GeneralException.class, () -> signature.sign("nobody", "changeit".toCharArray(), null));
		KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		doc.setKeyStore(empty);
		assertThrows(GeneralException.class, () -> signature.sign("signer", "changeit".toCharArray(), null));
		assertFalse(doc.isModified());
		// The unsigned signature object added above is dropped, leaving no signatures.
		doc.removeOrphans();
		assertTrue(doc.signatures.isEmpty());
	}

	@Test
	void badSignatureStructureIsReported() throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		StringWriter report = new StringWriter();
		doc.setWriter(report);
		// A Signature element holding only an empty KeyInfo cannot be read as a signature, so load
		// throws and writes the fixed message to the report.
		String xml = "<doc><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:KeyInfo/></ds:Signature></doc>";
		assertThrows(GeneralException.class, () -> doc.load(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		assertEquals("Struktura podpisu nr 1 niepoprawna!", report.toString());
	}

	@Test
	void certPathIsBuiltFromRootStoreAndCrl() throws Exception {
		XmlSignedDoc doc = signedDoc(null);
		// Debug output makes verify report the certificate path it built.
		doc.setDebug(true);
		StringWriter report = new StringWriter();
		doc.setWriter(report);
		assertTrue(doc.verify());
		assertTrue(report.toString().contains("Path contents[1]:\n  Subject: C=PL, O=Test, EMAILADDRESS=signer@example.com, CN=Test Signer"));

		// This server takes over the proxy port, so the next path build fetches its CRL and fails
		// with CertPathBuilderException.
		StubServer revoking = crlServer("revoked");
		try {
			report.getBuffer().setLength(0);
			SignatureStatus status = doc.signatures.get(0).verify();
			assertTrue(status.abandonmentCause.getCause() instanceof CertPathBuilderException);
			assertFalse(status.coreValid || status.signatureValid);
			assertFalse(doc.verify());
			assertTrue(report.toString().contains("CertPathBuilderException"));
		} finally {
			revoking.stop();
			// Points the proxy back at the shared server, which stopCrlServer stops after all
			// tests have run.
			System.setProperty("http.proxyPort", Integer.toString(crlServer.getPort()));
		}
	}
}

/*
 * Wraps one XML signature of an XmlSignedDoc, using a factory backed by DOMXAdESProvider. The
 * constructor parses an existing ds:Signature node. sign builds a new signature over the whole
 * document plus a xades:SignedProperties block and appends it under the root element. verify
 * parses the node again, selects a key through SignatureStatus and validates it; key-selection and
 * validation failures are recorded in the returned status instead of being thrown. signature and
 * signatureNode are public and are replaced by both sign and verify. Progress lines go to
 * DOMSignatureMethod.logWriter when it is set, and reports go to the owner.
 */
package abc.xades;

import abc.org.jcp.xml.dsig.internal.dom.DOMSignatureMethod;
import abc.xades.dom.DOMXAdESProvider;
import abc.xades.utils.GeneralException;

import be.brarivex.xades.DOMCertIDList;
import be.brarivex.xades.DOMClaimedRole;
import be.brarivex.xades.DOMSignedDataObjectProperties;
import be.brarivex.xades.DOMSignedProperties;
import be.brarivex.xades.DOMSignedSignatureProperties;
import be.brarivex.xades.DOMSignerRole;
import be.brarivex.xades.DOMUtils;
import be.brarivex.xades.XAdESContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.jcp.xml.dsig.internal.dom.DOMDigestMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One ds:Signature of an {@code XmlSignedDoc}: an existing one, read from its node, or a new one,
 * made by {@code sign(...)} as an enveloped XAdES-BES signature of the whole document.
 */
public class XAdESObject {
	static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";
	/**
	 * A single provider instance is shared by all objects, while each XAdESObject builds its own
	 * factory from it.
	 */
	static final Provider provider = new DOMXAdESProvider();

	XmlSignedDoc owner;
	/** The signature as read or made; null until a new signature is made */
	public XMLSignature signature;
	/** The ds:Signature element in the owner's document; null until a new signature is made */
	public Node signatureNode;
	/**
	 * The URI is copied from the owner at construction, so a later change to owner.baseURI does
	 * not reach this object.
	 */
	String baseURI;
	private final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", provider);

	/**
	 * @param node a ds:Signature element, or null for a new signature, not yet made
	 * @throws MarshalException the signature's structure is not correct
	 */
	public XAdESObject(XmlSignedDoc owner, Node node) throws GeneralException, MarshalException {
		this.owner = owner;
		baseURI = owner.baseURI;
		if (node != null) {
			signature = factory.unmarshalXMLSignature(new DOMStructure(node));
			signatureNode = node;
		}
	}

	/**
	 * Signs the whole document with the key and certificate chain under alias in the owner's keystore
	 * and appends the signature to the document's root element.
	 * @param commitments commitment type indications of the signer, may be null
	 * @param claimedRoles roles claimed by the signer
	 * @throws GeneralException no keystore, no key under alias, a wrong password, or a failure of
	 * signing
	 */
	public void sign(String alias, char[] password, CommitmentTypeIndication commitments, String... claimedRoles) throws GeneralException {
		KeyStore keyStore = owner.getKeyStore();
		try {
			// A null or empty keystore is rejected before any lookup is made; an unloaded store
			// makes size() throw KeyStoreException, which leaves as GeneralException through the
			// GeneralSecurityException catch.
			if (keyStore == null || keyStore.size() == 0) {
				throw new GeneralException("Empty keystore");
			}
			Key key = keyStore.getKey(alias, password);
			// getKey gives null for an unknown alias or for a certificate-only entry, and
			// instanceof also rejects secret keys; a wrong password throws
			// UnrecoverableKeyException instead.
			if (!(key instanceof PrivateKey)) {
				throw new GeneralException("No private key: " + alias);
			}
			Certificate[] chain = keyStore.getCertificateChain(alias);
			// Element 0 of the chain is taken as the signer's own certificate.
			X509Certificate cert = (X509Certificate) chain[0];
			// One random id links three places: the Signature Id, the QualifyingProperties Target
			// "#Signature-<uuid>", and, with its suffix, the SignedProperties Id
			// "Signature-<uuid>-SignedProperties" that the second reference points to.
			String sigId = "Signature-" + UUID.randomUUID();
			String propertiesId = sigId + "-SignedProperties";
			Element root = owner.doc.getDocumentElement();

			// Because root is given as the parent, the new ds:Signature is appended as root's last
			// child, which the signatureNode assignment after signing relies on.
			DOMSignContext signContext = new DOMSignContext(key, root);
			signContext.setBaseURI(baseURI);
			signContext.putNamespacePrefix(XMLSignature.XMLNS, XAdESContext.XMLDSIG_DEFAULT_PREFIX);
			signContext.putNamespacePrefix(XADES_NS, "xades");
			XAdESContext.setXMLSignatureProvider(signContext, provider);

			DigestMethod digestMethod = factory.newDigestMethod(DigestMethod.SHA256, null);
			// Only DSA keys get DSA-SHA1 and every other key algorithm gets RSA-SHA1, while both
			// references use the SHA-256 digest.
			String signatureMethod = key.getAlgorithm().equals("DSA") ? SignatureMethod.DSA_SHA1 : SignatureMethod.RSA_SHA1;
			List<Reference> references = new ArrayList<Reference>();
			// URI "" covers the whole document, and the enveloped transform removes this signature
			// from what is digested, so the signature can sit inside the document it signs.
			references.add(factory.newReference("", digestMethod,
					Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null));
			// The signing time, certificate digest, roles and commitments in the SignedProperties
			// are covered by the signature value only through this reference.
			references.add(factory.newReference("#" + propertiesId, digestMethod, null, SIGNED_PROPERTIES_TYPE, null));
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(signatureMethod, null), references);

			KeyInfoFactory kif = factory.getKeyInfoFactory();
			List<Object> x509Content = new ArrayList<Object>();
			// XAdESOptions flags decide what goes into X509Data: the whole chain or only the
			// signer certificate, optionally the issuer and serial, and the subject in RFC 2253
			// form with the SignatureStatus.EMAILADDRESS attribute written under the configured
			// keyword.
			if (XAdESOptions.certPathIncludeReq) {
				x509Content.addAll(Arrays.asList(chain));
			} else {
				x509Content.add(cert);
			}
			if (XAdESOptions.issuerSerialIncludeReq) {
				x509Content.add(kif.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
			}
			if (XAdESOptions.subjectNameIncludeReq) {
				x509Content.add(cert.getSubjectX500Principal().getName(X500Principal.RFC2253,
						Collections.singletonMap(SignatureStatus.EMAILADDRESS, XAdESOptions.emailAddressKeyword)));
			}
			List<XMLStructure> keyInfoContent = new ArrayList<XMLStructure>();
			if (XAdESOptions.keyNameIncludeReq) {
				keyInfoContent.add(kif.newKeyName(cert.getSubjectX500Principal().getName()));
			}
			if (XAdESOptions.keyValueIncludeReq) {
				keyInfoContent.add(kif.newKeyValue(cert.getPublicKey()));
			}
			// X509Data is always added, and it comes after the optional KeyName and KeyValue.
			keyInfoContent.add(kif.newX509Data(x509Content));

			Element qualifyingProperties = DOMUtils.createElement(owner.doc, "QualifyingProperties", XADES_NS, "xades");
			qualifyingProperties.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES_NS);
			qualifyingProperties.setAttributeNS(null, "Target", "#" + sigId);
			DOMSignerRole signerRole = null;
			if (claimedRoles.length > 0) {
				// Roles first pass through SignerRoles, and each entry of its claimedRoles becomes
				// one ClaimedRole text node; with no roles, signerRole stays null.
				SignerRoles roles = new SignerRoles();
				for (String role : claimedRoles) {
					roles.addClaimedRole(role);
				}
				List<DOMClaimedRole> domRoles = new ArrayList<DOMClaimedRole>();
				for (String role : roles.claimedRoles) {
					domRoles.add(new DOMClaimedRole(Collections.<Node>singletonList(owner.doc.createTextNode(role))));
				}
				signerRole = new DOMSignerRole(domRoles, null);
			}
			DOMSignedDataObjectProperties dataObjectProperties = null;
			// A null or empty commitment list leaves dataObjectProperties null.
			if (commitments != null && commitments.commitmentsList.size() > 0) {
				dataObjectProperties = new DOMSignedDataObjectProperties(null, commitments.commitmentsList, null, null);
			}
			// The signing time comes from the local clock, and the certificate ID digests only
			// cert with the same SHA-256 method as the references. The properties are marshalled
			// now, because the ds:Object below only wraps the finished qualifyingProperties
			// element.
			new DOMSignedProperties(new DOMSignedSignatureProperties(new GregorianCalendar(),
					new DOMCertIDList(Collections.singletonList(cert), (DOMDigestMethod) digestMethod), null, null, signerRole, null),
					dataObjectProperties, propertiesId).marshal(qualifyingProperties, "SignedProperties", signContext);

			XMLObject object = factory.newXMLObject(Collections.<XMLStructure>singletonList(new DOMStructure(qualifyingProperties)), null, null, null);
			XMLSignature newSignature = factory.newXMLSignature(signedInfo, kif.newKeyInfo(keyInfoContent),
					Collections.singletonList(object), sigId, null);
			log("SignatureMethod: " + signatureMethod);
			newSignature.sign(signContext);
			log("SignatureValue: created");
			signature = newSignature;
			// Signing failures throw before this point, so a failed sign leaves signature,
			// signatureNode and owner.modified unchanged.
			signatureNode = root.getLastChild();
			owner.modified = true;
		} catch (GeneralSecurityException e) {
			throw new GeneralException(e);
		} catch (MarshalException e) {
			throw new GeneralException(e);
		} catch (XMLSignatureException e) {
			throw new GeneralException(e);
		}
	}

	/**
	 * Verifies the signature. A failure of key selection or validation is kept in the status'
	 * {@code abandonmentCause}, and the status is then not valid.
	 */
	public SignatureStatus verify() throws KeyException, GeneralException {
		if (signatureNode == null) {
			throw new GeneralException("Signature not made");
		}
		try {
			// The signature is parsed again on every call, so the DOM as it is now is what gets
			// verified, including any edits made since construction or signing.
			signature = factory.unmarshalXMLSignature(new DOMStructure(signatureNode));
		} catch (MarshalException e) {
			throw new GeneralException(e);
		}
		SignatureStatus status = new SignatureStatus(this);
		try {
			// selectKey may throw KeySelectorException, which the catch below turns into an
			// abandoned status.
			DOMValidateContext valContext = new DOMValidateContext(status.selectKey(), signatureNode);
			valContext.setBaseURI(baseURI);
			// Every descendant element with an unqualified Id attribute is registered as an ID, so
			// that "#id" references such as the SignedProperties one resolve. A parsed DOM does
			// not treat Id as an ID attribute by itself.
			NodeList elements = ((Element) signatureNode).getElementsByTagNameNS("*", "*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element elem = (Element) elements.item(i);
				if (elem.hasAttributeNS(null, "Id")) {
					valContext.setIdAttributeNS(elem, null, "Id");
				}
			}
			// With debug output on, references keep their digested data for dumpReferences; with
			// it off, getDigestInputStream gives null and nothing is dumped.
			valContext.setProperty("javax.xml.crypto.dsig.cacheReference", owner.debugOutputEnabled);
			log("SignatureMethod: " + signature.getSignedInfo().getSignatureMethod().getAlgorithm());
			status.setValidity(signature.validate(valContext), valContext);
			log("SignatureValue: " + (status.signatureValid ? "valid" : "invalid"));
			status.saveRefsStatus(valContext);
			if (owner.debugOutputEnabled) {
				dumpReferences();
			}
		} catch (KeySelectorException e) {
			abandon(status, e);
		} catch (XMLSignatureException e) {
			abandon(status, e);
		}
		return status;
	}

	/**
	 * Marks the status invalid whatever was set before and writes the cause to the owner's report;
	 * verify still returns this partly filled status.
	 */
	private void abandon(SignatureStatus status, Exception cause) {
		status.abandonmentCause = cause;
		status.coreValid = false;
		status.signatureValid = false;
		owner.writelnReport(cause.toString());
	}

	/**
	 * Writes each reference's digested data, at most DataDumpLinesLimit lines each.
	 */
	private void dumpReferences() {
		for (Object obj : signature.getSignedInfo().getReferences()) {
			Reference ref = (Reference) obj;
			owner.writelnDebug("Reference URI=\"" + ref.getURI() + "\":");
			InputStream data = ref.getDigestInputStream();
			if (data == null) {
				continue;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
				String line;
				// The limit applies to each reference separately: with dumpLinesLimit 10 and two
				// references, up to 20 lines are written, each group under its own Reference
				// header.
				for (int i = 0; i < XAdESOptions.dumpLinesLimit && (line = reader.readLine()) != null; i++) {
					owner.writelnDebug(line);
				}
			} catch (IOException e) {
				// A read error ends only this reference's dump with a warning, and later
				// references are still dumped.
				owner.logger.warning(e.getMessage());
			}
		}
	}

	private static void log(String msg) {
		if (DOMSignatureMethod.logWriter != null) {
			try {
				// An IOException while logging is dropped, so it does not stop signing or
				// verifying.
				DOMSignatureMethod.logWriter.write(msg + "\n");
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @return {@code true} when the signature node is still in the owner's document
	 */
	public boolean isConnected() {
		// Walks up parent links; a node removed from the tree, or a null signatureNode, runs out
		// without reaching the document and gives false.
		for (Node node = signatureNode; node != null; node = node.getParentNode()) {
			if (node == owner.doc) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Holds the signature policy part of XAdES signed properties in one of two states. It is implied
 * when signaturePolicyId is null, or explicit with a SignaturePolicyId that carries the policy
 * identifier, optional transforms, the policy hash and optional qualifiers. The element
 * constructor reads the children in the fixed order SigPolicyId, Transforms, SigPolicyHash,
 * SigPolicyQualifiers, and marshal writes them back in the same order, so the two must change
 * together. Null pointers hit while walking the DOM are rethrown as MarshalException.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;
import org.apache.jcp.xml.dsig.internal.dom.DOMTransform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMSignaturePolicyIdentifier extends DOMStructure {

	public static final String TAG_SIGNATUREPOLICYID = "SignaturePolicyId";
	public static final String TAG_SIGNATUREPOLICYIMPLIED = "SignaturePolicyImplied";
	public static final String TAG_SIGPOLICYID = "SigPolicyId";
	public static final String TAG_SIGPOLICYHASH = "SigPolicyHash";
	public static final String TAG_SIGPOLICYQUALIFIERS = "SigPolicyQualifiers";
	public static final String TAG_SIGPOLICYQUALIFIER = "SigPolicyQualifier";
	public static final String TAG_TRANSFORMS = "Transforms";

	/**
	 * Null means the policy is implied; isPolicyImplied, marshal and toString all branch on this.
	 */
	SignaturePolicyId signaturePolicyId;

	public DOMSignaturePolicyIdentifier() {
		this.signaturePolicyId = null;
	}


	public DOMSignaturePolicyIdentifier(DOMObjectIdentifier sigPolicyId, List<DOMTransform> transforms, DOMDigestAlgAndValue sigPolicyHash, List<DOMSigPolicyQualifier> sigPolicyQualifiers) {
		signaturePolicyId = new SignaturePolicyId(sigPolicyId, transforms, sigPolicyHash, sigPolicyQualifiers);
	}


	/**
	 * Explicit policy data; the identifier and hash are required, and the two lists may be empty
	 * but are never null after construction.
	 */
	public static class SignaturePolicyId {
		DOMObjectIdentifier sigPolicyId;
		List<DOMTransform> transforms;
		DOMDigestAlgAndValue sigPolicyHash;
		List<DOMSigPolicyQualifier> sigPolicyQualifiers;

		public SignaturePolicyId(DOMObjectIdentifier sigPolicyId, List<DOMTransform> transforms, DOMDigestAlgAndValue sigPolicyHash, List<DOMSigPolicyQualifier> sigPolicyQualifiers) {
			// Empty defaults are overwritten only by non-null arguments; given lists are stored as
			// passed, not copied, so later changes by the caller show through.
			this.transforms = new ArrayList<DOMTransform>();
			this.sigPolicyQualifiers = new ArrayList<DOMSigPolicyQualifier>();

			if (sigPolicyId == null)
				throw new NullPointerException("SigPolicyId cannot be null");
			this.sigPolicyId = sigPolicyId;

			if (transforms != null)
				this.transforms = transforms;

			if (sigPolicyHash == null)
				throw new NullPointerException("SigPolicyHash cannot be null");
			this.sigPolicyHash = sigPolicyHash;

			if (sigPolicyQualifiers != null)
				this.sigPolicyQualifiers = sigPolicyQualifiers;
		}


		public DOMDigestAlgAndValue getSigPolicyHash() {
			return sigPolicyHash;
		}


		public List<DOMSigPolicyQualifier> getSigPolicyQualifiers() {
			return sigPolicyQualifiers;
		}


		public List<DOMTransform> getTransforms() {
			return transforms;
		}


		public DOMObjectIdentifier getSigPolicyId() {
			return sigPolicyId;
		}


		/**
		 * Any exception while building the dump is printed and replaced by the text ERROR.
		 */
		public String toString() {
			try {
				String dump = "";

				dump = dump + "[SigPolicyId:\n" + getSigPolicyId() + "]\n";

				for (Iterator it = getTransforms().iterator(); it.hasNext(); )
					dump = dump + "[Transform:\n" + it.next() + "]\n";

				dump = dump + "[SigPolicyHash:\n" + getSigPolicyHash() + "]\n";

				for (Iterator it = getSigPolicyQualifiers().iterator(); it.hasNext(); )
					dump = dump + "[SigPolicyQualifier:\n" + it.next() + "]\n";

				return dump;
			} catch (Exception e) {
				e.printStackTrace();

				return "ERROR";
			}
		}
	}


	/**
	 * Parses a SignaturePolicyIdentifier element; a first child other than SignaturePolicyId must
	 * be SignaturePolicyImplied, which leaves signaturePolicyId null.
	 */
	public DOMSignaturePolicyIdentifier(Element elem, DOMCryptoContext context) throws MarshalException {
		try {
			String xadesNS = XAdESContext.getXadesNS(context);

			DOMUtils.checkName(elem, null, xadesNS);

			// With no child element, child is null and the call on it below throws
			// NullPointerException, which the catch turns into MarshalException.
			Element child = DOMUtils.getFirstChildElement(elem);

			if (!child.getLocalName().equals(TAG_SIGNATUREPOLICYID)) {
				DOMUtils.checkName(child, TAG_SIGNATUREPOLICYIMPLIED, xadesNS);

				signaturePolicyId = null;

			} else {
				DOMUtils.checkName(child, null, xadesNS);

				Element sigPolicyIdElem = DOMUtils.getFirstChildElement(child);

				DOMUtils.checkName(sigPolicyIdElem, TAG_SIGPOLICYID, xadesNS);

				DOMObjectIdentifier sigPolicyId;

				sigPolicyId = new DOMObjectIdentifier(sigPolicyIdElem, context);

				// If SigPolicyId is the last child, nextElem is null and the Transforms test fails
				// with NullPointerException, since SigPolicyHash is required.
				Element nextElem = DOMUtils.getNextSiblingElement(sigPolicyIdElem);

				List<DOMTransform> transforms = new ArrayList<DOMTransform>();

				if (nextElem.getLocalName().equals(TAG_TRANSFORMS)) {
					// Transforms lives in the XML Signature namespace, not the XAdES one, and each
					// of its child elements becomes a DOMTransform built with the context's
					// signature provider.
					DOMUtils.checkName(nextElem, null, "http://www.w3.org/2000/09/xmldsig#");

					for (Element transformElem = DOMUtils.getFirstChildElement(nextElem); transformElem != null; transformElem = DOMUtils.getNextSiblingElement(transformElem))
						transforms.add(new DOMTransform(transformElem, context, XAdESContext.getXMLSignatureProvider(context)));

					nextElem = DOMUtils.getNextSiblingElement(nextElem);
				}

				Element sigPolicyHashElem = nextElem;

				DOMUtils.checkName(sigPolicyHashElem, TAG_SIGPOLICYHASH, xadesNS);

				DOMDigestAlgAndValue sigPolicyHash = new DOMDigestAlgAndValue(sigPolicyHashElem, context);

				List<DOMSigPolicyQualifier> sigPolicyQualifiers = new ArrayList<DOMSigPolicyQualifier>();

				// A missing SigPolicyQualifiers element is allowed and leaves the list empty.
				Element sigPolicyQualifiersElem = DOMUtils.getNextSiblingElement(sigPolicyHashElem);

				if (sigPolicyQualifiersElem != null) {
					DOMUtils.checkName(sigPolicyQualifiersElem, TAG_SIGPOLICYQUALIFIERS, xadesNS);

					for (Element sigPolicyQualifierElem = DOMUtils.getFirstChildElement(sigPolicyQualifiersElem); sigPolicyQualifierElem != null; sigPolicyQualifierElem = DOMUtils.getNextSiblingElement(sigPolicyQualifierElem)) {
						DOMUtils.checkName(sigPolicyQualifierElem, TAG_SIGPOLICYQUALIFIER, xadesNS);

						sigPolicyQualifiers.add(DOMSigPolicyQualifier.unmarshal(sigPolicyQualifierElem, context));
					}
					// Reached only when SigPolicyQualifiers has no child elements; this
					// IllegalArgumentException is not caught below, so it reaches the caller
					// unwrapped.
					if (sigPolicyQualifiers.size() == 0)
						throw new IllegalArgumentException("sigPolicyQualifiers is empty.");
				}


				signaturePolicyId = new SignaturePolicyId(sigPolicyId, transforms, sigPolicyHash, sigPolicyQualifiers);
			}
		} catch (NullPointerException e) {
			throw new MarshalException(e);
		}
	}


	/**
	 * Writes the element named localName under parent; the implied case yields a single empty
	 * SignaturePolicyImplied child.
	 */
	public void marshal(Node parent, String localName, DOMCryptoContext context) throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);

		String xadesNS = XAdESContext.getXadesNS(context);
		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);
		String dsPrefix = XAdESContext.getDSIGNSPrefix(context);

		Element signaturePolicyIdentifierElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);

		if (isPolicyImplied()) {
			Element signaturePolicyImpliedElem = DOMUtils.createElement(doc, TAG_SIGNATUREPOLICYIMPLIED, xadesNS, xadesPrefix);

			signaturePolicyIdentifierElem.appendChild(signaturePolicyImpliedElem);
		} else {
			Element signaturePolicyIdElem = DOMUtils.createElement(doc, TAG_SIGNATUREPOLICYID, xadesNS, xadesPrefix);

			signaturePolicyId.getSigPolicyId().marshal(signaturePolicyIdElem, TAG_SIGPOLICYID, context);

			// Empty transform or qualifier lists produce no wrapper element, matching the parser,
			// which treats both as optional; an empty SigPolicyQualifiers would otherwise fail to
			// parse.
			if (signaturePolicyId.getTransforms().size() > 0) {
				Element transformsElem = DOMUtils.createElement(doc, TAG_TRANSFORMS, "http://www.w3.org/2000/09/xmldsig#", dsPrefix);
				for (Iterator<DOMTransform> it = signaturePolicyId.getTransforms().iterator(); it.hasNext(); )
					it.next().marshal(transformsElem, dsPrefix, context);

				signaturePolicyIdElem.appendChild(transformsElem);
			}
			// Appended after Transforms so the child order matches what the constructor expects.
			signaturePolicyId.getSigPolicyHash().marshal(signaturePolicyIdElem, TAG_SIGPOLICYHASH, context);
			if (signaturePolicyId.getSigPolicyQualifiers().size() > 0) {
				Element sigPolicyQualifiersElem = DOMUtils.createElement(doc, TAG_SIGPOLICYQUALIFIERS, xadesNS, xadesPrefix);
				for (Iterator<DOMSigPolicyQualifier> it = signaturePolicyId.getSigPolicyQualifiers().iterator(); it.hasNext(); )
					it.next().marshal(sigPolicyQualifiersElem, TAG_SIGPOLICYQUALIFIER, context);

				signaturePolicyIdElem.appendChild(sigPolicyQualifiersElem);
			}

			signaturePolicyIdentifierElem.appendChild(signaturePolicyIdElem);
		}

		parent.appendChild(signaturePolicyIdentifierElem);
	}


	/**
	 * True exactly when no SignaturePolicyId is held, either from the no-argument constructor or
	 * from parsing SignaturePolicyImplied.
	 */
	public boolean isPolicyImplied() {
		return signaturePolicyId == null;
	}


	public SignaturePolicyId getSignaturePolicyId() {
		return signaturePolicyId;
	}


	/**
	 * Delegates to SignaturePolicyId.toString for explicit policies; ERROR is returned only if
	 * that throws.
	 */
	public String toString() {

		try {
			if (isPolicyImplied()) {
				return "SignaturePolicyImplied";
			} else {
				return getSignaturePolicyId().toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ERROR";
	}
}

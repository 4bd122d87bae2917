/*
 * Models a CommitmentTypeIndication in both directions: one constructor builds it from Java
 * values, the other parses a DOM element, and marshal writes it back as a child of a given parent.
 * Every path shares one rule: an empty objectReferences list stands for AllSignedDataObjects,
 * which isAllSignedDataObjects reports and which marshal and toString branch on. Parsing and
 * marshalling walk the children in the same fixed order: CommitmentTypeId, then the references or
 * AllSignedDataObjects, then an optional qualifier wrapper. So the output of marshal parses back
 * to the same shape.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import be.brarivex.xml.XSDAnyURI;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XAdES CommitmentTypeIndication element: a CommitmentTypeId, followed by
 * either one or more ObjectReference elements or an AllSignedDataObjects
 * element, and optionally a CommitmentTypeQualifiers element.
 */
public class DOMCommitmentTypeIndication extends DOMStructure {
	public static final String TAG_COMMITMENTTYPEID = "CommitmentTypeId";
	public static final String TAG_OBJECTREFERENCE = "ObjectReference";
	public static final String TAG_ALLSIGNEDDATAOBJECTS = "AllSignedDataObjects";
	public static final String TAG_COMMITMENTTYPEQUALIFIERS = "CommitmentTypeQualifiers";
	public static final String TAG_COMMITMENTTYPEQUALIFIER = "CommitmentTypeQualifier";

	/**
	 * Set by both constructors or construction fails; the value constructor throws on null and the
	 * parser builds it from the first child.
	 */
	DOMObjectIdentifier commitmentTypeId;
	/**
	 * Starts empty, and left empty it means AllSignedDataObjects, so callers pass null rather than
	 * an empty list for that case.
	 */
	List<URI> objectReferences = new ArrayList<URI>();
	List<DOMCommitmentTypeQualifier> commitmentTypeQualifiers = new ArrayList<DOMCommitmentTypeQualifier>();

	public DOMCommitmentTypeIndication(DOMObjectIdentifier commitmentTypeId,
			List<URI> objectReferences,
			List<DOMCommitmentTypeQualifier> commitmentTypeQualifiers) {
		if (commitmentTypeId == null) {
			throw new NullPointerException("commitmentTypeId is null");
		}
		this.commitmentTypeId = commitmentTypeId;
		// TODO: check the list is safe clone or use an un-modifiable list?
		if (objectReferences != null) {
			// An empty list would look the same as the AllSignedDataObjects case, so it is refused
			// and null must be used instead.
			if (objectReferences.size() == 0) {
				throw new IllegalArgumentException(
						"objectReferences may not be empty. Must be null in case of 'AllSignedDataObjects'");
			}
			// The caller's list is kept as given, not copied, so later changes by the caller show
			// up here and in marshal.
			this.objectReferences = objectReferences;
		}
		if (commitmentTypeQualifiers != null) {
			// TODO: check the list is safe clone or use an un-modifiable list?
			this.commitmentTypeQualifiers = commitmentTypeQualifiers;
		}
	}

	public DOMCommitmentTypeIndication(Element elem, DOMCryptoContext context)
			throws MarshalException {
		try {
			String xadesNS = XAdESContext.getXadesNS(context);
			// Only the namespace is pinned; the local name is passed as null, matching marshal,
			// which takes its element name from the caller.
			DOMUtils.checkName(elem, null, xadesNS);
			Element commitmentTypeIdElem = DOMUtils.getFirstChildElement(elem);
			DOMUtils.checkName(commitmentTypeIdElem, TAG_COMMITMENTTYPEID,
					xadesNS);
			commitmentTypeId = new DOMObjectIdentifier(commitmentTypeIdElem,
					context);
			Element nextElem = DOMUtils.getNextSiblingElement(
					commitmentTypeIdElem);
			// A CommitmentTypeId on its own is refused: at least one ObjectReference or an
			// AllSignedDataObjects must follow it.
			if (nextElem == null) {
				throw new MarshalException("Invalid CommitmentTypeIndication");
			}
			// Elements are matched by local name first, and each one's namespace is then checked
			// in the loop. Example: CommitmentTypeId, two ObjectReference,
			// CommitmentTypeQualifiers collects two URIs and stops at the wrapper.
			while (nextElem != null && nextElem.getLocalName().equals(TAG_OBJECTREFERENCE)) {
				DOMUtils.checkName(nextElem, null, xadesNS);
				objectReferences.add(
						XSDAnyURI.parseURI(nextElem.getTextContent()));
				nextElem = DOMUtils.getNextSiblingElement(nextElem);
			}
			// without any ObjectReference, AllSignedDataObjects is expected
			if (objectReferences.size() == 0) {
				// nextElem is non-null here, because the check above passed and the loop consumed
				// nothing, so the element after CommitmentTypeId must pass the
				// AllSignedDataObjects name check.
				DOMUtils.checkName(nextElem, TAG_ALLSIGNEDDATAOBJECTS, xadesNS);
				nextElem = DOMUtils.getNextSiblingElement(nextElem);
			}
			// Whatever follows can only be the optional qualifier wrapper, and every child inside
			// it must be a CommitmentTypeQualifier.
			if(nextElem!=null){
			DOMUtils.checkName(nextElem, "CommitmentTypeQualifiers", xadesNS);
			Element commitmentTypeQualifierElem = DOMUtils
					.getFirstChildElement(nextElem);
			while (commitmentTypeQualifierElem != null) {
				DOMUtils.checkName(commitmentTypeQualifierElem,
						TAG_COMMITMENTTYPEQUALIFIER, xadesNS);
				commitmentTypeQualifiers
						.add(DOMCommitmentTypeQualifier.unmarshall(
								commitmentTypeQualifierElem, context));
				commitmentTypeQualifierElem = DOMUtils
						.getNextSiblingElement(commitmentTypeQualifierElem);
			}
			nextElem = DOMUtils.getNextSiblingElement(nextElem);
			}
			// Any element after the wrapper is refused, so the structure ends after at most one
			// qualifier wrapper.
			if (nextElem != null) {
				throw new MarshalException("Invalid CommitmentTypeIndication");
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

		Element commitmentTypeIndicationElem = DOMUtils.createElement(doc,
				localName, xadesNS, xadesPrefix);
		this.commitmentTypeId.marshal(commitmentTypeIndicationElem,
				TAG_COMMITMENTTYPEID, context);
		// Exactly one of the two forms is written, following the empty-list rule, and references
		// are printed in list order.
		if (isAllSignedDataObjects()) {
			Element allSignedDataObjectsElem = DOMUtils.createElement(doc,
					TAG_ALLSIGNEDDATAOBJECTS, xadesNS, xadesPrefix);
			commitmentTypeIndicationElem.appendChild(allSignedDataObjectsElem);
		}
		else {
			for (URI objectReference : objectReferences) {
				Element objectReferenceElem = DOMUtils.createElement(doc,
						TAG_OBJECTREFERENCE, xadesNS, xadesPrefix);
				objectReferenceElem.appendChild(
						doc.createTextNode(XSDAnyURI.printURI(objectReference)));
				commitmentTypeIndicationElem.appendChild(objectReferenceElem);
			}
		}
		// The wrapper is left out when there are no qualifiers, which the parser accepts as
		// absent.
		if (commitmentTypeQualifiers.size() > 0) {
			Element commitmentTypeQualifiersElem = DOMUtils.createElement(doc,
					"CommitmentTypeQualifiers", xadesNS, xadesPrefix);
			for (DOMCommitmentTypeQualifier commitmentTypeQualifier : commitmentTypeQualifiers) {
				commitmentTypeQualifier.marshal(commitmentTypeQualifiersElem,
						"CommitmentTypeQualifier", context);
			}
			commitmentTypeIndicationElem.appendChild(commitmentTypeQualifiersElem);
		}
		parent.appendChild(commitmentTypeIndicationElem);
	}

	/**
	 * True exactly when there are no object references, by the shared empty-list rule.
	 */
	public boolean isAllSignedDataObjects() {
		if (objectReferences.size() < 1)
			return true;
		else
			return false;
	}

	public DOMObjectIdentifier getCommitmentTypeId() {
		return commitmentTypeId;
	}

	/**
	 * Returns the live list, not a copy, as does getObjectReferences.
	 */
	public List<DOMCommitmentTypeQualifier> getCommitmentTypeQualifiers() {
		return commitmentTypeQualifiers;
	}

	public List<URI> getObjectReferences() {
		return objectReferences;
	}

	@Override
	public String toString() {
		try {
			String dump = "";
			dump += "["+TAG_COMMITMENTTYPEID + ":\n" + getCommitmentTypeId() + "]\n";
			Iterator it;
			// Object references
			it = getObjectReferences().iterator();
			while (it.hasNext()) {
				dump += TAG_OBJECTREFERENCE + ": " + it.next() + "\n";
			}
			if(isAllSignedDataObjects())
				dump += TAG_ALLSIGNEDDATAOBJECTS +" = true\n";
			else
				dump += TAG_ALLSIGNEDDATAOBJECTS +" = false\n";
			//CommitmentTypeQualifiers
			it = getCommitmentTypeQualifiers().iterator();
			while(it.hasNext()) {
				dump += "["+TAG_COMMITMENTTYPEQUALIFIERS + ":\n" + it.next() + "]\n";
			}
			return dump;
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
	}
}

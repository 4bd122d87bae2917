/*
 * Holds the signed data object properties of a XAdES signature: lists of data object formats,
 * commitment type indications and individual data object time stamps, plus an optional Id
 * attribute. The element constructor fills the lists from child elements that must come grouped in
 * that order. marshal writes each list back in the same order, so reading and writing stay
 * symmetric. The lists are never null after either constructor.
 */
package be.brarivex.xades;

import org.apache.jcp.xml.dsig.internal.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMSignedDataObjectProperties extends DOMStructure {

	public static final String TAG_DATAOBJECTFORMAT = "DataObjectFormat";
	public static final String TAG_COMMITMENTTYPEINDICATION = "CommitmentTypeIndication";
	public static final String TAG_ALLDATAOBJECTSTIMESTAMP = "AllDataObjectsTimeStamp";
	public static final String TAG_INDIVIDUALDATAOBJECTSTIMESTAMP = "IndividualDataObjectsTimeStamp";
	public static final String TAG_ID = "Id";

	List<DOMDataObjectFormat> dataObjectFormats;
	List<DOMCommitmentTypeIndication> commitmentTypeIndications;

	List<DOMXadESTimeStamp> individualDataObjectsTimeStamps;
	String id;

	public DOMSignedDataObjectProperties(List<DOMDataObjectFormat> dataObjectFormats, List<DOMCommitmentTypeIndication> commitmentTypeIndications, List<DOMXadESTimeStamp> individualDataObjectsTimeStamps, String id) {
		// Empty lists are the defaults; non-null arguments replace them as given, without copying.
		this.dataObjectFormats = new ArrayList<>();
		this.commitmentTypeIndications = new ArrayList<>();
		this.individualDataObjectsTimeStamps = new ArrayList<>();

		if (dataObjectFormats != null)
			this.dataObjectFormats = dataObjectFormats;

		if (commitmentTypeIndications != null)
			this.commitmentTypeIndications = commitmentTypeIndications;

		if (individualDataObjectsTimeStamps != null)
			this.individualDataObjectsTimeStamps = individualDataObjectsTimeStamps;

		// A null id is allowed and means no Id attribute; only an empty string is rejected.
		if ((id != null) && (id.length() < 1))
			throw new IllegalArgumentException("id may not be null.");

		this.id = id;
	}


	/**
	 * No NullPointerException wrapping here, unlike the sibling parsers.
	 */
	public DOMSignedDataObjectProperties(Element elem, DOMCryptoContext context) throws MarshalException {
		this.dataObjectFormats = new ArrayList<>();
		this.commitmentTypeIndications = new ArrayList<>();
		this.individualDataObjectsTimeStamps = new ArrayList<>();

		String xadesNS = XAdESContext.getXadesNS(context);

		DOMUtils.checkName(elem, null, xadesNS);

		// Each while loop consumes a run of same-named children; once a name differs, control
		// moves to the next group and never returns to an earlier one. For example,
		// CommitmentTypeIndication followed by DataObjectFormat fills no formats, takes the
		// indication, then stops at DataObjectFormat and fails the final check.
		Element child = DOMUtils.getFirstChildElement(elem);

		while ((child != null) && (child.getLocalName().equals(TAG_DATAOBJECTFORMAT))) {
			this.dataObjectFormats.add(new DOMDataObjectFormat(child, context));

			child = DOMUtils.getNextSiblingElement(child);
		}

		while ((child != null) && (child.getLocalName().equals(TAG_COMMITMENTTYPEINDICATION))) {
			this.commitmentTypeIndications.add(new DOMCommitmentTypeIndication(child, context));

			child = DOMUtils.getNextSiblingElement(child);
		}

		// An AllDataObjectsTimeStamp child is refused with a MarshalException rather than parsed.
		if ((child != null) && (child.getLocalName().equals(TAG_ALLDATAOBJECTSTIMESTAMP))) {
			throw new MarshalException("AllDataObjectsTimeStamp - dot\u0105d brak implementacji!");
		}

		while ((child != null) && (child.getLocalName().equals(TAG_INDIVIDUALDATAOBJECTSTIMESTAMP))) {
			this.individualDataObjectsTimeStamps.add(new DOMXadESTimeStamp(child, context));
			child = DOMUtils.getNextSiblingElement(child);
		}

		// Any child left over, whether unknown or out of group order, makes the whole element
		// invalid.
		if (child != null)
			throw new MarshalException("Invalid SignedDataObjectProperties");

		// Read after the children, so a child error is reported before the attribute is looked at.
		this.id = DOMUtils.getAttributeValue(elem, "Id");
	}


	public List<DOMXadESTimeStamp> getIndividualDataObjectsTimeStamps() {
		return this.individualDataObjectsTimeStamps;
	}


	public String getId() {
		return this.id;
	}


	public List<DOMDataObjectFormat> getDataObjectFormats() {
		return this.dataObjectFormats;
	}


	public List<DOMCommitmentTypeIndication> getCommitmentTypeIndications() {
		return this.commitmentTypeIndications;
	}


	/**
	 * Unlike the production place, this element is always written, even with all three lists
	 * empty.
	 */
	public void marshal(Node parent, String localName, DOMCryptoContext context) throws MarshalException {
		Document doc = DOMUtils.getOwnerDocument(parent);

		String xadesNS = XAdESContext.getXadesNS(context);

		String xadesPrefix = XAdESContext.getXadesNSPrefix(context);

		Element signedDataObjectPropertiesElem = DOMUtils.createElement(doc, localName, xadesNS, xadesPrefix);
		if (this.dataObjectFormats.size() > 0) {
			for (Iterator<DOMDataObjectFormat> it = this.dataObjectFormats.iterator(); it.hasNext(); ) {
				it.next().marshal(signedDataObjectPropertiesElem, "DataObjectFormat", context);
			}
		}
		if (this.commitmentTypeIndications.size() > 0) {
			for (Iterator<DOMCommitmentTypeIndication> it = this.commitmentTypeIndications.iterator(); it.hasNext(); ) {
				it.next().marshal(signedDataObjectPropertiesElem, "CommitmentTypeIndication", context);
			}
		}
		if (this.individualDataObjectsTimeStamps.size() > 0) {
			for (Iterator<DOMXadESTimeStamp> it = this.individualDataObjectsTimeStamps.iterator(); it.hasNext(); ) {
				// Time stamps are marshalled with a null second argument instead of a tag name,
				// unlike the other two lists.
				it.next().marshal(signedDataObjectPropertiesElem, null);
			}
		}
		DOMUtils.setAttributeID(signedDataObjectPropertiesElem, "Id", this.id);

		parent.appendChild(signedDataObjectPropertiesElem);
	}


	/**
	 * Lists the Id first when present, then each entry of the three lists in parsing order; any
	 * exception yields ERROR after printing its stack trace.
	 */
	public String toString() {

		try {
			String dump = "";

			if (getId() != null) {
				dump = dump + "attribute Id=" + getId() + "\n";
			}

			for (Iterator it = getDataObjectFormats().iterator(); it.hasNext(); ) {
				dump = dump + "[DataObjectFormat:\n" + it.next() + "]\n";
			}

			for (Iterator it = getCommitmentTypeIndications().iterator(); it.hasNext(); ) {
				dump = dump + "[CommitmentTypeIndication:\n" + it.next() + "]\n";
			}

			for (Iterator it = getIndividualDataObjectsTimeStamps().iterator(); it.hasNext(); ) {
				dump = dump + "[IndividualDataObjectsTimeStamps:\n" + it.next() + "]\n";
			}

			return dump;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "ERROR";
	}
}

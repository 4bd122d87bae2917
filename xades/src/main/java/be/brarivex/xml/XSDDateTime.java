package be.brarivex.xml;

import java.util.GregorianCalendar;

import javax.xml.crypto.MarshalException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XSDDateTime {
	public static String printDateTime(XMLGregorianCalendar dateTime) throws MarshalException {
		if (dateTime == null) { 
			// Null is rejected with an unchecked NullPointerException, not MarshalException.
			throw new NullPointerException("dateTime may not be null");
		}
		return dateTime.toXMLFormat();
	}

	public static String printDateTime(GregorianCalendar dateTime) throws MarshalException {
		try {
			if (dateTime == null) {
				throw new NullPointerException("signingTime may not be null");
			}
			// A DatatypeFactory is looked up on every call. Only a factory configuration failure
			// is wrapped as MarshalException.
			return XSDDateTime.printDateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar(dateTime));
		} catch(DatatypeConfigurationException e) {
			throw new MarshalException(e);
		}
	}

	public static XMLGregorianCalendar parseDateTime(String xmlRepresentation) throws MarshalException{
		try {
			DatatypeFactory df = DatatypeFactory.newInstance();
			// Malformed input raises the factory's unchecked IllegalArgumentException and is not
			// wrapped as MarshalException.
			return df.newXMLGregorianCalendar(xmlRepresentation);
		} catch (DatatypeConfigurationException e) {
			throw new MarshalException(e);
		}
	}
}

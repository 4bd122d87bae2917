package be.brarivex.xml;

import java.net.URI;

import javax.xml.crypto.MarshalException;

public class XSDAnyURI {
	public static URI parseURI(String xmlRepresentation) throws MarshalException {
		try {
			// An empty string maps to null, which mirrors printURI. A null argument's
			// NullPointerException is caught and rethrown as MarshalException.
			if (xmlRepresentation.length() <= 0) {
				return null;
			} else {
				return new URI(xmlRepresentation);
			}
		} catch (Exception e) {
			throw new MarshalException("Invalid AnyURI.", e);
		}
	}

	public static String printURI(URI uri) throws MarshalException {
		// Null prints as an empty string so that parse and print round-trip.
		if (uri == null) {
			return new String();
		}
		return uri.toString();
	}
}

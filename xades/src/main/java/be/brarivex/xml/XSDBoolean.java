package be.brarivex.xml;

import javax.xml.crypto.MarshalException;

public class XSDBoolean {
	public static String printBoolean(boolean bool) throws MarshalException {
		// Output is always the digit form, never "true" or "false".
		if (bool) {
			return "1";
		}
		return "0";
	}

	public static boolean parseBoolean(String xmlRepresentation) throws MarshalException {
		// The words are matched case-insensitively, so "TRUE" is accepted. A null argument throws
		// NullPointerException, not MarshalException.
		if (xmlRepresentation.equalsIgnoreCase("true") || xmlRepresentation.equals("1")) {
			return true;
		}
		if (xmlRepresentation.equalsIgnoreCase("false") || xmlRepresentation.equals("0")) {
			return false;
		}
		throw new MarshalException("Incorrect xml boolean representation: " + xmlRepresentation);
	}
}

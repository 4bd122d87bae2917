package be.brarivex.xml;

import java.util.Base64;

import javax.xml.crypto.MarshalException;

public class XSDBase64Binary {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String xmlRepresentation) throws MarshalException {
		// Line breaks and other white space between the characters are allowed.
		try {
			return Base64.getDecoder().decode(xmlRepresentation.replaceAll("\\s", ""));
		} catch (Exception e) {
			throw new MarshalException("Invalid base64Binary.", e);
		}
	}
}

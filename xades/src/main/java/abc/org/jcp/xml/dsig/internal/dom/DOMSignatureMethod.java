package abc.org.jcp.xml.dsig.internal.dom;

import java.io.Writer;

/**
 * Holds the writer that signing and verification report the signature method and the outcome of
 * the signature value check to; null writes nothing.
 */
public class DOMSignatureMethod {
	public static Writer logWriter;
}

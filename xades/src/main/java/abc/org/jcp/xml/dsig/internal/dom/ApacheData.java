package abc.org.jcp.xml.dsig.internal.dom;

import javax.xml.crypto.Data;

import org.apache.xml.security.signature.XMLSignatureInput;

/**
 * Represents a simple wrapper interface around Apache's internal
 * <code>XMLSignatureInput</code> class.
 */
public interface ApacheData extends Data {
    /**
     * Returns the Apache <code>XMLSignatureInput</code> object held by
     * this <code>ApacheData</code> object.
     *
     * @return the Apache <code>XMLSignatureInput</code> object
     */
    XMLSignatureInput getXMLSignatureInput();
}

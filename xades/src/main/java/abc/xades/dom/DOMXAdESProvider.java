package abc.xades.dom;

import java.security.Provider;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;

/**
 * The XAdES security provider: serves XMLSignatureFactory "DOM", KeyInfoFactory "DOM" and the
 * transform and canonicalization algorithms by taking over the entries of Santuario's provider.
 */
public class DOMXAdESProvider extends Provider {

	public DOMXAdESProvider() {
		super("XAdESDOM", "1.2", "XAdES DOM provider (XMLSignatureFactory, KeyInfoFactory, TransformService)");
		putAll(new XMLDSigRI());
	}
}

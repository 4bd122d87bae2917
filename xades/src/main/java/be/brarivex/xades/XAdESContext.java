package be.brarivex.xades;

import abc.xades.dom.DOMXAdESProvider;

import java.security.Provider;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;

/**
 * Static helpers that keep XAdES settings as named properties on a DOMCryptoContext, so a single
 * context carries them through marshalling.
 */
public class XAdESContext {
	/**
	 * Default prefix for the XMLSignature Namespace
	 */
	public static final String XMLDSIG_DEFAULT_PREFIX = "ds";

	public static final String CONTEXT_PROPERTY_XADESNS = "XAdESNameSpace";
	public static final String CONTEXT_PROPERTY_XMLDSIGPROV = "XMLSignatureProvider";

	public static String getXadesNS(DOMCryptoContext context) {
		// When the property is absent, the v1.3.2 namespace is used. A non-String value stored
		// under this key throws ClassCastException.
		Object obj = context.getProperty(CONTEXT_PROPERTY_XADESNS);
		if (obj != null) {
			return (String) obj;
		}
		// Default XAdES Namespace
		return "http://uri.etsi.org/01903/v1.3.2#";
	}

	public static void setXadesNS(DOMCryptoContext context, String xadesNS) {
		context.setProperty(CONTEXT_PROPERTY_XADESNS, xadesNS);
	}

	public static String getXadesNSPrefix(DOMCryptoContext context) {
		// The default is null, so a namespace with no registered prefix yields null rather than a
		// fallback prefix.
		return context.getNamespacePrefix(getXadesNS(context), null);
	}

	public static String getDSIGNSPrefix(DOMCryptoContext context) {
		return context.getNamespacePrefix(XMLSignature.XMLNS, XMLDSIG_DEFAULT_PREFIX);
	}

	public static Provider getXMLSignatureProvider(DOMCryptoContext context) {
		Provider prov = (Provider) context.getProperty(CONTEXT_PROPERTY_XMLDSIGPROV);
		// When no provider is set, a new one is built on every call and is not stored back into
		// the context.
		if (prov == null) {
			//default XAdES Signature Provider
			return new DOMXAdESProvider();
		}
		return prov;
	}

	public static void setXMLSignatureProvider(DOMCryptoContext context, Provider XMLSigProv) {
		context.setProperty(CONTEXT_PROPERTY_XMLDSIGPROV, XMLSigProv);
	}
}

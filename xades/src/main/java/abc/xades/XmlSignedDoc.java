package abc.xades;

import abc.org.jcp.xml.dsig.internal.dom.DOMSignatureMethod;
import abc.xades.dom.DOMXAdESProvider;
import abc.xades.utils.GeneralException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <b>XmlSignedDoc</b>, an API for XML signed docs. Provides the wrapping for working with documents, signature nodes etc.<br/><br/>

 * After creating of the class instance ({@code XmlSignedDoc()}), the application 
 * loads a document using one of {@code load(...)} methods, or creates one with {@code create(...)}.<br/>
 
 * On success, {@code isSigned()} answers, if signatures are present. Signatures found in the
 * document are kept in {@code signatures}; {@code addSignature()} adds a new one.<br/>
 
 * Signatures are checked with {@code verify()}, and the document is written with {@code save(...)}.
 */
public class XmlSignedDoc {


	/**
	 * Version of the xmlsigned library.
	 */
	public final static String LIB_VERSION = "1.2.4";
	boolean modified, debugOutputEnabled, debugRootCertStoreEnabled;
	/** External writer, handler for report output of the library.
	 * Initialized to a writer that discards everything; use {@code setWriter} to replace it.
	 */
	public Writer writer = new DummyWriter(); 

	/**
	 * findSignatures checks for this type to send messages to the logger instead of discarding
	 * them.
	 */
	class DummyWriter extends Writer {
		@Override
		public void write(char[] cbuf, int off, int len) {}
		@Override
		public void close() {}
		@Override
		public void flush() {}  	
	}

	/** java.util.logging.Logger instance. Use {@code setLogger} method to assign it with your external Logger
	 */
	public Logger logger = Logger.getAnonymousLogger();  
	/**
	 * XML DOM conversion, used to load the document for further processing
	 */
	public DocumentBuilderFactory dbf;
	/**
	 * List of Signature nodes, attributes and values, represented by objects
	 */
	public List<XAdESObject> signatures;
	public String providerNameAndVersion;
	private NodeList signatureNodes;
	private KeyStore keyStore;
	/**
	 * Public document handler, so you can use full XMLDocument functionality, such as
	 * XPath selections, namespace mappings etc.
	 */
	public Document doc;
	 
	/** Kind of an XMLBase directive, one addresses a document with. Use {@link #setBaseURI(File) setBaseURI(File)},
	 * {@link #setBaseURI(String) setBaseURI(String)} or {@link #setBaseURI(URI) setBaseURI(URI)} to set this property.<br/>
	 * This base URI works as XML:Base for document and all of its references. */

	String baseURI;

	/**
	 * The constructor creates {@code XMLSignedDoc} object and installs the XAdES security provider
	 */
	public XmlSignedDoc() {  
		dbf = DocumentBuilderFactory.newInstance();
		// findSignatures searches by namespace URI, so without namespace awareness no Signature
		// element would ever be found.
		dbf.setNamespaceAware(true);
		// external entities and DTDs are not resolved while parsing
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			logger.warning(e.getMessage());
		}
		signatures = new ArrayList<XAdESObject>();
		debugOutputEnabled = XAdESOptions.detailedLogReq;
		debugRootCertStoreEnabled = XAdESOptions.dumpRootCertStoreReq;
		Provider xAdESProvider = new DOMXAdESProvider();  
		logger.info("XmlSignedDoc v. "+LIB_VERSION+" created");
		providerNameAndVersion = xAdESProvider.getName() + " v. " + Double.toString(xAdESProvider.getVersion());

		int provPos;
		// addProvider returns -1 when a provider with that name is already installed, so only the
		// first instance's provider is registered.
		switch (provPos = Security.addProvider(xAdESProvider)) {
		case -1: break; // already installed
		case 0: logger.info(xAdESProvider.getName()+" something wrong"); break;
		default: logger.info(xAdESProvider.getName()+" installed: "+provPos); break;
		}
	}
	/**
	 * Loads XML document, inserted as an InputStream. Exceptions raised while loading (ParserConfigurationException,
	 * SAXException or IOException) are caught and re-thrown as {@code GeneralException}. The stream is closed.
	 * After successful loading document's signatures are searched and updated.
	 * @param charStream
	 * 	I/O stream with byte array or character, containing the XML document. 
	 * @throws GeneralException
	 * Wrapped SAXException, ParserConfigurationException or IOException.
	 */
	public void load(InputStream charStream) throws GeneralException {
		// Any failure leaves doc as it was and skips findSignatures. An IOException from close()
		// in a parse-failure branch replaces the parse exception.
		Exception exception = null;
		try {
			try {
				doc  = dbf.newDocumentBuilder().parse(new InputSource(charStream));
				charStream.close();
			} catch (ParserConfigurationException e) {
				exception = e;
				charStream.close();
			} catch (SAXException e) {
				exception = e;
				charStream.close();
			}
		} catch (IOException e) {
			writelnReport(e.getMessage());
			try {
				charStream.close();
			} catch (IOException ioe) {
			}
			logger.warning(e.getMessage());
			exception = e;
		}
		if (exception != null) throw new GeneralException(exception);
		findSignatures();
	}
	
	/**
	 * Creates basic XML document, with specified root and namespace
	 * @param rootName
	 * Root node name, may not be null.
	 * @param nsURI
	 * URI for namespace to be used, may be null.
	 * @param nsPrefix
	 * Prefix for namespace to be used, may be null.
	 * @throws GeneralException
	 * Object's {@code load(...)} throws the exception.
	 * @throws UnsupportedEncodingException
	 */
	public void create(String rootName, String nsURI, String nsPrefix) throws GeneralException, UnsupportedEncodingException {
		// For example, create("doc", "urn:x", "p") parses <p:doc xmlns:p="urn:x"/>. A prefix
		// without nsURI is unbound, and the namespace-aware parse throws. rootName and the other
		// arguments are inserted without escaping.
		load(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><"+(nsPrefix != null?nsPrefix+":":"")+rootName+(nsURI != null? " xmlns"+(nsPrefix != null?":"+nsPrefix:"")+"=\"" + nsURI + "\"":"")+"/>").getBytes("UTF-8")));
	}
	public void create(String rootName) throws GeneralException, UnsupportedEncodingException {
		create(rootName, null, null);
	}
	/**
	 * Loads XML document as named file
	 * @param file
	 * File handler of XML document
	 * @throws GeneralException
	 * Object's {@code load(...)} throws the exception.
	 * @throws FileNotFoundException
	 * File cannot be opened.
	 * @throws IOException
	 * Problems with I/O.
	 */
	public void load(File file) throws GeneralException, FileNotFoundException, IOException {
		// The base URI is set after loading, so setBaseURI also copies it into the signatures just
		// found. It is left unchanged if loading throws.
		load(new FileInputStream(file));
		setBaseURI(file);
	}
	  
	/**
	 * Loads XML document, given by name
	 * @param fileName
	 * Name of file, containing XML document
	 * @throws GeneralException
	 * Object's {@code load(...)} throws the exception.
	 * @throws FileNotFoundException
	 * File cannot be opened.
	 * @throws IOException
	 * Problems with I/O.
	 */
	public void load(String fileName) throws GeneralException, FileNotFoundException, IOException {
		load(new File(fileName));		
	}
	/**
	 * 
	 * @return {@code true} if document has at least one signature
	 */
	public boolean isSigned() {
		// False before any load.
		return signatureNodes != null && signatureNodes.getLength() != 0;
	}
	/**
	 * 
	 * @return modification flag of the document, cleared by {@code save(...)}
	 */
	public boolean isModified() {
		return modified;
	}
	/**
	 * With this call user may turn on or turn off debug output
	 * @param onOff If set to {@code true}, debug output is enabled, ({@code false}) turns it off
	 * @return True if former setting was already on
	 */
	public boolean setDebug(boolean onOff) {
		boolean prevState = debugOutputEnabled;
		debugOutputEnabled = onOff;
		return prevState;
	}
	/**
	 * With this call user may turn on or turn off additional debug output from root certificate store browser
	 * @param onOff If set to {@code true}, detailed debug output is enabled, ({@code false}) turns it off
	 * @return True if former setting was already on
	 */
	public boolean setDebugCertStore(boolean onOff) {
		boolean prevState = debugRootCertStoreEnabled;
		debugRootCertStoreEnabled = onOff;
		return prevState;
	}

	/**
	 * Assigns external logger instance to library
	 * @param newLogger
	 * New {@code java.util.logging.Logger} handler. If {@code null}, an anonymous logger is used.
	 */
	public void setLogger(Logger newLogger) {
		logger = newLogger != null ? newLogger : Logger.getAnonymousLogger();
	}

	/**
	 * Links external writer to all writes, that are accessible for lib.
	 * @param newWriter
	 * External writer handler for lib; {@code null} discards the output
	 */
	public void setWriter(Writer newWriter) {
		writer = newWriter != null ? newWriter : new DummyWriter();
		// logWriter is static, so every XmlSignedDoc shares it and the last call wins.
		DOMSignatureMethod.logWriter = writer;
	}

	/**
	 * If the writer fails, the message goes to the logger at info level.
	 */
	void writeReport(String msg) {
		try {
			writer.write(msg);
		} catch (IOException e) {
			logger.severe(e.getMessage());
			logger.info(msg);
		} 
	}
	void writelnReport(String msg) {
		writeReport(msg);
		writeReport("\n");
	}
	void writeDebug(String msg) {
		if (debugOutputEnabled) writeReport(msg);
	}

	void writelnDebug(String msg) {
		if (debugOutputEnabled) writelnReport(msg);
	}
	/**
	 * An XLMBase directive for document
	 * @param fullPath
	 * An absolute URI, similar for the one file name, for example {@code "/home/cat/secret.xml"}
	 */
	public void setBaseURI(String fullPath) {
		// Everything up to and including the last '/' is kept. For example, "file:/home/a/doc.xml"
		// becomes "file:/home/a/". A path with no '/' gives "", because -1 + 1 = 0.
		baseURI = fullPath.substring(0, fullPath.lastIndexOf('/')+1);
		Iterator<XAdESObject>iter = signatures.iterator();
		while (iter.hasNext()) iter.next().baseURI = baseURI;
	}
	/**
	 * An XLMBase directive for document
	 * @param file
	 * an ordinary file, whose URI is used as an URI root 
	 * @throws IOException
	 */
	public void setBaseURI(File file) throws IOException {
		// File.toURI gives an absolute "file:" URI.
		setBaseURI(file.toURI().toASCIIString());
	}
	/**
	 * An XLMBase directive for document
	 * @param resourceURI 
	 * An existing absolute URI
	 */
	public void setBaseURI(URI resourceURI) {
		setBaseURI(resourceURI.toASCIIString());
	}

	/**
	 * 
	 * @return current XLMBase directive in string format
	 */
	public String getBaseURI() {
		return baseURI;
	}

	void findSignatures() throws GeneralException {
		// The NodeList is live, so isSigned follows later DOM changes.
		signatureNodes  = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		// Objects of a former document, or added before this load, are dropped.
		signatures.clear();
        int i = 0;
		while (i < signatureNodes.getLength()) {
			try {
				// i is incremented before the call, so the message is 1-based: a failure on the
				// first node reports 1. The first failure stops the scan, and signatures added
				// before it stay in the list.
				addSignature(signatureNodes.item(i++));
			} catch (MarshalException e) {
				String msg = "Struktura podpisu nr "+i+" niepoprawna!";
				if (writer instanceof DummyWriter) {
					logger.warning(msg);
				} else
					writeReport(msg);
				throw new GeneralException(e);
			}
		}
		// The blank line is written only when at least one signature was found.
		if (signatureNodes.getLength() != 0) writelnReport("");
	}
	
	
	/**
	 * A null node is passed by the public addSignature() to create a new signature.
	 */
	private XAdESObject addSignature(Node node) throws GeneralException, MarshalException {
		XAdESObject signature;
		signatures.add(signature = new XAdESObject(this, node));
		return signature;
	}
	/** 
	 * Method adds a new signature object.
	 * @return
	 * Returns pointer to object signature.
	 * @throws GeneralException 
	 * Wrapped {@code MarshalException} exception,
	 */
	public XAdESObject addSignature() throws GeneralException {
		try {
			return addSignature(null);
		} catch (MarshalException e) {
			throw new GeneralException("Something wrong: "+e.getMessage());
		}
	}
	public XAdESObject findSignature(Node byNode) {
		Iterator<XAdESObject> iter = signatures.iterator();
		XAdESObject signature = null;
		Node signatureNode;
		while (iter.hasNext())
			if ((signatureNode = (signature = iter.next()).signatureNode) != null && signatureNode.isSameNode(byNode)) return signature;
		return null;
	}
	/**
	 * Removes signature objects, those referring to disconnected signature nodes
	 */
	public void removeOrphans() {
		// Walking from the end keeps remove(i) from shifting entries not yet checked.
		int i = signatures.size();
		while (i > 0)
			if (!signatures.get(--i).isConnected())
				signatures.remove(i);		
	}
	/**
	 * Method saves XML document with signature(s) to file.
	 * @param xmlFilename
	 * File name where to save XML document
	 * @throws GeneralException
	 * Wrapped {@code FileNotFoundException}, {@code TransformerException} or {@code IOException}.
	 */
	public void save(String xmlFilename) throws GeneralException  {
		try (FileOutputStream os = new FileOutputStream(xmlFilename)) {
			TransformerFactory tf = TransformerFactory.newInstance();
			tf.newTransformer().transform(new DOMSource(doc), new StreamResult(os));
			os.flush();
			os.close();
			// Cleared only after the transform, flush and close all succeed.
			modified = false;
		} catch (FileNotFoundException e) {
			throw new GeneralException("Cannot open "+xmlFilename);
		} catch (TransformerException e) {
			throw new GeneralException("Cannot write "+xmlFilename);
		} catch (IOException e) {
			throw new GeneralException("Cannot close "+xmlFilename);
		} 
	}
	/**
	 * Updates (and overrides) library keystore private field by user's one.
	 * @param keyStore
	 * User {@code KeyStore} instance
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}
	/**
	 * Returns keystore instance of library
	 * @return
	 * Private KeyStore instance, may be {@code null}
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}
	/**
	 * Verifies each of XML document signatures
	 * @return {@code true} when all signatures are valid, otherwise (also with no signatures) {@code false}
	 */
	public boolean verify() {
		// Starting at false makes a document with no signatures fail verification. The loop stops
		// at the first invalid signature, and any exception also makes the result false.
		boolean result = false;
		for (int i = 0; i < signatures.size(); i++)
			try {
				SignatureStatus status = signatures.get(i).verify();
				if (!(result = status.coreValid & status.signatureValid)) break;
			} catch (KeyException e) {
				return false;
			} catch (GeneralException e) {
				return false;
			}	
		return result;
	}
}

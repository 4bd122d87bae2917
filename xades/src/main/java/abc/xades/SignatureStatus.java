/*
 * Records the outcome of verifying one XML signature and selects and checks the signer's key. The
 * constructor caches the signature's SignedInfo, signature method and KeyInfo. setValidity stores
 * the core result, and saveRefsStatus, which reads coreValid, follows it to fill refsStatus.
 * selectKey walks KeyInfo, orders the X509Data certificates into a chain with the signing
 * certificate first, and matches that certificate against any X509SubjectName, X509IssuerSerial
 * and KeyValue. It then calls validateCertPath to build a PKIX path with revocation checking
 * before returning the certificate's public key. Failures surface as KeySelectorException, and
 * path-building errors are also written to the owner's report.
 */
package abc.xades;

import abc.xades.utils.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/** Represents an auxiliary structure for storing a status of each signature element
 * from the namespace http://www.w3.org/2000/09/xmldsig#
 * and its contents after verification
 */
public class SignatureStatus implements Serializable {
	/**
	 * Signature is core valid if digital signature is valid and <code>Reference</code>s are indeed pointing to data where they should
	 */
	public boolean coreValid;
	/**
	 * Signature is valid if all its <code>Reference</code>s are intact and the digital signature is fine
	 */
	public boolean signatureValid;
	/**
	 * A list of collected X.509 certificates for signer identification, sorted from lower level ones to higher (trust anchor)
	 */
	public List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	/**
	 * If the signature refers to a X.509 certificate in its <code>KeyInfo</code> element then this certificate is present here.
	 * Normally it should be the lowest-order certificate in the chain.	 */
	 public X509Certificate signingCertificate;
	/**
	 * A status of the verification of each <code>Reference</code>
	 */
	public List<ReferenceStatus> refsStatus = new ArrayList<ReferenceStatus>();
       /**
        * An exception by which the verification of the signature has been stopped
        */
	public Exception abandonmentCause;
        /**
         * Supplies the logger, the debug flags and the debug and report writers used throughout
         * this class.
         */
        private XmlSignedDoc owner;
        private XMLSignature signature;
        private SignedInfo signedInfo;
        private AlgorithmMethod method;
        private KeyInfo keyInfo;
        
        /**
         * Attribute-type OIDs used by the keyword map in selectKey, so that name keywords found in
         * the XML are parsed into these attribute types.
         */
        final static String SURNAME = "2.5.4.4";
        final static String GIVENNAME = "2.5.4.42";
        final static String EMAILADDRESS = "1.2.840.113549.1.9.1";
        final static String SERIALNUMBER = "2.5.4.5";
    


	/**
	 * Reads owner and signature straight from the given object's fields; the signature must be
	 * non-null, since its SignedInfo, signature method and KeyInfo are fetched here at once and
	 * cached for the later calls.
	 */
	public SignatureStatus(XAdESObject xadesObj) {
            this.owner=xadesObj.owner;
            this.signature=xadesObj.signature;
            signedInfo = signature.getSignedInfo();
            method = signedInfo.getSignatureMethod();
            keyInfo = signature.getKeyInfo();
        }
        
        /**
         * When core validation passed, the signature value is taken as valid without a recheck.
         * Otherwise only the SignatureValue is validated over SignedInfo, which separates a broken
         * signature from a failure caused by a Reference digest. Must run before saveRefsStatus,
         * which reads coreValid.
         */
        public void setValidity(boolean result,DOMValidateContext valContext) throws XMLSignatureException {
            coreValid = result;
		if (!coreValid) {
			signatureValid = signature.getSignatureValue().validate(valContext);
		} else {
			signatureValid = true;
		}
        }
        
        /** Stores internally the status of each reference contained in SignedInfo
	 * @param valContext Validation Context used for verification
	 * @throws GeneralException
	 * @throws XMLSignatureException
	 */
	public void saveRefsStatus(DOMValidateContext valContext) throws GeneralException, XMLSignatureException {
		ReferenceStatus rs;
		// Each entry must be a Reference; any other object aborts with GeneralException, leaving
		// refsStatus holding only the entries added before it.
		List refs = signedInfo.getReferences();
		Iterator refs_iter = refs.iterator(); 
		while (refs_iter.hasNext()) {
			Reference ref;
			Object obj = refs_iter.next();
			if (obj instanceof Reference) {
				ref = (Reference) obj;
			} else {
				throw new GeneralException("Incorrect '" + "References" + "' element: all children must be '" + "Reference" + "'!");
			}

			rs = new ReferenceStatus();

			// Digests are rechecked only after a failed core validation; a core-valid signature
			// means every Reference digest matched, so each one is marked valid without further
			// work.
			if (!coreValid) {
				rs.refValidDigest = ref.validate(valContext);
			} else {
				rs.refValidDigest = true;
			}
			rs.refURI = ref.getURI();
			rs.refTranforms = ref.getTransforms();

			rs.refType = ref.getType();

			refsStatus.add(rs);
		}
	}
        
        /**
	 * Tries to select correct certificate from KeyInfo element
	 * @see KeySelector#select(KeyInfo, Purpose, AlgorithmMethod, XMLCryptoContext)
	 */
        public PublicKey selectKey() throws KeySelectorException {
		// Without KeyInfo there is neither a KeyValue nor an X509Data to select from.
		if (keyInfo == null) {
			throw new KeySelectorException("Null KeyInfo object!");
		}
		PublicKey keyValue=null;
		X509Data x509Data=null;
		List list = keyInfo.getContent();
		// Scans KeyInfo once, keeping at most one KeyValue and one X509Data; a second of either
		// throws through onlySingleAllowed, and other child types are ignored.
		for (int i = 0; i < list.size(); i++) {
			XMLStructure xmlStructure = (XMLStructure) list.get(i);
			if (xmlStructure instanceof KeyValue) {
				try {
					// The key's algorithm must fit the SignatureMethod according to algEquals. For
					// example, an RSA key with rsa-sha256 passes, while an EC key fails for every
					// method. This check runs before the duplicate check.
					PublicKey candidate = ((KeyValue) xmlStructure)
							.getPublicKey();
					// compare the signature algorithm and public key algorithm
					if (!algEquals(method.getAlgorithm(), candidate.getAlgorithm())) {
						throw new KeySelectorException("Algorytm klucza nie odpowiada podpisowi");
					}
					if(keyValue!=null) onlySingleAllowed("KeyValue");
					keyValue=candidate;
				} catch (KeyException ke) {
					throw new KeySelectorException(ke);
				}
			} else if (xmlStructure instanceof X509Data) {
				if(x509Data!=null) onlySingleAllowed("X509Data");
				x509Data = (X509Data) xmlStructure;
			}
		}
		// select the certificate from a X509Data element
		if (x509Data == null) {
			// X509Data is required even when a KeyValue is present, because the returned key
			// always comes from the first certificate of the sorted chain.
			throw new KeySelectorException("Nie znaleziono wymaganego elementu X509Data");
		} else {
			// Certificates are appended to the certificates field. At most one X509IssuerSerial
			// and one X509SubjectName (delivered as a String) are kept, and content of any other
			// type is only logged.
			Iterator xi = x509Data.getContent().iterator();
			String x500SubjectName=null;
			X509IssuerSerial issuerSerial=null;
			while (xi.hasNext()) {
				Object obj =	xi.next();
				// get the certificate
				if (obj instanceof X509Certificate) {
					certificates.add((X509Certificate)obj);
				} else if (obj instanceof X509IssuerSerial) {
					if(issuerSerial!=null) onlySingleAllowed("X509IssuerSerial");
					issuerSerial = (X509IssuerSerial) obj;
				} else if (obj instanceof String) {
					if(x500SubjectName!=null)onlySingleAllowed("X509SubjectName");
					x500SubjectName=(String) obj;
				} else {
					owner.logger.info("X509Data content type = " + obj.getClass().getCanonicalName());
				}
			}
                        // Without at least one certificate there is no chain to sort or validate.
                        if(certificates.isEmpty()) throw new KeySelectorException("Nie znaleziono \u017cadnego certyfikatu!");
                        // order the certificates into a chain, signing certificate first
                        List<X509Certificate> sorted=new ArrayList<X509Certificate>();
                        // Each remaining certificate is compared with the members of sorted. If it
                        // issued the last member (-1) it is appended; if it was issued by the
                        // first member (1) it is prepended; a match at any other position throws.
                        // Example: for [B, C, A], with A issued by B and B issued by C, sorted
                        // goes [B], then [B, C], then [A, B, C], leaving certificates as [B].
                        sorted.add(certificates.get(0));
                        if(certificates.size()>1) {
                        for(int i=1;i<certificates.size();i++) {
                               for(int j=0;j<sorted.size();j++) {
                                switch(compare(sorted.get(j), certificates.get(i))) {
                                    case -1: if(j==sorted.size()-1) {
                                               sorted.add(certificates.get(i));
                                               certificates.remove(i);
                                               // Setting i to 0 ends the inner loop through the
                                               // check below, and after the outer increment the
                                               // scan resumes at index 1 of the shortened list,
                                               // because index 0 still holds the seed.
                                               i=0;
                                            } else throw new KeySelectorException("Nadmiarowy certyfikat!");
                                             break;
                                      case 1: if(j==0) {
                                                sorted.add(0, certificates.get(i));
                                                certificates.remove(i);
                                                i=0;
                                               } else throw new KeySelectorException("Nadmiarowy certyfikat!");
                                              break;
                                    default: break;
                                }
                                if(i==0) break;
                            }
                      }
                   }
                    // Drops the seed, which sorting never removes. Any certificate still left did
                    // not link into the chain, so it is rejected, and the field is then replaced
                    // by the ordered chain.
                    certificates.remove(0);
                    if(!certificates.isEmpty()) throw new KeySelectorException("Nadmiarowy certyfikat!");
                    certificates=sorted;
                    X509Certificate[] certChain=sorted.toArray(new X509Certificate[0]);
                    // Only logs whether the top of the chain is self-signed; a chain that ends
                    // below a root is still passed on to path building.
                    String lastIssuer=certChain[certChain.length-1].getIssuerX500Principal().toString();
                    String lastSubject=certChain[certChain.length-1].getSubjectX500Principal().toString();
                    if(lastIssuer.equals(lastSubject)) owner.writelnDebug("Self-signed cert at "+(certChain.length - 1)+": "+lastSubject);
                    
                    
                    boolean x500OK=true;
                    // Passed to X500Principal so that names from X509SubjectName and
                    // X509IssuerName may use these keywords; here SN is read as surname, and
                    // EMAIL, EA and E all mean the e-mail address attribute.
                    Hashtable<String,String> keywordMap=new Hashtable<String,String>();
                    keywordMap.put("EMAIL", EMAILADDRESS);
                    keywordMap.put("EA", EMAILADDRESS);
                    keywordMap.put("E",EMAILADDRESS);
                    keywordMap.put("SERIALNUMBER", SERIALNUMBER);
                    keywordMap.put("G",GIVENNAME);
                    keywordMap.put("SN",SURNAME);

                    
                    // After sorting, index 0 is the lowest certificate in the chain, and it is
                    // taken as the signing certificate.
                    X509Certificate sigCert=certChain[0];
                    
                    if(x500SubjectName!=null) {
                        // The names are compared as strings, so the X500Principal.toString forms
                        // on both sides must match exactly. An absent subject name leaves x500OK
                        // true.
                        String x500SubjectNameFromCert=sigCert.getSubjectX500Principal().toString();
                        String x500SubjectNameCanonical=new X500Principal(x500SubjectName,keywordMap).toString();
                        x500OK=x500SubjectNameFromCert.equals(x500SubjectNameCanonical);
                    }
                    boolean issuerSerialOK=true;
                    if(issuerSerial!=null) {
                        // The issuer is compared by X500Principal equality, and the serial number
                        // is compared only if the issuer matches. An absent X509IssuerSerial
                        // leaves the check passing.
                        String issuerName = issuerSerial.getIssuerName();
                        X500Principal issuerNameX500=new X500Principal(issuerName,keywordMap);
                        issuerSerialOK=issuerNameX500.equals(sigCert.getIssuerX500Principal());
                        if(issuerSerialOK) issuerSerialOK=issuerSerial.getSerialNumber().equals(sigCert.getSerialNumber());
                    }
                    if(x500OK&&issuerSerialOK) {
                      PublicKey candidate= certChain[0].getPublicKey();
                      // A KeyValue, when given, must equal the certificate's key; when absent, the
                      // certificate's key is used on its own.
                      if(keyValue==null||keyValue.equals(candidate)) {
                        String propName="com.sun.security.enableCRLDP";
                        // Sets a JVM-wide system property before path validation; it stays set for
                        // the rest of the process.
                        System.setProperty(propName, "true");
                        signingCertificate=sigCert;
                        // signingCertificate is assigned before validation, so it stays filled
                        // even when validateCertPath throws.
                        validateCertPath(sigCert);
                        return candidate;
                        } else throw new KeySelectorException("Nie znaleziono certyfikatu klucza!");
                    } else throw new KeySelectorException("Nie znaleziono wskazanego certyfikatu!");
		    
		}
	}
        
          /**
           * Always throws; callers use it as a statement to reject a repeated element.
           */
          private void onlySingleAllowed(String elemName) throws KeySelectorException {
                             throw new KeySelectorException("Dopuszczalny jest tylko jeden element "+elemName);
          }
        
	// see if the signature algorithm matches public key algorithm
	private boolean algEquals(String algURI, String algName) {
		// Pairs key algorithm names with signature URIs case-insensitively: DSA only with
		// dsa-sha1, and RSA with rsa-sha1 or the RSA SHA-256/384/512 URIs. Every other pair
		// returns false.
		if ((algName.equalsIgnoreCase("DSA") && algURI
				.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1"))
				|| (algName.equalsIgnoreCase("RSA") && algURI
						.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
				|| (algName.equalsIgnoreCase("RSA") && Arrays.asList(SignatureMethod.RSA_SHA256,
						SignatureMethod.RSA_SHA384, SignatureMethod.RSA_SHA512).contains(algURI))) {
			return true;
		} else {
			return false;
		}
	}
        
        /**
         * Returns -1 when cer1's issuer text equals cer2's subject text (cer2 issued cer1), 1 for
         * the reverse case, and 0 when the two are unrelated. The first test wins, so a
         * self-signed certificate compared with itself gives -1.
         */
        public int compare(X509Certificate cer1,X509Certificate cer2) {
                                                   String issuer1=cer1.getIssuerX500Principal().toString();
                                                   String subject1=cer1.getSubjectX500Principal().toString();
                                                   String issuer2=cer2.getIssuerX500Principal().toString();
                                                   String subject2=cer2.getSubjectX500Principal().toString();
                                                  owner.writelnDebug("1st subject: "+subject1); 
                                                  owner.writelnDebug("1st issuer:  "+issuer1);
                                                  owner.writelnDebug("2nd subject: "+subject2); 
                                                  owner.writelnDebug("2nd issuer:  "+issuer2);
                                                   if(issuer1.equals(subject2)) {
                                                       owner.writelnDebug("1st signed by 2nd");
                                                       return -1;
                                                   } else if(issuer2.equals(subject1)) {
                                                       owner.writelnDebug("2nd signed by 1st");
                                                       return 1;
                                                   } else   owner.writelnDebug("1st not related to 2nd");
            return 0;
        }
        /**
         * Success is signalled only by returning without an exception; the built path is merely
         * logged.
         */
        void validateCertPath(X509Certificate signingCert) throws KeySelectorException {
        CertPathBuilder cpb=null;
        X509CertSelector certSelector=null;
        PKIXParameters params=null;
        CertStore certStore=null;
        KeyStore keyStore=null;
            
        try { 
            
            cpb=CertPathBuilder.getInstance("PKIX");
                    // Opens the Windows-ROOT platform keystore, which loads with a null stream and
                    // password; where that type is unavailable, getInstance throws
                    // KeyStoreException.
                    keyStore = KeyStore.getInstance("Windows-ROOT"); 
                    keyStore.load(null, null);
                    if(owner.debugRootCertStoreEnabled) owner.writelnDebug(keyStore.getType());
                    Enumeration<String> rootCerts=keyStore.aliases();
                    Set<TrustAnchor> anchors=new HashSet<TrustAnchor>();
                    Set<Object> certAndCRLs = new HashSet<Object>();
                    while(rootCerts.hasMoreElements()) {
                        String alias=rootCerts.nextElement();
                        Certificate cert=keyStore.getCertificate(alias);
                        if(cert instanceof X509Certificate) {
                            X509Certificate x509Cert=(X509Certificate)cert;
                            // Self-signed store certificates become trust anchors only when their
                            // issuer starts with a fixed CN prefix, and other self-signed ones are
                            // dropped. Certificates that are not self-signed feed the cert store
                            // as possible intermediates.
                            if(x509Cert.getIssuerX500Principal().equals(x509Cert.getSubjectX500Principal())) {
                            if(x509Cert.getIssuerX500Principal().toString().startsWith("CN=CZiC Centrast SA")) {
                                 anchors.add(new TrustAnchor(x509Cert, null));
                                 if(owner.debugRootCertStoreEnabled) owner.writeDebug("   Anchor: ");                                 
                            }
                            } else {                              
                                certAndCRLs.add(x509Cert);
                                if(owner.debugRootCertStoreEnabled) owner.writeDebug("   Other:  ");                                 
                            }                            
                            if(owner.debugRootCertStoreEnabled) owner.writelnDebug(alias+", subject: "+x509Cert.getSubjectX500Principal());
                        }
                    }
                    owner.writelnDebug("X509Data contents");
                    
                    // Adds the sorted chain set by selectKey, so the builder can find the signing
                    // certificate and its intermediates; this relies on selectKey having replaced
                    // certificates first.
                    Iterator<X509Certificate> myCerts=certificates.listIterator();
                    while(myCerts.hasNext()) {
                     X509Certificate cert=myCerts.next();
                     owner.writelnDebug("Subject: "+cert.getSubjectX500Principal());
                     owner.writelnDebug(" issuer: "+cert.getIssuerX500Principal());
                     certAndCRLs.add(cert);
                    }
                    
                    // A CRL is fetched from a fixed address on every call. A failure to open it
                    // ends in the IOException handler, while a parse failure is only logged.
                    CertificateFactory certFactory=CertificateFactory.getInstance("X.509");
                    URL crlURL=new URL("http://www.nccert.pl/arl/nccert.crl");
                    InputStream crlStream=crlURL.openStream();
                    X509CRL crl=null;
                    try {
                         crl = (X509CRL)certFactory.generateCRL(crlStream);
                    } catch (CRLException ex) {
                        Logger.getLogger(SignatureStatus.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    certAndCRLs.add(crl);
                    
                                        
                    CollectionCertStoreParameters certStoreParams=new CollectionCertStoreParameters(certAndCRLs);
                    certStore=CertStore.getInstance("Collection", certStoreParams);
                    
                    
                    // The target is chosen by the signing certificate's issuer and serial number,
                    // so the builder must find that exact certificate among the collected ones.
                    certSelector=new X509CertSelector();
                    certSelector.setIssuer(signingCert.getIssuerX500Principal());
                    certSelector.setSerialNumber(signingCert.getSerialNumber());
                    
                    params=new PKIXBuilderParameters(anchors,certSelector);
                    params.addCertStore(certStore);
                    
                    // anyPolicy is not accepted, policy mapping is disallowed, and certificates
                    // whose policy qualifiers are critical are rejected.
                    params.setAnyPolicyInhibited(true);
                    params.setPolicyMappingInhibited(true);
                    params.setPolicyQualifiersRejected(true);
                    
                    // With revocation enabled, each certificate in the path needs revocation data,
                    // such as the CRL added to the store above.
                    params.setRevocationEnabled(true);
                    
                    params.addCertPathChecker(new id_pe_qcStatements());
                    
                    CertPathBuilderResult cpbResult=cpb.build(params);
                    CertPath cp=cpbResult.getCertPath();
                    
                    List<X509Certificate> certList=(List<X509Certificate>)cp.getCertificates();
                    owner.writelnDebug("Path contents["+certList.size()+"]:");
                    Iterator<X509Certificate> certListIter=certList.iterator();
                    while(certListIter.hasNext()) {
                        X509Certificate cert=certListIter.next();
                        owner.writelnDebug("  Subject: "+cert.getSubjectX500Principal().toString());                  
                    }
            
        } catch(CertPathBuilderException cpbe) { 
                       // Every failure is written to the owner's report and rethrown wrapped, so
                       // the caller of selectKey sees only KeySelectorException; a malformed URL
                       // arrives here as an IOException.
                       owner.writelnReport(cpbe.toString());
                       throw new KeySelectorException(cpbe);
        } catch(InvalidAlgorithmParameterException iape) { 
                       owner.writelnReport(iape.toString());
                       throw new KeySelectorException(iape);
        } catch(NoSuchAlgorithmException nsae) { 
                    owner.writelnReport(nsae.toString());
                    throw new KeySelectorException(nsae);
        } catch(CertificateException ce) { 
                    owner.writelnReport(ce.toString());
                    throw new KeySelectorException(ce);
        } catch(KeyStoreException kse) { 
                        owner.writelnReport(kse.toString());
                        throw new KeySelectorException(kse);
        } catch(IOException ioe) { 
                        owner.writelnReport(ioe.toString());
                        throw new KeySelectorException(ioe);
        }
        }

    /** Marks the qcStatements extension as handled so that a critical one does not fail path building */
    class id_pe_qcStatements extends PKIXCertPathChecker {
            /**
             * The qcStatements extension OID, the only extension this checker claims.
             */
            private Set<String> supportedExtensions=Collections.singleton("1.3.6.1.5.5.7.1.3");
            @Override
            public void init(boolean forward) throws CertPathValidatorException {
            
            }

            @Override
            public Set getSupportedExtensions() {
                return supportedExtensions;
            }

            @Override
            public boolean isForwardCheckingSupported() {
                return true;
            }

            @Override
            public void check(Certificate cert, Collection unresolvedCritExts) throws CertPathValidatorException {
                // Removes the extension from the unresolved set only when the certificate carries
                // it; the extension's content is not inspected. init is empty because the checker
                // keeps no state between certificates, which also lets it support forward
                // checking.
                X509Certificate xcert=(X509Certificate)cert;
                Iterator<String> extIter=supportedExtensions.iterator();
                while(extIter.hasNext()) {
                String extStr=extIter.next();
                    byte[] ext=xcert.getExtensionValue(extStr);
                if(ext!=null) {
                    if(unresolvedCritExts!=null) unresolvedCritExts.remove(extStr);
                }
                }
               
            }
          }
}

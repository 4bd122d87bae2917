package abc.xades;

import be.brarivex.xades.DOMCommitmentTypeIndication;
import be.brarivex.xades.DOMCommitmentTypeQualifier;
import be.brarivex.xades.DOMObjectIdentifier;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** Enables and assists to construction of XML that represents a signer's XAdES commitmentTypeIndication.
 */
public class CommitmentTypeIndication {

    /** Prefix prepended to standard ETSI commsitment type identifiers */
    static final String TS_101_733_URI_Prefix = "http://uri.etsi.org/01903/v1.2.2#";    
    /** A standard ETSI commitment type enumeration, */
    public static enum StdCommitmentType {
        ProofOfOrigin, ProofOfReceipt, ProofOfDelivery, ProofOfSender, ProofOfApproval, ProofOfCreation };
    
    /** Internal utility document factory capable of dealing with namespaces */
    private DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    /** List of commitments indicated by the signer */
    public List<DOMCommitmentTypeIndication> commitmentsList;

    /**
     * Returns a commitment indication suitable for further processing with <code>xmlsig</code>
     */
    public CommitmentTypeIndication() {
        dbf.setNamespaceAware(true);
        commitmentsList=new ArrayList<DOMCommitmentTypeIndication>();
    }

    /** Helper method that appends a single <code>CommitmentTypeQualifier</code> to the list of qualifiers
     * @param qualifiers the list of qualifiers
     * @param qualifier a textual description (if <code>mimeType</code> == null) or a path to file that contains it (otherwise)
     * @param mimeType MIME type of a qualifier or null for a plain text
     * @throws ParserConfigurationException if no document builder can be created
     */
    private void addQualifier(List<DOMCommitmentTypeQualifier> qualifiers, String qualifier, String mimeType) throws ParserConfigurationException {
        byte[] buff=null;
                    if(mimeType==null) {
                        buff=qualifier.getBytes();
                        qualifier=null;
                        mimeType="text/plain";
                    } else {
                               File file=new File(qualifier);                        
                               try (FileInputStream inStream=new FileInputStream(file)) {
                                    buff=new byte[inStream.available()];
                                    inStream.read(buff);
                                    inStream.close();
                                    qualifier=null;
                               } catch (IOException ioe) {
                                   Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ioe);
                                   buff=null;
                               }                          
                    }
                    if(buff!=null) {
                        if(XAdESOptions.base64Detection && buff.length>=base64MinLen) {
                        try {
                            Base64.decode(buff.clone());
                            qualifier=new String(buff);
                        } catch(Base64DecodingException bde) {  }
                        }
                        if(qualifier==null) qualifier=Base64.encode(buff, Base64.BASE64DEFAULTLENGTH);
                        List<Node> content=new ArrayList<Node>();
                        Node attrNode;
                        Document tmpDoc=dbf.newDocumentBuilder().newDocument();
                        content.add(tmpDoc.createTextNode(qualifier).cloneNode(true));
                        attrNode=tmpDoc.createAttribute("MimeType").cloneNode(true);
                        attrNode.setNodeValue(mimeType);
                        content.add(attrNode);
                        attrNode=tmpDoc.createAttribute("Encoding").cloneNode(true);
                        attrNode.setNodeValue("http://www.w3.org/2000/09/xmldsig#base64");
                        content.add(attrNode);
                        qualifiers.add(new DOMCommitmentTypeQualifier(content));
                    }
    };
    /** Minimal length of a string to be flagged to base64 decoding test, keepig in mind the 76-character limit */
    final static int base64MinLen=Base64.encode(BigInteger.ONE).length();
    /**Adds new commitment indication
     * @param commitmentType a (non-standard) commitment type identifier
     * @param qualifiers array of commitment type qualifiers for the indication
     * @param mimeTypes array of MIME types for each qualifier or null for plain text
     */
    public void addCommitmentTypeIndication(String commitmentType,String qualifiers[],String mimeTypes[]) {
            DOMCommitmentTypeIndication commitmentTypeInd;
            List<DOMCommitmentTypeQualifier> locQualifiers=null;
            try {
             DOMObjectIdentifier commitmentTypeId=new DOMObjectIdentifier(new URI(commitmentType), null, null, null);
             if(qualifiers!=null&&qualifiers.length!=0&&qualifiers[0]!=null) {
                    locQualifiers=new ArrayList<DOMCommitmentTypeQualifier>();
                    for(int i=0;i<qualifiers.length;i++) {
                        String qualifier=qualifiers[i];
                        if(qualifier!=null) {
                            String mimeType=null;
                            if(mimeTypes!=null&&mimeTypes.length>i) mimeType=mimeTypes[i];
                            addQualifier(locQualifiers, qualifier, mimeType);
                       }
                   }
                }
             commitmentTypeInd=new DOMCommitmentTypeIndication(commitmentTypeId, null, locQualifiers);
             commitmentsList.add(commitmentTypeInd);
             } catch(ParserConfigurationException ex) { 
                 Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
             } catch(URISyntaxException e) { Logger.getLogger(getClass().getName()).severe(e.getMessage()); }
    }
    
    /**Adds new commitment indication
     * @param commitmentType a (non-standard) commitment type identifier
     * @param qualifier a textual qualifier for the indication (NULL for its absence)
     * @param mimeType MIME type of the qualifier or null for plain text
     */
    public void addCommitmentTypeIndication(String commitmentType, String qualifier, String mimeType) {
        String[] qualifiers={qualifier};
        String[] mimeTypes={mimeType};
        addCommitmentTypeIndication(commitmentType, qualifiers, mimeTypes);    
    }
    
   /**Adds new commitment indication
     * @param commitmentType a (non-standard) commitment type identifier
     * @param qualifier a textual qualifier for the indication (NULL for its absence)
     */
    public void addCommitmentTypeIndication(String commitmentType, String qualifier) {
        addCommitmentTypeIndication(commitmentType, qualifier, null);    
    }
    
   /**Adds new commitment type (without qualifiers)
     * @param commitmentType a (non-standard) commitment type identifier
     */
    public void addCommitmentTypeIndication(String commitmentType) {
        addCommitmentTypeIndication(commitmentType, (String)null); 
    }
    
   /**Adds new standard ETSI commitment indication
     * @param type ETSI commitment type
     * @param qualifier a textual qualifier for the indication (NULL for its absence)
     * @param mimeType MIME type of the qualifier or null for plain text
     */
    public void addCommitmentTypeIndication(StdCommitmentType type, String qualifier, String mimeType) {
        addCommitmentTypeIndication(TS_101_733_URI_Prefix+type.toString(), qualifier, mimeType);
    }
    
   /**Adds new standard ETSI commitment indication
     * @param type ETSI commitment type
     * @param qualifier a textual qualifier for the indication (NULL for its absence)
     */
    public void addCommitmentTypeIndication(StdCommitmentType type, String qualifier) {
        addCommitmentTypeIndication(type, qualifier, null);
    }
    
   /**Adds new standard ETSI commitment indication (without qualifiers)
     * @param type ETSI commitment type
     */
    public void addCommitmentTypeIndication(StdCommitmentType type) {
        addCommitmentTypeIndication(type, (String)null);
    }
    
}

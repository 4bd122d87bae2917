package abc.xades;

import java.io.Serializable;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

/** Represents an auxiliary structure for storing a status of each reference
 * from the namespace http://www.w3.org/2000/09/xmldsig#
 * and its contents after verification
 */
public class ReferenceStatus implements Serializable {

                public Object reference;
		public  boolean refValidDigest;
		public  String refURI;
		public List<Transform> refTranforms;
		public  String refType;

}

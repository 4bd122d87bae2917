/*
 * A command-line entry that dispatches on args[0] and the number of arguments. sign loads or
 * creates a document, signs it with the last key entry of a PKCS12 file and saves it. verify
 * prints each signature's status and SignedProperties and then the document-level result.
 * timestamp sends an RFC 3161 request with the SHA-256 of a file's bytes and prints the token's
 * time and imprint. The process exits with 2 on a usage error and with 1 on a failed verification,
 * a missing token or any exception.
 */
package abc.xades.example;

import abc.xades.CommitmentTypeIndication;
import abc.xades.ReferenceStatus;
import abc.xades.SignatureStatus;
import abc.xades.XAdESObject;
import abc.xades.XmlSignedDoc;

import be.brarivex.xades.DOMSignedProperties;
import be.brarivex.xades.XAdESContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;

import javax.xml.crypto.dom.DOMCryptoContext;

import obdenor.timestamp.HttpTimestamper;
import obdenor.timestamp.TSRequest;
import obdenor.timestamp.TSResponse;

import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Element;

/**
 * The library's short example:
 *   sign IN OUT KEYSTORE.p12 PASSWORD [COMMITMENT] [ROLE...]   (IN "-" creates a new document)
 *   verify FILE
 *   timestamp URL FILE
 */
public class XadesExample {

	public static void main(String[] args) {
		try {
			// sign needs at least five arguments because IN, OUT, KEYSTORE and PASSWORD all follow
			// the command word; any further arguments are the commitment and the roles.
			if (args.length >= 5 && args[0].equals("sign")) {
				sign(args);
			} else if (args.length == 2 && args[0].equals("verify")) {
				if (!verify(args[1])) System.exit(1);
			} else if (args.length == 3 && args[0].equals("timestamp")) {
				timestamp(args[1], args[2]);
			} else {
				System.err.println("Usage: sign IN OUT KEYSTORE.p12 PASSWORD [COMMITMENT] [ROLE...] | verify FILE | timestamp URL FILE");
				System.exit(2);
			}
		} catch (Exception e) {
			System.err.println("Error: " + e);
			System.exit(1);
		}
	}

	static void sign(String[] args) throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		if (args[1].equals("-")) {
			doc.create("document");
		} else {
			doc.load(args[1]);
		}
		char[] password = args[4].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[3])) {
			keyStore.load(in, password);
		}
		doc.setKeyStore(keyStore);
		String alias = null;
		// Each key entry overwrites alias, so the last one in enumeration order wins; with no key
		// entry, alias stays null and is passed to sign as it is.
		for (String name : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(name)) alias = name;
		}
		CommitmentTypeIndication commitments = new CommitmentTypeIndication();
		if (args.length > 5) {
			// A name that matches a StdCommitmentType constant is used as that standard type; any
			// other text is added as a custom commitment.
			try {
				commitments.addCommitmentTypeIndication(CommitmentTypeIndication.StdCommitmentType.valueOf(args[5]));
			} catch (IllegalArgumentException notStandard) {
				commitments.addCommitmentTypeIndication(args[5]);
			}
		}
		// Arguments from index 6 onward are roles, so "sign IN OUT KS PW COMMIT R1 R2" gives the
		// roles {R1, R2}.
		String[] roles = args.length > 6 ? Arrays.copyOfRange(args, 6, args.length) : new String[0];
		doc.addSignature().sign(alias, password, commitments, roles);
		// The two prints come before and after save, so the modified flag can be compared across
		// saving.
		System.out.println("Modified: " + doc.isModified());
		doc.save(args[2]);
		System.out.println("Saved " + args[2] + ", modified: " + doc.isModified());
	}

	static boolean verify(String file) throws Exception {
		XmlSignedDoc doc = new XmlSignedDoc();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out), true);
		doc.setWriter(out);
		doc.load(file);
		if (!doc.isSigned()) {
			throw new IllegalStateException(file + " is not signed");
		}
		// A bare context with nothing set on it serves only for the namespace lookup and for
		// parsing the SignedProperties.
		DOMCryptoContext context = new DOMCryptoContext() {};
		for (XAdESObject signature : doc.signatures) {
			SignatureStatus status = signature.verify();
			out.println("Core valid: " + status.coreValid + ", signature valid: " + status.signatureValid);
			if (status.signingCertificate != null)
				out.println("Signing certificate: " + status.signingCertificate.getSubjectX500Principal());
			for (ReferenceStatus ref : status.refsStatus)
				out.println("Reference \"" + ref.refURI + "\": digest " + (ref.refValidDigest ? "valid" : "invalid"));
			if (status.abandonmentCause != null)
				out.println("Abandoned: " + status.abandonmentCause);
			// Only the first SignedProperties under the signature is printed; item(0) gives null
			// when there is none, and the print is then skipped.
			Element properties = (Element) ((Element) signature.signatureNode)
					.getElementsByTagNameNS(XAdESContext.getXadesNS(context), "SignedProperties").item(0);
			if (properties != null)
				out.println("[SignedProperties:\n" + new DOMSignedProperties(properties, context) + "]");
		}
		// The per-signature statuses above are only printed; the exit code depends on doc.verify()
		// alone.
		boolean valid = doc.verify();
		out.println("Document verify(): " + valid);
		return valid;
	}

	static void timestamp(String url, String file) throws Exception {
		TSRequest request = new TSRequest(null, Files.readAllBytes(Paths.get(file)), MessageDigest.getInstance("SHA-256"));
		request.requestCertificate(true);
		TSResponse response = new HttpTimestamper(new URI(url)).generateTimestamp(request);
		System.out.println("Status: " + response.getStatusCode() + (response.getStatusText() != null ? " " + response.getStatusText() : ""));
		TimeStampToken token = response.getToken();
		// When the response carries no token, the status line above is the only result and the
		// process exits with 1.
		if (token == null) {
			System.exit(1);
		}
		System.out.println("Time: " + token.getTimeStampInfo().getGenTime());
		// HexFormat.of() writes lowercase hex, so the imprint can be compared directly with a
		// locally computed SHA-256 of the file.
		System.out.println("Imprint (SHA-256): " + HexFormat.of().formatHex(token.getTimeStampInfo().getMessageImprintDigest()));
	}
}

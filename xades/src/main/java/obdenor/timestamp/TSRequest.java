package obdenor.timestamp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

/**
 * An RFC 3161 TimeStampReq: the message imprint of the data to stamp, with an optional policy id,
 * nonce and request for the authority's certificate.
 */
public class TSRequest {
	private final String policyId;
	private final byte[] hashedMessage;
	private final String digestAlgorithm;
	private BigInteger nonce;
	private boolean certificateRequested;

	/**
	 * @param policyId the TSA policy asked for, or null for the authority's default
	 * @param toBeTimestamped the data whose digest is stamped
	 * @param messageDigest makes the message imprint
	 */
	public TSRequest(String policyId, byte[] toBeTimestamped, MessageDigest messageDigest) {
		this.policyId = policyId;
		this.digestAlgorithm = messageDigest.getAlgorithm();
		this.hashedMessage = messageDigest.digest(toBeTimestamped);
	}

	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	public void requestCertificate(boolean certificateRequested) {
		this.certificateRequested = certificateRequested;
	}

	/**
	 * @return the DER encoding of the TimeStampReq
	 */
	public byte[] encode() throws IOException {
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(certificateRequested);
		if (policyId != null) {
			generator.setReqPolicy(new ASN1ObjectIdentifier(policyId));
		}
		return generator.generate(new DefaultDigestAlgorithmIdentifierFinder().find(digestAlgorithm),
				hashedMessage, nonce).getEncoded();
	}
}

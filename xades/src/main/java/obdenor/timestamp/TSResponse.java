package obdenor.timestamp;

import java.io.IOException;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * An RFC 3161 TimeStampResp: the status, its text and, when granted, the time-stamp token.
 */
public class TSResponse {
	public static final int GRANTED = 0;
	public static final int REJECTION = 2;

	private final TimeStampResponse response;

	/**
	 * @param encoded the DER encoding of a TimeStampResp
	 * @throws IOException the data is not a TimeStampResp
	 */
	public TSResponse(byte[] encoded) throws IOException {
		try {
			response = new TimeStampResponse(encoded);
		} catch (TSPException e) {
			throw new IOException(e);
		}
	}

	public int getStatusCode() {
		return response.getStatus();
	}

	/**
	 * @return the status text the authority sent, or null
	 */
	public String getStatusText() {
		return response.getStatusString();
	}

	/**
	 * @return the token, or null when none was granted
	 */
	public TimeStampToken getToken() {
		return response.getTimeStampToken();
	}

	/**
	 * @return the DER encoding of the token, or null when none was granted
	 */
	public byte[] getEncodedToken() throws IOException {
		return getToken() == null ? null : getToken().getEncoded();
	}
}

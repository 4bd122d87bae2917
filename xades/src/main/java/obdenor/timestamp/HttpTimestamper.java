package obdenor.timestamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Asks a time-stamping authority over HTTP (RFC 3161): the request is POSTed as
 * application/timestamp-query, and the application/timestamp-reply is read back.
 */
public class HttpTimestamper implements Timestamper {
	private static final String TS_QUERY_MIME_TYPE = "application/timestamp-query";
	private static final String TS_REPLY_MIME_TYPE = "application/timestamp-reply";

	private final URI tsaURI;

	public HttpTimestamper(URI tsaURI) {
		this.tsaURI = tsaURI;
	}

	/**
	 * @throws IOException a connection failure, an HTTP error, or a reply of another content type
	 */
	public TSResponse generateTimestamp(TSRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) tsaURI.toURL().openConnection();
		try {
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", TS_QUERY_MIME_TYPE);
			OutputStream output = connection.getOutputStream();
			output.write(request.encode());
			output.close();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage() + " from " + tsaURI);
			}
			String contentType = connection.getContentType();
			if (contentType == null || !contentType.toLowerCase().startsWith(TS_REPLY_MIME_TYPE)) {
				throw new IOException("Unexpected content type from " + tsaURI + ": " + contentType);
			}
			InputStream input = connection.getInputStream();
			try {
				return new TSResponse(input.readAllBytes());
			} finally {
				input.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}

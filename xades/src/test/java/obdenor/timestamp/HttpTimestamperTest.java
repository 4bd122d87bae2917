/*
 * Exercises HttpTimestamper against a StubServer that is started once for the class with a CRL
 * directory and a TSA keystore, and stopped after all tests. Each test sends a TSRequest over the
 * digest of DATA to a path on that server and checks the granted token, the refusal status or the
 * thrown IOException.
 */
package obdenor.timestamp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;

import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubServer;

class HttpTimestamperTest {
	static StubServer server;
	/**
	 * The text is ASCII only, so the default-charset getBytes gives the same bytes on any
	 * platform.
	 */
	static final byte[] DATA = "<doc>dane</doc>".getBytes();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 is passed, and every URL is built afterwards from getPort.
		server = new StubServer(0, new File("../stubs/pki/crl"), new File("../stubs/pki/tsa.p12"), "changeit".toCharArray());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	HttpTimestamper timestamper(String path) {
		return new HttpTimestamper(URI.create("http://127.0.0.1:" + server.getPort() + path));
	}

	@Test
	void grantedTokenStampsTheDataSent() throws Exception {
		// No policy OID; the nonce and the certificate request are set so the token must echo 42
		// and carry certificates.
		TSRequest request = new TSRequest(null, DATA, MessageDigest.getInstance("SHA-256"));
		request.setNonce(BigInteger.valueOf(42));
		request.requestCertificate(true);
		TSResponse response = timestamper("/tsa").generateTimestamp(request);
		assertEquals(TSResponse.GRANTED, response.getStatusCode());
		TimeStampToken token = response.getToken();
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), token.getTimeStampInfo().getMessageImprintDigest());
		assertEquals(BigInteger.valueOf(42), token.getTimeStampInfo().getNonce());
		// getMatches(null) returns every certificate in the store, and two are expected in the
		// token.
		assertEquals(2, token.getCertificates().getMatches(null).size());
	}

	@Test
	void rejectedRequestKeepsItsStatus() throws Exception {
		TSRequest request = new TSRequest("1.2.3.9", DATA, MessageDigest.getInstance("SHA-1"));
		TSResponse response = timestamper("/tsa").generateTimestamp(request);
		assertEquals(TSResponse.REJECTION, response.getStatusCode());
		assertNotNull(response.getStatusText());
		assertNull(response.getEncodedToken());
	}

	@Test
	void otherContentTypeOrHttpErrorFails() throws Exception {
		TSRequest request = new TSRequest(null, DATA, MessageDigest.getInstance("SHA-256"));
		// The first path serves a CRL file with another content type, the second does not exist;
		// both must fail with an IOException.
		assertThrows(IOException.class, () -> timestamper("/arl/nccert.crl").generateTimestamp(request));
		assertThrows(IOException.class, () -> timestamper("/arl/none.crl").generateTimestamp(request));
	}
}

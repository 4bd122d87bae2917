package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for two servers these machines lack, on loopback:
 * - the CRL server: any GET (direct, or through it as the http.proxyHost/http.proxyPort proxy,
 *   as the fixed CRL address in SignatureStatus reaches it) answers with the file of the URL's
 *   last path segment from the CRL folder, as application/pkix-crl;
 * - an RFC 3161 time-stamping authority at /tsa: a POST of application/timestamp-query gets a
 *   token signed with the TSA key (policy 1.2.3.4.1), or a rejection for a request it can't serve.
 * Start: java stubs.StubServer PORT CRL_FOLDER TSA_KEYSTORE.p12 PASSWORD
 */
public class StubServer {
	public static final String POLICY = "1.2.3.4.1";

	private final HttpServer server;
	private final File crlFolder;
	private final TimeStampResponseGenerator tsa;
	private final AtomicLong serial = new AtomicLong();

	public StubServer(int port, File crlFolder, File tsaKeyStore, char[] password) throws Exception {
		this.crlFolder = crlFolder;
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(tsaKeyStore)) {
			store.load(in, password);
		}
		String alias = store.aliases().nextElement();
		Certificate[] chain = store.getCertificateChain(alias);
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) store.getKey(alias, password), (X509Certificate) chain[0]),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(POLICY));
		tokens.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		tsa = new TimeStampResponseGenerator(tokens,
				new HashSet<>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512)),
				Collections.singleton(POLICY));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::crl);
		server.createContext("/tsa", this::timestamp);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void crl(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(crlFolder, path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes());
		} else {
			send(exchange, 200, "application/pkix-crl", Files.readAllBytes(file.toPath()));
		}
	}

	private void timestamp(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!"POST".equals(exchange.getRequestMethod())
				|| !"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
			send(exchange, 400, "text/plain", "A POST of application/timestamp-query is expected".getBytes());
			return;
		}
		try {
			TimeStampResponse response;
			try {
				// Serials count up from 1 within one run of this stub and start again at 1 after a
				// restart, whereas RFC 3161 asks a TSA for serial numbers that are unique across
				// all of its tokens.
				response = tsa.generate(new TimeStampRequest(body), BigInteger.valueOf(serial.incrementAndGet()), new Date());
			} catch (IOException e) {
				response = tsa.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, e.getMessage());
			}
			send(exchange, 200, "application/timestamp-reply", response.getEncoded());
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes());
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: java stubs.StubServer PORT CRL_FOLDER TSA_KEYSTORE.p12 PASSWORD");
			System.exit(2);
		}
		StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3].toCharArray());
		System.out.println("Stub CRL server and TSA on 127.0.0.1:" + stub.getPort());
	}
}

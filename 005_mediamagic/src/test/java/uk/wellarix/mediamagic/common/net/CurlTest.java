/*
 * Runs the Curl HTTP client against two in-process servers with the same handlers: one plain HTTP
 * and one HTTPS with a self-signed certificate, both on ephemeral ports of 127.0.0.1. The echo
 * handler returns the method, raw query, three headers and the body joined by bars, so each
 * assertion can check exactly what the client sent. The key store is created once per JVM with the
 * JDK's keytool, and reply is also used by the other network tests.
 */
package uk.wellarix.mediamagic.common.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CurlTest {

    /**
     * Password for both the key store and its private key; it must match the values passed to
     * keytool below.
     */
    public static final char[] PASS = "changeit".toCharArray();
    private static File keyStore;
    private static HttpServer http;
    private static HttpsServer https;

    /** A self-signed PKCS12 key store for 127.0.0.1 made once by keytool; its certificate is beside it as test.pem. */
    public static synchronized File keyStore() throws Exception {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("test-tls").toFile();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            File ks = new File(dir, "test.p12");
            run(keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit");
            run(keytool, "-exportcert", "-rfc", "-alias", "test", "-keystore", ks.getPath(), "-storepass", "changeit",
                    "-file", new File(dir, "test.pem").getPath());
            keyStore = ks;
        }
        return keyStore;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output, with stderr merged in, is drained before waiting so a full pipe cannot block
        // keytool, and a non-zero exit fails the test.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    public static SSLContext sslContext(boolean server) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            ks.load(in, PASS);
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The server side uses the private key as key material, while the client side trusts the
        // same store's certificate.
        if (server) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            ctx.init(kmf.getKeyManagers(), null, null);
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            ctx.init(null, tmf.getTrustManagers(), null);
        }
        return ctx;
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        // A length of -1 tells the server there is no body, which the empty 302 reply needs;
        // otherwise the exact length is sent.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void handlers(HttpServer s) {
        s.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Missing headers appear as the text null, and the raw query keeps its
            // percent-encoding.
            String head = ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                    + ex.getRequestHeaders().getFirst("Authorization") + "|" + ex.getRequestHeaders().getFirst("Content-Type")
                    + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|";
            byte[] h = head.getBytes(StandardCharsets.UTF_8);
            // The header text and the raw body are joined as bytes, so binary payloads come back
            // unchanged after the prefix.
            byte[] out = Arrays.copyOf(h, h.length + body.length);
            System.arraycopy(body, 0, out, h.length, body.length);
            reply(ex, 200, out);
        });
        s.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/echo");
            reply(ex, 302, new byte[0]);
        });
        s.createContext("/missing", ex -> {
            // The request body is read first, so a POST to this path is consumed before the 404 is
            // sent.
            ex.getRequestBody().readAllBytes();
            reply(ex, 404, "no such thing".getBytes());
        });
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks the system for a free port; url and the HTTPS test read the actual port back
        // from the server.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handlers(http);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(true)));
        handlers(https);
        https.start();
    }

    @AfterAll
    static void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Test
    void getAndPostSendHeadersAuthAndBodies() throws Exception {
        // The {0} placeholder is filled with the argument form-encoded, so spaces become + and &
        // becomes %26. The Authorization header carries the Basic credentials built from the given
        // user and password.
        assertEquals("GET|q=a+b%26c|Basic dXNlcjpzM2NyZXQ=|null|hello|", Curl.create().url(url("/echo?q={0}"), "a b&c")
                .header("X-Test", "hello").headerAuthBasic("user", "s3cret").get());

        assertEquals("POST|null|null|application/json|null|{\"a\":1}",
                Curl.create().url(url("/echo")).header("Content-Type", "application/json").post("{\"a\":1}"));

        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "x y&z");
        // A map body is sent form-encoded in insertion order, with the matching content type.
        assertEquals("POST|null|null|application/x-www-form-urlencoded|null|a=1&b=x+y%26z", Curl.create().url(url("/echo")).post(form));

        byte[] payload = { 0, 1, 2, (byte) 0xff };
        byte[] back = Curl.create().url(url("/echo")).header("Content-Type", "application/octet-stream").post(payload);
        // Only the last four bytes are compared, because the echo puts its text prefix before the
        // body.
        assertArrayEquals(payload, Arrays.copyOfRange(back, back.length - 4, back.length));
        assertEquals("GET|null|null|null|null|", new String(Curl.create().url(url("/echo")).getBytes()));
    }

    @Test
    void errorStatusesRaiseCurlExceptionAndRedirectsAreOptIn() throws Exception {
        // A 404 raises CurlException carrying the status code and the response body as the error
        // text, for get, post and getBytes alike.
        CurlException e = assertThrows(CurlException.class, () -> Curl.create().url(url("/missing")).get());
        assertEquals(404, e.getCode());
        assertEquals("no such thing", e.getError());
        assertEquals(404, assertThrows(CurlException.class, () -> Curl.create().url(url("/missing")).post("x")).getCode());
        assertEquals(404, assertThrows(CurlException.class, () -> Curl.create().url(url("/missing")).getBytes()).getCode());

        // Redirects are not followed by default, so the 302 itself is an error. With
        // followRedirects the client lands on /echo and sees a GET with no query.
        assertEquals(302, assertThrows(CurlException.class, () -> Curl.create().url(url("/moved")).get()).getCode());
        assertEquals("GET|null|null|null|null|", Curl.create().url(url("/moved")).followRedirects(true).get());
    }

    @Test
    void selfSignedServerIsUsedOnlyWhenTrusted() throws Exception {
        String secure = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
        // Without trusting the certificate the TLS handshake fails with a plain IOException, not a
        // CurlException, since no HTTP status is ever received.
        IOException refused = assertThrows(IOException.class, () -> Curl.create().url(secure).get());
        assertFalse(refused instanceof CurlException);

        File pem = new File(keyStore().getParentFile(), "test.pem");
        // allowCA trusts the exported PEM certificate; acceptAllHosts is the other way to reach
        // the same server.
        assertEquals("GET|null|null|null|null|", Curl.create().allowCA(pem).url(secure).get());
        assertEquals("GET|null|null|null|null|", Curl.create().acceptAllHosts().url(secure).get());
    }
}

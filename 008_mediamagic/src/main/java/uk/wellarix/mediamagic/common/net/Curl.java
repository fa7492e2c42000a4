/*
 * Fluent HTTP client for one target URL. create() returns an empty instance, url(...) must be set
 * before any request, and header, TLS and redirect settings build up on the instance until get,
 * post or getBytes runs. Each of these three checks the URL scheme. For http and https it goes
 * through createHttpConnection, which applies the stored headers, redirect flag, hostname verifier
 * and socket factory; other schemes are read straight from URL.openStream by get and getBytes.
 * HTTP failures become CurlException with the response code and any error-body text, and debug
 * logging prints each response and an equivalent curl command line with Authorization values
 * masked.
 */
package uk.wellarix.mediamagic.common.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.Base64;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Curl {

    public static enum RequestMethod {
        POST, PUT, GET;
    }

    public static final Logger log = MLogger.log(Curl.class);

    /**
     * Returns true for every host name and session; acceptAllHosts installs it on HTTPS
     * connections.
     */
    public static final HostnameVerifier ACCEPT_ALL_HOSTS = (h, s) -> true;

    public static final String USERAGENT_CURL = "curl/7.68.0";

    private URL url;

    /**
     * Passed to setInstanceFollowRedirects on each connection, and adds -L to the logged curl
     * command.
     */
    private boolean followRedirects = false;

    /**
     * Null leaves each HTTPS connection with the HttpsURLConnection default verifier.
     */
    private HostnameVerifier hostnameVerifier = null;

    /**
     * Set by allowCA or withSocketFactory; whichever runs last wins, and null keeps the default
     * factory.
     */
    private SSLSocketFactory sslSocketFactory = null;

    private SSLContext sslContext = null;

    /**
     * Kept in insertion order and never merged; each entry is added with addRequestProperty, so a
     * repeated name is sent once per entry.
     */
    private List<Pair.Str> headers = new ArrayList<>();

    /**
     * Written only after a successful HTTP response body is read; a failure leaves the previous
     * value, and nothing resets it between calls.
     */
    private int statusCode = 0;

    private Curl() {
    }

    public static Curl create() {
        return new Curl();
    }

    public Curl acceptAllHosts() {
        hostnameVerifier = ACCEPT_ALL_HOSTS;
        return this;
    }

    public Curl header(String name, String value) {
        headers.add(new Pair.Str(name, value));
        return this;
    }

    /**
     * The encoded user:password pair is sent as a normal header, and toCurlCommand prints its
     * value as *** in logs.
     */
    public Curl headerAuthBasic(String username, String password) {
        return header("Authorization", "Basic " + Base64.encodeString(username + ":" + password));
    }

    public Curl allowCA(File cert) throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        // The file stream is closed after parsing, also when parsing throws.
        try (InputStream caInput = new BufferedInputStream(new FileInputStream(cert))) {
            allowCA(caInput);
        }
        return this;
    }

    public Curl allowCA(InputStream caInput) throws CertificateException, IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {

        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // generateCertificate reads a single certificate, so only the first one in a
        // multi-certificate stream is trusted.
        Certificate ca = cf.generateCertificate(caInput);
        // The cast holds because an X.509 factory produces X509Certificate instances.
        log.info("ca={}", ((X509Certificate) ca).getSubjectDN());

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream creates an empty store; without it setCertificateEntry throws
        // KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Trust managers from this store accept only chains ending at this one CA, replacing the
        // JVM default roots for this client instead of adding to them.
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        sslContext = SSLContext.getInstance("TLS");
        // Each call builds a new context, so calling allowCA twice leaves only the second CA
        // trusted, and a later withSocketFactory overrides it.
        sslContext.init(null, tmf.getTrustManagers(), null);
        sslSocketFactory = sslContext.getSocketFactory();

        return this;

    }

    public Curl withSocketFactory(SSLSocketFactory socketFactory) {
        this.sslSocketFactory = socketFactory;
        return this;
    }

    public Curl url(String url) throws MalformedURLException {
        // A malformed string throws and leaves the previous URL in place; get, post and getBytes
        // read this field, so calling them before url() throws NullPointerException.
        this.url = new URL(url);
        return this;
    }

    public Curl followRedirects(boolean value) {
        this.followRedirects = value;
        return this;
    }

    public String get() throws CurlException, IOException {

        String out;

        // Schemes other than http and https, such as file URLs, skip createHttpConnection:
        // headers, redirects and TLS settings do not apply and statusCode is not updated.
        if (!Strings.equalsIgnoreCase(url.getProtocol(), "http")
                && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {

            try (InputStream in = url.openStream()) {
                out = Strings.get(in);
                log.debug(out);
                return out;
            }

        }

        out = getHTTP(url);
        log.debug(out);

        return out;

    }

    public String post(String data) throws CurlException, IOException {

        String out;

        // POST is only built for HTTP connections; any other scheme fails with an unchecked
        // exception before any I/O.
        if (!Strings.equalsIgnoreCase(url.getProtocol(), "http")
                && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {

            throw new UnsupportedOperationException("Post is not supported for this protocol " + url.getProtocol());

        }

        out = postHTTP(url, data);
        log.debug(out);

        return out;

    }

    public byte[] getBytes() throws CurlException, IOException {

        ByteArrayOutputStream out;

        if (!Strings.equalsIgnoreCase(url.getProtocol(), "http")
                && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {

            try (InputStream in = url.openStream();) {
                out = getBytes(in);
            }

        } else {

            out = getBytes(url);

        }

        log.debug("Received " + out.size() + " bytes");

        return out.toByteArray();

    }

    public HttpURLConnection createHttpConnection(URL myUrl, RequestMethod method) throws IOException {

        // The cast relies on the callers' scheme check; only http and https URLs reach this point.
        HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();
        // The method must be set before the connection opens, which is why it is set here, before
        // any caller touches the streams.
        con.setRequestMethod(method.name());
        con.setInstanceFollowRedirects(followRedirects);
        headers.forEach(h -> con.addRequestProperty(h.getLeft(), h.getRight()));

        // Verifier and factory are applied only when set; otherwise the connection keeps the
        // HttpsURLConnection defaults.
        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection sslCon = (HttpsURLConnection) con;
            if (hostnameVerifier != null) {
                sslCon.setHostnameVerifier(hostnameVerifier);
            }
            if (sslSocketFactory != null) {
                sslCon.setSSLSocketFactory(sslSocketFactory);
            }
        }

        return con;

    }

    String getHTTP(URL myUrl) throws CurlException, IOException {

        HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.GET);
        String out, message;

        try {

            // The command string is built only when debug logging is on.
            if (log.isDebugEnabled()) {
                log.debug(toCurlCommand(con, null));
            }

            // getInputStream sends the request; for a 4xx or 5xx response HttpURLConnection throws
            // IOException here, and the catch turns it into CurlException.
            out = Strings.get(con.getInputStream());
            statusCode = con.getResponseCode();
            return out;

        } catch (IOException e) {

            if (con instanceof HttpURLConnection) {
                HttpURLConnection httpCon = (HttpURLConnection) con;
                InputStream err = httpCon.getErrorStream();
                // The message is null when there is no error body; if getResponseCode itself
                // fails, for example when nothing connected, that IOException propagates instead
                // of a CurlException.
                message = (err == null) ? null : Strings.get(httpCon.getErrorStream());
                throw new CurlException(httpCon.getResponseCode(), message);
            } else {
                throw toCurlException(e);
            }

        }

    }

    String postHTTP(URL myUrl, String payload) throws CurlException, IOException {

        HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.POST);
        // Output must be enabled before getOutputStream, which sends the request line, headers and
        // body.
        con.setDoOutput(true);

        if (log.isDebugEnabled()) {
            // Logged before the body is written, so the command is recorded even if sending fails.
            log.debug(toCurlCommand(con, payload));
        }

        String out, message;

        try {

            // The writer encodes with the platform default charset; try-with-resources closes it
            // again after the explicit close, which has no further effect.
            try (Writer w = new OutputStreamWriter(con.getOutputStream())) {
                w.append(payload);
                w.flush();
                w.close();
            }

            out = Strings.get(con.getInputStream());
            statusCode = con.getResponseCode();
            return out;

        } catch (IOException e) {
            InputStream err = con.getErrorStream();
            message = (err == null) ? null : Strings.get(con.getErrorStream());
            // Unlike getHTTP, the original IOException is kept as the cause.
            throw new CurlException(con.getResponseCode(), message, e);
        }

    }

    ByteArrayOutputStream getBytes(URL myUrl) throws CurlException, IOException {

        HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.GET);
        String message;

        // The response stream is closed on success and on failure.
        try (InputStream in = con.getInputStream()) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // Reads in 16384-byte chunks; a 40000-byte body arrives as at least 16384, 16384 and
            // 7232 bytes before read returns -1.
            byte[] data = new byte[16384];

            int nRead;
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer;

        } catch (IOException e) {

            if (con instanceof HttpURLConnection) {
                HttpURLConnection httpCon = (HttpURLConnection) con;
                InputStream err = httpCon.getErrorStream();
                message = (err == null) ? null : Strings.get(httpCon.getErrorStream());
                throw new CurlException(httpCon.getResponseCode(), message);
            } else {
                throw toCurlException(e);
            }

        }

    }

    /**
     * Does not close in; getBytes() opens it in try-with-resources and closes it there.
     */
    ByteArrayOutputStream getBytes(InputStream in) throws CurlException, IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[16384];

        int nRead;

        while ((nRead = in.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer;

    }

    /**
     * FileNotFoundException maps to 404. A message containing "HTTP response code: 503" yields
     * 503, taken from the first captured group. Any other message gives code 0.
     */
    static CurlException toCurlException(IOException e) {

        if (e instanceof FileNotFoundException) {
            return new CurlException(404, e.getMessage(), e);
        } else {

            String message = e.getMessage();
            String[] match = Regexp.matchAny("HTTP response code:\\s(\\d{3})", message);

            if (match == null) {
                return new CurlException(0, e.getMessage(), e);
            }

            return new CurlException(Integer.parseInt(match[1]), e.getMessage(), e);

        }

    }

    // Trust manager that accepts every certificate
    TrustManager[] trustAllCerts = { new X509TrustManager() {
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // Do nothing
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            // Do nothing
        }
    } };

    /**
     * Creates a formatted curl CLI style request, which will work in a bash
     * terminal
     *
     * @param con
     * @return curl CLI request
     */
    public String toCurlCommand(HttpURLConnection con, String data) {

        StringBuilder sb = new StringBuilder("curl ");

        sb.append("-X ").append(con.getRequestMethod()).append(" ");

        // Prints the url field instead of the connection's URL; getHTTP and postHTTP open their
        // connections on that same URL.
        sb.append('\'').append(url.toString()).append('\'');

        if (followRedirects) {
            sb.append(" -L");
        }

        for (Pair<String, String> p : headers) {
            // A header named Authorization, in any letter case, prints *** in place of its value,
            // so credentials stay out of logs. Content-Type application/json prints as -H
            // 'Content-Type: application/json'.
            sb.append(" -H '").append(p.getLeft()).append(": ")
                    .append("Authorization".equalsIgnoreCase(p.getLeft()) ? "***" : p.getRight()).append("'");
        }

        // getHTTP passes null as data, while postHTTP passes its payload, which is printed
        // verbatim after -d.
        if (!Strings.isEmpty(data)) {
            sb.append(" -d '").append(data).append("'");
        }

        return sb.toString();

    }

    public static void main(String[] args) throws Exception {

        // Demonstration entry point: posts a JSON list to a public lookup service and prints the
        // reply.
        String response = Curl.create().url("http://api.postcodes.io/postcodes").header("Content-Type", "application/json")
                .post("{ \"postcodes\" : [\"OX49 5NU\", \"M32 0JG\", \"NE30 1DP\"] }");

        System.out.println(response);

    }

    /**
     * Delegates to Strings.urlEncode, for values placed into a URL.
     */
    public static String escape(String vrn) {
        return Strings.urlEncode(vrn);
    }

}

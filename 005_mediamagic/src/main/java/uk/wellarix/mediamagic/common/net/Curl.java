/*
 * Builds and runs single HTTP(S) requests through a fluent chain: create() makes an instance, and
 * calls such as url, header, followRedirects, allowCA or acceptAllHosts store options in fields.
 * get, getBytes or post then send the request. Non-HTTP URLs are read with URL.openStream for GET
 * and rejected for POST. HTTP requests go through createHttpConnection, which applies the stored
 * headers, redirect flag, hostname verifier and socket factory. The get and post helpers then read
 * the body and turn status codes of 300 or more, or I/O failures, into CurlException, and log each
 * request as an equivalent curl command line.
 */
package uk.wellarix.mediamagic.common.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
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
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.Base64;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Curl {

	public enum RequestMethod {
		POST, PUT, GET;
	}

	public final static Logger log = MLogger.log(Curl.class);

	/**
	 * Verifier that returns true for every host name, so any certificate name is accepted;
	 * acceptAllHosts installs it.
	 */
	public final static HostnameVerifier ACCEPT_ALL_HOSTS = (h, s) -> true;

	public final static String USERAGENT_CURL = "curl/7.68.0";

	/**
	 * Target of the request, set by url(); it must be set before get, getBytes or post, which
	 * dereference it.
	 */
	private URL url;

	/**
	 * Passed to setInstanceFollowRedirects; when false, a 3xx reply reaches throwOnResponseCode
	 * and fails because it is 300 or more.
	 */
	private boolean followRedirects = false;

	/**
	 * Applied to HTTPS connections only when non-null; null keeps the connection's default
	 * verifier.
	 */
	private HostnameVerifier hostnameVerifier = null;

	/**
	 * Set by acceptAllHosts, allowCA or withSocketFactory; whichever of these is called last wins.
	 */
	private SSLSocketFactory sslSocketFactory = null;

	private SSLContext sslContext = null;

	private boolean showResponseHeaders = false;

	/**
	 * Headers in insertion order. Each call adds an entry and none is ever removed, so repeated
	 * header or post(Map) calls send the same name several times.
	 */
	private List<Pair.Str> headers = new ArrayList<>();

	/**
	 * Response code of the last request whose body was read by getHTTP or postHTTP(String); it
	 * stays 0 until then.
	 */
	private int statusCode = 0;

	private Curl() {
	}

	public static Curl create() {
		return new Curl();
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Makes successful requests log all response headers through dumpHeaders.
	 */
	public Curl showResonseHeaders() {
		showResponseHeaders = true;
		return this;
	}

	/**
	 * Threshold for throwOnResponseCode: 299 passes, while 300 and above, redirects included,
	 * throw.
	 */
	private int STATUS_CODE_ERRORS_OVER = 300;

	/**
	 * Called after the body is read. HttpURLConnection throws from getInputStream only for 4xx and
	 * 5xx, so this check catches the 3xx codes that still return a body.
	 */
	protected void throwOnResponseCode(HttpURLConnection con) throws IOException {
		int statusCode = con.getResponseCode();
		if (statusCode >= STATUS_CODE_ERRORS_OVER) {
			log.error("Responce {} : {}", con.getResponseCode(), con.getResponseMessage());
			throw new CurlException(statusCode, con.getResponseMessage());
		}
	}

	/**
	 * Trusts every server certificate through an Apache TrustStrategy that always returns true,
	 * and accepts every host name. The resulting socket factory replaces any set earlier by
	 * allowCA or withSocketFactory.
	 */
	public Curl acceptAllHosts() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		final TrustStrategy acceptingTrustStrategy = (cert, authType) -> true;
		final SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, acceptingTrustStrategy).build();
		this.hostnameVerifier = ACCEPT_ALL_HOSTS;
		this.sslContext = sslContext;
		this.sslSocketFactory = sslContext.getSocketFactory();
		return this;
	}

	public Curl header(String name, String value) {
		headers.add(new Pair.Str(name, value));
		return this;
	}

	/**
	 * Joins username and password with a colon and encodes the result with the project's Base64
	 * helper; for example, user and pw become the encoding of user:pw.
	 */
	public Curl headerAuthBasic(String username, String password) {
		return header("Authorization", "Basic " + Base64.encodeString(username + ":" + password));
	}

	/**
	 * Opens the file, delegates to allowCA(InputStream), and closes the stream afterwards even if
	 * parsing fails.
	 */
	public Curl allowCA(File cert) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		try (InputStream caInput = new BufferedInputStream(new FileInputStream(cert))) {
			allowCA(caInput);
		}
		return this;
	}

	/**
	 * Builds a trust store holding only the certificate read from the stream, so HTTPS servers are
	 * accepted only if their chain leads to this CA. The JVM's default CAs are not included, and a
	 * second call replaces the first CA instead of adding to it. The hostname verifier is left
	 * unchanged.
	 */
	public Curl allowCA(InputStream caInput) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		TrustManagerFactory tmf;
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate ca = cf.generateCertificate(caInput);
		log.info("ca={}", ((X509Certificate) ca).getSubjectDN());

		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null initialises an empty store; setCertificateEntry would throw on an
		// uninitialised KeyStore.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);
		// Create an SSLContext that uses our TrustManager
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);
		sslSocketFactory = sslContext.getSocketFactory();
		return this;
	}

	/**
	 * Replaces the socket factory only; hostnameVerifier keeps whatever value it had.
	 */
	public Curl withSocketFactory(SSLSocketFactory socketFactory) {
		this.sslSocketFactory = socketFactory;
		return this;
	}

	/**
	 * With no params the string is used as is. Otherwise each param is passed through escape() and
	 * substituted by Strings.format, while the template itself is not escaped.
	 */
	public Curl url(String urlString, String... params) throws MalformedURLException {
		if (params.length == 0) {
			this.url = new URL(urlString);
		} else {
			Object[] args = new Object[params.length];
			for (int i = 0; i < args.length; i++) {
				args[i] = Curl.escape(params[i]);
			}
			this.url = new URL(Strings.format(urlString, args));
		}
		return this;
	}

	public Curl followRedirects(boolean value) {
		this.followRedirects = value;
		return this;
	}

	/**
	 * Non-HTTP schemes such as file or jar are read whole through openStream with no status check;
	 * http and https go through getHTTP.
	 */
	public String get() throws CurlException, IOException {
		String out;
		if (!Strings.equalsIgnoreCase(url.getProtocol(), "http") && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {
			try (InputStream in = url.openStream()) {
				out = Strings.get(in, -1);
				log.debug(out);
				return out;
			}
		} else {
			out = getHTTP(this.url);
			log.debug(out);
			return out;
		}
	}

	/**
	 * Other protocols throw UnsupportedOperationException before any connection is opened;
	 * postHTTP writes the string in the platform default charset.
	 */
	public String post(String data) throws CurlException, IOException {
		if (!Strings.equalsIgnoreCase(url.getProtocol(), "http") && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {
			throw new UnsupportedOperationException("Post is not supported for this protocol " + url.getProtocol());
		}
		String out = postHTTP(this.url, data);
		log.debug(out);
		return out;
	}

	/**
	 * Adds a form Content-Type header to this instance permanently, then sends the map as encoded
	 * by getFormEncoded.
	 */
	public String post(Map<String, String> formData) throws IOException, CurlException {
		header("Content-Type", "application/x-www-form-urlencoded");
		return post(getFormEncoded(formData));
	}

	/**
	 * Binary counterpart of post(String); the response comes back as raw bytes with no decoding.
	 */
	public byte[] post(byte[] data) throws IOException, CurlException {
		if (!Strings.equalsIgnoreCase(url.getProtocol(), "http") && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {
			throw new UnsupportedOperationException("Post is not supported for this protocol " + url.getProtocol());
		}
		ByteArrayOutputStream out = postHTTP(this.url, data);
		log.debug("Got binary data " + out.size() + " bytes");
		return out.toByteArray();
	}

	/**
	 * For non-HTTP URLs the try block here closes the stream, because getBytes(InputStream) leaves
	 * closing to its caller.
	 */
	public byte[] getBytes() throws CurlException, IOException {
		final ByteArrayOutputStream out;
		if (!Strings.equalsIgnoreCase(url.getProtocol(), "http") && !Strings.equalsIgnoreCase(url.getProtocol(), "https")) {
			try (InputStream in = this.url.openStream()) {
				out = getBytes(in);
			}
		} else {
			out = getBytes(this.url);
		}
		log.debug("Received " + out.size() + " bytes");
		return out.toByteArray();

	}

	/**
	 * The cast means the URL must use http or https; other protocols would fail with
	 * ClassCastException. Headers go in through addRequestProperty, so duplicates are sent rather
	 * than replaced, and TLS options are applied only to HttpsURLConnection instances.
	 */
	public HttpURLConnection createHttpConnection(URL myUrl, RequestMethod method) throws IOException {
		HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();
		con.setRequestMethod(method.name());
		con.setInstanceFollowRedirects(followRedirects);

		headers.forEach(h -> con.addRequestProperty(h.getLeft(), h.getRight()));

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

	/**
	 * Reads the body before checking the code. A 4xx or 5xx makes getInputStream throw, while a
	 * 3xx passes and throwOnResponseCode throws. Because CurlException is an IOException, both
	 * land in the catch. There they are rethrown as a CurlException carrying the response code and
	 * the error stream text, or null when there is none.
	 */
	String getHTTP(URL myUrl) throws CurlException, IOException {
		HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.GET);
		try {
			if (log.isInfoEnabled()) {
				log.info(toCurlCommand(con, null));
			}
			try (InputStream in = con.getInputStream()) {
				String out = Strings.get(in, -1);
				// Recorded before the check, so getStatusCode reports a 3xx even though the call
				// then throws.
				statusCode = con.getResponseCode();
				throwOnResponseCode(con);
				if (showResponseHeaders) {
					dumpHeaders(con);
				}
				return out;
			}
		} catch (IOException e) {
			if (con instanceof HttpURLConnection) {
				HttpURLConnection httpCon = con;
				InputStream err = httpCon.getErrorStream();
				String message = err == null ? null : Strings.get(httpCon.getErrorStream(), -1);
				throw new CurlException(httpCon.getResponseCode(), message);
			}
			throw toCurlException(e);
		}

	}

	String postHTTP(URL myUrl, String payload) throws CurlException, IOException {
		HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.POST);
		// Must be set before getOutputStream, or HttpURLConnection refuses to open the output
		// stream.
		con.setDoOutput(true);
		if (log.isInfoEnabled()) {
			log.info(toCurlCommand(con, payload));
		}

		try {
			// An OutputStreamWriter without a charset uses the platform default; closing it before
			// getInputStream completes the request body.
			try (Writer w = new OutputStreamWriter(con.getOutputStream());) {
				w.append(payload);
				w.flush();
			}
			try (InputStream in = con.getInputStream()) {
				String out = Strings.get(in, -1);
				statusCode = con.getResponseCode();
				throwOnResponseCode(con);
				if (showResponseHeaders) {
					dumpHeaders(con);
				}
				return out;
			}

		} catch (IOException e) {

			// Unlike getHTTP, this keeps the original exception as the cause.
			InputStream err = con.getErrorStream();
			String message = err == null ? null : Strings.get(con.getErrorStream(), -1);
			throw new CurlException(con.getResponseCode(), message, e);
		}
	}

	/**
	 * Same flow as postHTTP(String), but writes the bytes directly and copies the reply in 16 KB
	 * chunks; statusCode is not updated here.
	 */
	ByteArrayOutputStream postHTTP(URL myUrl, byte[] payload) throws CurlException, IOException {
		HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.POST);
		con.setDoOutput(true);
		if (log.isInfoEnabled()) {
			// Bytes are decoded with the platform default charset only to build the log line.
			log.info(toCurlCommand(con, new String(payload)));
		}

		try {
			try (OutputStream output = con.getOutputStream()) {
				output.write(payload);
				output.flush();
			}

			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[16384];
				while ((nRead = in.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				throwOnResponseCode(con);
				if (showResponseHeaders) {
					dumpHeaders(con);
				}
				return buffer;
			}
		} catch (IOException e) {
			InputStream err = con.getErrorStream();
			String message = err == null ? null : Strings.get(con.getErrorStream(), -1);
			throw new CurlException(con.getResponseCode(), message, e);
		}
	}

	/**
	 * GET that returns raw bytes. It dumps no response headers and leaves statusCode alone, but
	 * codes of 300 or more still throw as in getHTTP.
	 */
	ByteArrayOutputStream getBytes(URL myUrl) throws CurlException, IOException {
		HttpURLConnection con = createHttpConnection(myUrl, RequestMethod.GET);

		try {
			try (InputStream in = con.getInputStream();) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[16384];
				while ((nRead = in.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				throwOnResponseCode(con);
				return buffer;
			}

		} catch (IOException e) {
			if (con instanceof HttpURLConnection) {
				HttpURLConnection httpCon = con;
				InputStream err = httpCon.getErrorStream();
				String message = err == null ? null : Strings.get(httpCon.getErrorStream(), -1);
				throw new CurlException(httpCon.getResponseCode(), message);
			}
			throw toCurlException(e);
		}
	}

	/**
	 * Copies until read returns -1 and does not close the stream; an empty stream yields an empty
	 * buffer.
	 */
	ByteArrayOutputStream getBytes(InputStream in) throws CurlException, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];
		while ((nRead = in.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		return buffer;
	}

	/**
	 * Logged at error level, one name: [values] line per header. The status line appears with a
	 * null name, because HttpURLConnection reports it under a null key.
	 */
	public void dumpHeaders(HttpURLConnection con) {
		log.error(con.getHeaderFields().entrySet().stream().map(e -> {
			return e.getKey() + ": " + e.getValue();
		}).collect(Collectors.joining("\n")));
	}

	/**
	 * FileNotFoundException maps to 404. Otherwise the three digits after "HTTP response code: "
	 * in the message become the code, so "Server returned HTTP response code: 503 for URL" gives
	 * 503. With no match the code is 0.
	 */
	static CurlException toCurlException(IOException e) {
		if (e instanceof FileNotFoundException) {
			return new CurlException(HttpURLConnection.HTTP_NOT_FOUND, e.getMessage(), e);
		}
		String message = e.getMessage();
		String[] match = Regexp.matchAny("HTTP response code:\\s(\\d{3})", message);
		if (match == null) {
			return new CurlException(0, e.getMessage(), e);
		}
		return new CurlException(Integer.parseInt(match[1]), e.getMessage(), e);
	}

	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) {
		}
	} };

	public String toCurlCommand(HttpURLConnection con, String data) {
		StringBuilder sb = new StringBuilder("curl ");
		sb.append("-X ").append(con.getRequestMethod()).append(" ");
		sb.append('\'').append(url.toString()).append('\'');
		if (followRedirects) {
			sb.append(" -" + "L");
		}
		for (Pair<String, String> p : headers) {
			// credentials are masked so they never reach the log
			String value = "Authorization".equalsIgnoreCase(p.getLeft()) ? "***" : p.getRight();
			sb.append(" -" + "H '").append(p.getLeft()).append(": ").append(value);
			sb.append("'");
		}
		if (!Strings.isEmpty(data)) {
			sb.append(" -" + "d '").append(data);
			sb.append("'");
		}
		return sb.toString();
	}

	/**
	 * Sends a JSON POST to the URL given as the first argument, or to a default URL, and prints
	 * the reply.
	 */
	public static void main(String[] args) throws Exception {
		final String response = create().url(args.length > 0 ? args[0] : "http://api.postcodes.io/postcodes").header("Content-Type", "application/json").post("{ \"postcodes\" : [\"OX49 5NU\", \"M32 0JG\", \"NE30 1DP\"] }");
		System.out.println(response);
	}

	/**
	 * Delegates to Strings.urlEncode; url() applies it to each substituted parameter.
	 */
	public static String escape(String param) {
		return Strings.urlEncode(param);
	}

	/**
	 * Joins entries as key=value pairs separated by &, with each part UTF-8 URL-encoded, in map
	 * iteration order. For example, {a=1, b=x y} gives a=1&b=x+y, and an empty map gives an empty
	 * string.
	 */
	public static String getFormEncoded(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The flag puts & before every pair except the first.
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

}

/*
 * Deprecated static helpers for one-off URL requests: reading a URL's content, opening a
 * connection with output enabled to post a body, and mapping IOException messages to HTTP codes or
 * CurlException. The POST helpers use openSSL to open the connection, then set Content-Type and
 * write the body. They return the connection so the caller reads the response. The five-argument
 * getPostSSL swaps the JVM-wide HTTPS defaults around one such call.
 */
package uk.wellarix.mediamagic.common.net;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.NaiveTrustProvider;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

@Deprecated
public class Curl2 {

	public final static Logger log = MLogger.log(Curl2.class);

	static {
		// Runs once when the class is loaded, before any helper here is used.
		NaiveTrustProvider.setAlwaysTrust(false);
	}

	/**
	 * Returns 404 for FileNotFoundException, else the three-digit code after "HTTP response code:
	 * " in the message. When no code is found, it rethrows the original exception instead of
	 * returning a value.
	 */
	public static int getRepsonceCode(IOException e) throws IOException {
		if (e instanceof FileNotFoundException) {
			return HttpURLConnection.HTTP_NOT_FOUND;
		}
		String message = e.getMessage();
		String[] match = Regexp.matchAny("HTTP response code:\\s(\\d{3})", message);
		if (match == null) {
			throw e;
		}
		return Integer.parseInt(match[1]);
	}

	/**
	 * Same mapping as Curl.toCurlException: 404 for FileNotFoundException, the parsed code when
	 * present, and 0 otherwise.
	 */
	public static CurlException toCurlException(IOException e) {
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

	/**
	 * Installs a socket factory built from the given trust manager, plus the given verifier, as
	 * process-wide HttpsURLConnection defaults, posts, and restores the previous defaults in
	 * finally. The connection takes the defaults when it is opened, so it keeps them after the
	 * restore. Other threads opening HTTPS connections in the meantime also get them.
	 */
	@Deprecated
	public static URLConnection getPostSSL(URL url, String postContentType, String postData, TrustManager trustManager, HostnameVerifier hostNameVerifier) throws IOException, NoSuchAlgorithmException, KeyManagementException {

		SSLSocketFactory oldSSLContext = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier oldHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);

		try {
			return getPostSSL(url, postContentType, postData);
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(oldHostNameVerifier);
			HttpsURLConnection.setDefaultSSLSocketFactory(oldSSLContext);
		}

	}

	/**
	 * Content-Type must be set before getOutputStream, because the connection is established there
	 * and request properties can no longer change. The body is written in the platform default
	 * charset and the writer closed; the caller reads the response.
	 */
	public static URLConnection getPostSSL(URL url, String postContentType, String postData) throws IOException, NoSuchAlgorithmException, KeyManagementException {

		URLConnection urlConn = openSSL(url, postContentType, postData, null, null);

		urlConn.setRequestProperty("Content-Type", postContentType);

		OutputStreamWriter post = new OutputStreamWriter(urlConn.getOutputStream());
		post.write(postData);
		post.flush();
		post.close();
		return urlConn;
	}

	/**
	 * Same steps as the three-argument getPostSSL.
	 */
	public static URLConnection getPost(URL url, String postContentType, String postData) throws IOException, NoSuchAlgorithmException, KeyManagementException {
		URLConnection urlConn = openSSL(url, postContentType, postData, null, null);

		urlConn.setRequestProperty("Content-Type", postContentType);

		OutputStreamWriter post = new OutputStreamWriter(urlConn.getOutputStream());
		post.write(postData);
		post.flush();
		post.close();
		return urlConn;
	}

	/**
	 * Concatenates lines without their line breaks, so a body with lines a and b comes back as ab.
	 * It uses the default charset and does no status handling.
	 */
	@Deprecated
	public static String getContent(URL url) throws IOException {
		log.info("curl {}", url);
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));
		try {
			do {
				line = r.readLine();
				if (line != null) {
					sb.append(line);
				}
			} while (line != null);
		} finally {
			r.close();
		}
		return sb.toString();
	}

	/**
	 * When an HTTP connection fails, its error stream text and response code become a
	 * CurlException; other connection types go through toCurlException.
	 */
	public static String get(URL url) throws IOException, CurlException {
		URLConnection conn = url.openConnection();
		try {
			return Strings.get(conn.getInputStream(), -1);
		} catch (IOException e) {
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpCon = (HttpURLConnection) conn;
				String message = Strings.get(httpCon.getErrorStream(), -1);
				throw new CurlException(httpCon.getResponseCode(), message);
			}
			throw toCurlException(e);
		}
	}

	/**
	 * Opens the connection from url alone, with input and output on and caching off; nothing is
	 * sent until a stream is requested.
	 */
	public static URLConnection openSSL(URL url, String postContentType, String postData, TrustManager trustManager, HostnameVerifier hostNameVerifier) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		return urlConn;
	}

}

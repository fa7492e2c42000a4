/*
 * Builds and sends HTTP requests to a REST service through Apache HttpClient, using a fluent
 * builder whose setters return the subclass type through self(). A caller sets the path relative
 * to the subclass's base URL, query parameters, headers, authorisation, retries and dry-run mode,
 * then calls get, post, put, patch or delete. Each of those builds the URL with buildURL, copies
 * the stored headers onto the request, lets the subclass add authorisation, logs the call as a
 * curl command and passes it to execute. execute opens a fresh client, repeats failed attempts
 * through withRetrys and closes the client. The static handleResponse helpers turn status codes of
 * 400 or more into HttpResponseException and otherwise return the body.
 */
package uk.wellarix.mediamagic.common.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.functions.BgFunction;
import uk.wellarix.mediamagic.common.data.Base64;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/** 
 * Base class for connecting to REST API's, with optional retries
 **/
@SuppressWarnings("unchecked")
public abstract class RestPeerBase<Self extends RestPeerBase<Self>> {
	
    private final static Logger log = MLogger.log(RestPeerBase.class);

	

	/**
	 * When true, createClient builds a client that treats every certificate chain as trusted and
	 * does not check host names; the field is package-private, so code in this package can set it
	 * directly too.
	 */
	boolean acceptAllCertificates = false;
	private String absoluteURL = null;
	private String apiName;
	/**
	 * Query parameters and headers build up across builder calls in insertion order; nothing here
	 * clears them, so every later request from the same instance carries all of them.
	 */
	private List<Pair.Str> params = new ArrayList<>();
	private List<Pair.Str> headers = new ArrayList<>();
	private boolean doAuthorisation = true;
	/**
	 * Number of extra attempts after the first one; 0 or less means a single attempt with no
	 * retry.
	 */
	private int retryUpdate = 0;
	/**
	 * When true, execute returns null without contacting the server, while the request is still
	 * logged with its full body.
	 */
	private boolean dryRun = false;

	
	/**
	 * The unchecked cast holds only while each subclass names itself as Self, as in class X
	 * extends RestPeerBase<X>.
	 */
	protected final Self self() {
		return (Self) this;
	}

	/**
	 * @return the dryRun
	 */
	public boolean isDryRun() {
		return dryRun;
	}
	
	/**
	 * Set to true to only log call, not actually make http connection
	 * @param dryRun the dryRun to set
	 */
	public Self dryRun(boolean dryRun) {
		this.dryRun = dryRun;
		return self();
	}

	public Self retry(int count) {
		retryUpdate = count;
		return self();
	}

	public Self noAuth() {
		doAuthorisation = false;
		return self();
	}

	public Self url(String url) {
		// getBaseURL is called twice here, so it should return the same string each time; a URL
		// made of the base followed by items/1 sets apiName to items/1, and any URL with another
		// prefix throws.
		if (url.startsWith(getBaseURL())) {
			return apiName(url.substring(getBaseURL().length()));
		}
		throw new IllegalArgumentException("Url does not start with the base url " + getBaseURL());
	}

	public Self apiName(String name) {
		// Passed through Strings.removeStarting with "/" before storing, because buildURL appends
		// apiName directly after the base URL.
		this.apiName = Strings.removeStarting(name, "/");
		return self();
	}

	/**
	 * Static so subclasses can call it from doAuthorisation; the header value is "Basic " followed
	 * by username:password run through the project's Base64.encodeString.
	 */
	public static void basicAuth(HttpRequestBase req, String username, String password) {
		req.addHeader("Authorization", "Basic " + Base64.encodeString(username + ":" + password));
  	}

	public  Self acceptAllCertificates() {
		acceptAllCertificates = true;
		
		return self();
	}

    public Self addParam(String name, Object value) {
    	// Both arguments must be non-null; the value is stored through its toString, so the number
    	// 5 is stored as "5".
    	Objects.requireNonNull(value, "Value cannot be null");
    	Objects.requireNonNull(name, "Name cannot be null");
        this.params.add(new Pair.Str(name, Objects.toString(value, "")));
        return self();
    }
    
    public Self addHeader(String name, String value) {
    	this.headers.add(new Pair.Str(name, value));
    	return self();
    }
	
	protected String getApiName() {
		return apiName;
	}
	
    protected List<Pair.Str> getParams() {
		return params;
	}

	/**
	 * Parameter names are appended as given, while values go through encodeURLComponent. The first
	 * separator depends on whether the base plus apiName already contains '?': with apiName
	 * items?x=1 and a parameter a with value "b c", the URL ends items?x=1&a=b%20c; without a '?',
	 * the first parameter is joined with '?'.
	 */
	protected String buildURL() {
        StringBuilder sb = new StringBuilder();
		sb.append(getBaseURL());
		sb.append(getApiName());
		
		if (!getParams().isEmpty()) {
			boolean first = sb.indexOf("?") < 0;
			for (Pair<String, String> p : getParams()) {
				if (first) {
					sb.append("?");
					first = false;
				}
				else {
					sb.append("&");
				}
				sb.append(p.getLeft()).append("=").append(encodeURLComponent(p.getRight()));
			}
		}

		return sb.toString();
	}

	/**
     * 
     * @return the base URL for the API
     */
	protected abstract String getBaseURL();


    /**
     * A new client is created for each request, and execute closes it afterwards, so connections
     * are not reused between requests.
     */
    protected HttpClient createClient() throws IOException {
        if (acceptAllCertificates) {
            log.error("Connection is set to accept all SSL certificates, this is dangerous.");
            try {
                TrustStrategy acceptingTrustStrategy = new TrustStrategy() {
                    @Override
                    public boolean isTrusted(X509Certificate[] cert, String authType) {
                        // Combined with NoopHostnameVerifier below, the connection stays
                        // encrypted, but neither the certificate chain nor the host name is
                        // checked.
                        return true; // Accept all certificates
                    }
                };

                SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(null, acceptingTrustStrategy)
                        .build();

                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);

                // Both schemes are registered because the connection manager takes its sockets
                // from this registry, not from the builder's SSL factory.
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("https", sslsf)
                        .register("http", new PlainConnectionSocketFactory())
                        .build();

                BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);

                return HttpClients.custom()
                        .setSSLSocketFactory(sslsf)
                        .setConnectionManager(connectionManager)
                        .build();

            }
            catch (Exception e) {
                // Any failure while setting up the SSL context is wrapped, so callers see only
                // IOException.
                throw new IOException(e);
            }
        }

        return HttpClients.createDefault();
    }

	/**
	 * Subclass hook. It runs after the stored headers are added and before logging, and only while
	 * noAuth has not been called; anything it adds shows up in the logged curl line, with
	 * Authorization masked.
	 */
	protected abstract void doAuthorisation(HttpRequestBase call) throws IOException;

	/**
	 * Default response handler for the verbs that return String; implementations can delegate to
	 * the static handleResponse helpers below.
	 */
	protected abstract String handleResponse(HttpResponse response) throws IOException;
	/**
     * Call delete on the RESTful service
     * @return response body
     * @throws IOException
	 */
    public String delete() throws IOException  {
		return delete(this::handleResponse);

    }

    public <R> R delete(ResponseHandler<? extends R> rh) throws IOException  {
        HttpDelete call = new HttpDelete(buildURL());
		headers.forEach(h -> call.addHeader(h.getLeft(), h.getRight()));
        if (doAuthorisation) {
            doAuthorisation(call);
        }
        log(call);

        return execute(call, rh);
    }

    public String get() throws IOException  {
		// The cast selects the ResponseHandler overload of get.
		return get((ResponseHandler<String>) this::handleResponse);
    }

	public <R> R get(Function<String, R> fromString) throws IOException {
		// The body comes from the default handler; in dry-run mode it is null, and the function
		// receives that null.
		String s = get();
		return fromString.apply(s);
	}

    public <R> R get(ResponseHandler<? extends R> rh) throws IOException  {
        HttpGet call = new HttpGet(buildURL());
        headers.forEach(h -> call.addHeader(h.getLeft(), h.getRight()));
        if (doAuthorisation) {
            doAuthorisation(call);
        }
        log(call);

        return execute(call, rh);
    }
    
    public String post(String payload, ContentType contentType) throws IOException  {
    	return post(new StringEntity(payload, contentType));
    }

    /**
     * Shared by the entity-based post overloads; it always uses the default handleResponse.
     */
    private String post(HttpEntity payload) throws IOException {
        HttpPost call = new HttpPost(buildURL());
    	headers.forEach(h -> call.addHeader(h.getLeft(), h.getRight()));
        call.setEntity(payload);
        if (doAuthorisation) {
            doAuthorisation(call);
        }
        log(call);

        return execute(call, this::handleResponse);
    }

	/**
	 * Multipart form value for a file that needs an explicit MIME type; the file's name is sent as
	 * the part's file name.
	 */
	public static class FileContent {
		final File file;
		final String mimeType;

		public FileContent(File file, String mimeType) {
			this.file = file;
			this.mimeType = mimeType;
		}
	}

    /**
     * Build an empty post request
     *
     * @return String response from the api
     * @throws IOException
     */
    public String post() throws IOException  {
        HttpPost call = new HttpPost(buildURL());
        headers.forEach(h -> call.addHeader(h.getLeft(), h.getRight()));

        if (doAuthorisation) {
            doAuthorisation(call);
        }
        log(call);

        return execute(call, this::handleResponse);
    }

    public String post(Map<String, Object> formData, ContentType contentType) throws IOException  {
        HttpEntity entity;
        // ContentType constants are compared by identity, so only
        // ContentType.APPLICATION_FORM_URLENCODED or ContentType.MULTIPART_FORM_DATA themselves
        // select a branch; an equal type built separately throws IllegalArgumentException.
        if (contentType == ContentType.APPLICATION_FORM_URLENCODED) {
            // Values are converted with Objects.toString, so a null value is sent as the text
            // "null".
            List<BasicNameValuePair> pairs = formData.entrySet().stream().map(entry -> new BasicNameValuePair(entry.getKey(), Objects.toString(entry.getValue()))).toList();
            entity = new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
            ((UrlEncodedFormEntity) entity).setContentType(contentType.getMimeType());
        }

        else if (contentType == ContentType.MULTIPART_FORM_DATA) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            for (Map.Entry<String,Object> e : formData.entrySet()) {
                // A File becomes a binary part with the default type and name, a FileContent
                // carries its own MIME type and file name, and any other value becomes a text part
                // through toString.
                if (e.getValue() instanceof File) {
                    builder.addBinaryBody(e.getKey(), (File)e.getValue());
                } else if (e.getValue() instanceof FileContent) {
					FileContent f = (FileContent) e.getValue();
					builder.addBinaryBody(e.getKey(), f.file,  ContentType.create(f.mimeType), f.file.getName());
                } else {
                    builder.addTextBody(e.getKey(), Objects.toString(e.getValue()));
                }
            }
            entity = builder.build();
        }
        else {
            throw new IllegalArgumentException("Content type for form " + contentType + " not supported");
        }

        return post(entity);
    }

	public String post(File file, ContentType contentType) throws IOException  {

		HttpEntity payload = new FileEntity(file, contentType);

		return post(payload);
	}

	/** Execute the content as a post with content type {@code application/json}
	 * @param payload
	 * @return
	 * @throws IOException
	 */
	public String post(String payload) throws IOException  {
		return post(payload, ContentType.APPLICATION_JSON);
	}

    public String put(String payload) throws IOException  {
		return put(payload, this::handleResponse);
    }


	public <R> R put(String payload, ResponseHandler<R> responseHandler) throws IOException  {
		HttpPut call = new HttpPut(buildURL());
		headers.forEach(h -> call.addHeader(h.getLeft(), h.getRight()));
		// The payload is always sent as application/json, whatever it contains; the caller's
		// handler decides the result type.
		call.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));

		if (doAuthorisation) {
			doAuthorisation(call);
		}
		log(call);

		return execute(call, responseHandler);

	}

	public String patch(String payload, ContentType contentType) throws IOException  {
		return patch(payload, contentType, this::handleResponse);
    }

	public <R> R patch(String payload, ContentType contentType, ResponseHandler<R> responseHandler) throws IOException  {
		HttpPatch call = new HttpPatch(buildURL());
		headers.forEach(h -> call.addHeader(h.getLeft(), h.getRight()));
		call.setEntity(new StringEntity(payload, contentType));

		if (doAuthorisation) {
			doAuthorisation(call);
		}
		log(call);
		return execute(call, responseHandler);
	}

    /**
     * The client is closed in finally, so it is released whether the request succeeds, fails or
     * the handler throws.
     */
    private <R> R execute(HttpUriRequest call, ResponseHandler<R> responseHandler) throws IOException {
        HttpClient client = createClient();
		try {
			return execute(client, call, responseHandler);
		} finally {
			if (client instanceof Closeable) {
				((Closeable) client).close();
			}
		}
    }

    private <R> R execute(HttpClient client, HttpUriRequest call, ResponseHandler<R> responseHandler) throws IOException {
        // Checked after createClient, so a dry run still builds and closes a client; the caller
        // has already logged the request.
        if (dryRun) {
            log.error("Dry run, no HTTP request has been made");
            return null;
        }

		// client.execute with a handler applies the handler to the response. HttpResponseException
		// thrown by handleResponse is an IOException, so error statuses are retried as well.
		return withRetrys(retryUpdate, () -> client.execute(call, responseHandler));
	}

	/**
	 * With retrys set to 2 there are up to three attempts; the last IOException is rethrown
	 * unchanged, and an interrupt during a wait is wrapped in IOException. Only IOException leads
	 * to a retry, and runtime exceptions pass straight through.
	 */
	public static <R> R withRetrys(int retrys, IOCallable<R> call) throws IOException {
		if (retrys <= 0) {
			return call.call();
		}
		try {
			Random rnd = null;
			int waitTime = 0;
			for (int i = 0; i <= retrys; i++) {
				try {
					return call.call();
				} catch (IOException e) {
					if (i < retrys) {
						if (rnd == null) {
							rnd = new Random();
						}

						// Each wait builds on the previous one: attempt 0 waits 0 plus a random 0
						// to 999 ms, say 400; attempt 1 waits 400*1 plus a random amount, say 700;
						// attempt 2 would wait 700*2 plus a random amount.
						waitTime = waitTime * i + rnd.nextInt(1000);
						log.warn("Retrying in {} attempt {}", waitTime, i, e.getCause());
						Thread.sleep(waitTime);
					} else {
						throw e;
					}
				}
			}
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
		throw new IllegalStateException("Opps we should not reach this exception");
	}

    /**
     * Keeps only A-Z, a-z, 0-9, '-', '.', '_' and '~'. Every other char is turned into its UTF-8
     * bytes, and each byte is written as %XX in upper case, so a space becomes %20 and 'é' becomes
     * %C3%A9. Null gives an empty string.
     */
    public static String encodeURLComponent(String s) {
    	if (s == null) {
    		return "";
    	}
    	StringBuilder sb = new StringBuilder();
    	try {
    		for (int i=0; i<s.length(); i++) {
    			char c = s.charAt(i);
    			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
    				sb.append(c);
    			}
    			else {
    				byte[] bytes = ("" + c).getBytes("UTF-8");
    				for (byte b : bytes) {
    					sb.append('%');
    					// Masking with 0xf keeps each nibble from 0 to 15, even though bytes above
    					// 0x7F are negative in Java.
    					int upper = (b >> 4) & 0xf;
    					sb.append(Integer.toHexString(upper).toUpperCase());
    					int lower = b & 0xf;
    					sb.append(Integer.toHexString(lower).toUpperCase());
    				}
    			}
    		}
    		return sb.toString();
    	}
    	catch(UnsupportedEncodingException uee) {
    		throw new RuntimeException ("UTF-8 unsupported!?", uee);
    	}
    }

	protected final static String format(HttpEntity in, boolean full) throws IOException {
		if (in == null) return null;
		// Unless full is set, an entity that declares 10000 bytes or more is replaced by a
		// placeholder and not read; an unknown length of -1 is read in full.
		if (in.getContentLength() >= 10000 && !full) return format(in, "<Humm... long content, maybe its binary?>");

		String s = EntityUtils.toString(in);
		return format(in, s);
	}

	protected final static String format(HttpEntity in, String body) throws IOException {
		if (in == null) return null;
		// The body is pretty-printed only when the Content-Type contains "json" and Gson can parse
		// it; in every other case it is returned unchanged.
		if (in.getContentType() != null && Strings.contains(in.getContentType().getValue(), "json")) {
			try {
				Gson gsonOut = new GsonBuilder().setPrettyPrinting().create();
				return gsonOut.toJson(gsonOut.fromJson(body, JsonElement.class));
			} catch (Throwable e) {
				// its json but not valid so dont bother indenting it
				return body;
			}
		}

		// if it is not json please do not format it, just for safty keep it simple!
		return body;
	}

	protected final void log(HttpRequestBase call) throws IOException {
		// Dry runs log the full body, so a large payload is still visible when no request is sent.
		log(call, isDryRun());
	}

	/**
	 * Builds a curl-style command: the method, the quoted URI, and one -H per header followed by a
	 * backslash and newline. A request with a body also gets its content type and the formatted
	 * body as a here-document. Nothing is built unless info logging is on.
	 */
	protected final static void log(HttpRequestBase call, boolean full) throws IOException {
		if (log.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder("curl ");
			sb.append("-X ").append(call.getMethod()).append(' ');
			sb.append('"').append(call.getURI()).append('"');
			// credentials in the Authorization header are masked
			Arrays.stream(call.getAllHeaders()).forEach(h -> sb.append(" -H \"").append(h.getName()).append(": ")
					.append("Authorization".equalsIgnoreCase(h.getName()) ? "***" : h.getValue()).append('"').append("\\\n"));
			if (call instanceof HttpEntityEnclosingRequestBase) {
				HttpEntity entity = ((HttpEntityEnclosingRequestBase)call).getEntity();
				if (entity != null) {
					sb.append(" -H \"").append(entity.getContentType()).append("\"\\\n");
					sb.append(" -d @- <<EOF\n").append(format(entity, full)).append("\nEOF");
				}
			}
			log.info(sb.toString());
		}
	}

	@FunctionalInterface
	public interface IOCallable<T> {
		T call() throws IOException;
	}

	@FunctionalInterface
	public interface Extractor<T> { T getContent(HttpEntity e) throws IOException; }

	protected static String ensureTrailingSlash(String s) {
		s = s.trim();
		if (s.endsWith("/")) {
			return s;
		}
		return s+"/";
	}
	/**
	 * getIOException returns the wrapped exception when there is one, and otherwise this exception
	 * itself.
	 */
	protected static final class RetryIOException extends IOException {
		private final IOException inner;

		public RetryIOException(IOException e) {
			super(e);
			this.inner = e;
		}

		public RetryIOException() {
			inner = null;
		}

		IOException getIOException() {
			return inner == null ? this : inner;
		}
	}

	/**
	 * The body is read as a string before the status is checked, and a missing entity gives an
	 * empty string. For status 400 or more, a blank body throws HttpResponseException with the
	 * reason phrase, and any other body is passed to processError, whose result becomes the
	 * exception message. If processError itself throws, that failure is logged and attached as the
	 * cause of an HttpResponseException carrying the reason phrase. Below 400 the body is logged
	 * and returned.
	 */
	protected static String handleResponse(HttpResponse response, BgFunction<String,String> processError) throws IOException {
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() >= 400) {
			try {
				if (Strings.isBlank(body)) {
					log.info("PAYLOAD " + response.getStatusLine().getStatusCode() + ": " + format(response.getEntity(), body));
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				} else {
					String error = processError.apply(body);
					log.info("Error body {}", body);
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), error);
				}
			}
			catch (HttpResponseException hre) { throw hre; }
			catch (Exception ex) {
				if (log.isInfoEnabled()) {
					log.info("{}\nPAYLOAD: {}", ex.getMessage(), format(response.getEntity(), body));
				}
				HttpResponseException httpEx = new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				httpEx.initCause(ex);
				throw httpEx;
			}
		} else {
			if (log.isInfoEnabled())
				log.info("PAYLOAD: " + format(response.getEntity(), body));
			return body;
		}
	}

	/**
	 * Errors are handled as in handleResponse, but the body is read as text only when there is an
	 * error. Success returns the raw bytes, or an empty array when there is no entity, and logs a
	 * placeholder instead of the content.
	 */
	protected static byte[] handleResponseToBytes(HttpResponse response, BgFunction<String,String> processError) throws IOException {
		if (response.getStatusLine().getStatusCode() >= 400) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			try {
				if (Strings.isBlank(body)) {
					log.info("PAYLOAD " + response.getStatusLine().getStatusCode() + ": " + format(response.getEntity(), body));
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				} else {
					String error = processError.apply(body);
					log.info("Error body {}", body);
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), error);
				}
			}
			catch (HttpResponseException hre) { throw hre; }
			catch (Exception ex) {
				if (log.isInfoEnabled()) {
					log.info("{}\nPAYLOAD: {}", ex.getMessage(), format(response.getEntity(), body));
				}
				HttpResponseException httpEx = new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				httpEx.initCause(ex);
				throw httpEx;
			}
		} else {
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (log.isInfoEnabled())
				log.info("PAYLOAD: " + format(response.getEntity(), "<<-- BINARY DATA -->>"));
			return body;
		}
	}

}

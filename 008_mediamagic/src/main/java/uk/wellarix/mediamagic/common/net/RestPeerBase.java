/*
 * Provides a fluent base for REST clients: a subclass supplies the base URL, the request
 * authorisation and the conversion of a response into a string, while callers chain apiName or
 * url, addParam, addHeader and optionally acceptAllCertificates before calling one verb method.
 * Each verb builds the URL from base URL, API name and encoded query parameters, creates a fresh
 * HttpClient, copies the stored headers, applies doAuthorisation, logs the request as a curl
 * command and runs it through execute, which closes the client. Params and headers build up on the
 * instance and nothing here clears them, so a reused instance sends earlier ones again. Static
 * helpers add retrying with growing random waits, JavaScript-compatible URL-component encoding and
 * pretty-printing of JSON bodies for logs.
 */
package uk.wellarix.mediamagic.common.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.client.ResponseHandler;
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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.Base64;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * T is the concrete subclass itself, so every fluent setter returns the subclass type and chains
 * keep subclass methods available.
 */
public abstract class RestPeerBase<T extends RestPeerBase<T>> {

    private final static Logger log = MLogger.log(RestPeerBase.class); 

    /**
     * Read by createClient on every request, so setting it affects only clients created
     * afterwards.
     */
    boolean acceptAllCertificates = false;
    private String absoluteURL = null;
    private String apiName;
    /**
     * Kept in insertion order; duplicate names are kept and each one is emitted by buildURL.
     */
    private List<Pair.Str> params = new ArrayList<>(); 
    private List<Pair.Str> headers = new ArrayList<>(); 
    
    @SuppressWarnings("unchecked")
    protected final T self(){
        // The unchecked cast holds only when the subclass passes its own type as T.
        return (T)this;
    }
    
    public T url(final String url) {
        if (url.startsWith(getBaseURL())) { 
            return apiName(url.substring(getBaseURL().length()));
        }
        else {
            throw new IllegalArgumentException("Url does not start with the base url "+getBaseURL());
        }
    }
    
    public T apiName(final String name) {
        // buildURL appends the stored name directly after the base URL with no separator, so the
        // name is passed through Strings.removeStarting with "/" first.
        this.apiName = Strings.removeStarting(name,"/");
        return self();
    }
    
    /**
     * Does basic auth, by setting the Authorization header to the base64 encoded credentials.
     */
    public static void basicAuth(final HttpRequestBase req, final String username, final String password) {
        // Username and password are joined with a colon and Base64-encoded; addHeader adds rather
        // than replaces, so calling this twice on one request gives two Authorization headers.
        final String usernamePassword = username+":"+password;
        final String base64creds = Base64.encodeString(usernamePassword);
        req.addHeader("Authorization", "Basic " + base64creds);
    }
    
    public T acceptAllCertificates() {
        acceptAllCertificates = true;  
        return self();
    }
    
    public T addParam(final String name,final Object value) {
        // A null value is rejected with NullPointerException; the name is not checked here and is
        // not encoded by buildURL.
        Objects.requireNonNull(value);
        params.add(new Pair.Str(name,Objects.toString(value,"")));
        return self();
    }
    
    /**
     * Stored headers are copied onto each request before doAuthorisation runs, so authorisation
     * can add to them.
     */
    public T addHeader(final String name,final String value) {
        headers.add(new Pair.Str(name,value));
        return self();
    }

    protected String getApiName() {
        return this.apiName;
    }
    protected List<Pair.Str> getParams() {
        return params;
    }

    
    protected String buildURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseURL()).append(getApiName());
        if (getParams().isEmpty() == false) {
            // If the base URL plus API name already holds a '?', params continue with '&', e.g.
            // apiName "find?x=1" and param q="a b" give ".../find?x=1&q=a%20b".
            boolean first = sb.indexOf("?") < 0 ;
            for (Pair<String, String> p : getParams()) {
                if (first) {
                    sb.append("?");
                    first=false;
                }
                else {
                    sb.append("&");
                }
                // Only the value goes through encodeURLComponent; the name is appended as given.
                sb.append(p.getLeft()).append("=").append(encodeURLComponent(p.getRight()));
            }
        }
        
        return sb.toString();
    }
    
    protected abstract String getBaseURL();
    protected HttpClient createClient() throws IOException {
        if (acceptAllCertificates) {
            log.error("Connection is set to accept all SSL certificates, this is dangerous.");
            try {
                TrustStrategy acceptingTrustStrategy  = (cert, authType) -> true;
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, acceptingTrustStrategy).build();
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
    
                Registry<ConnectionSocketFactory> socketFactoryRegistry = 
                        RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("https", sslsf)
                        .register("http", new PlainConnectionSocketFactory())
                        .build();
    
                // Both the custom https factory and a plain http factory are registered in a
                // single-connection manager, which the returned client uses for every scheme.
                BasicHttpClientConnectionManager connectionManager = 
                        new BasicHttpClientConnectionManager(socketFactoryRegistry);
    
                return HttpClients.custom()
                        .setSSLSocketFactory(sslsf)
                        .setConnectionManager(connectionManager).build();
            } catch (Exception e) {
                // Any failure while building the SSL context is wrapped, so callers only have to
                // handle IOException.
                throw new IOException(e);
            }
        }
        else {
            return HttpClients.createDefault();
        }
    
    }
    
    
    /**
     * Called after the stored headers are copied and before logging, so headers it adds appear in
     * the curl log, with Authorization values masked.
     */
    protected abstract void doAuthorisation(HttpRequestBase request) throws IOException;
    
    /**
     * Used by method reference as the ResponseHandler for every verb overload that returns a
     * String.
     */
    protected abstract String handleResponse(HttpResponse response) throws IOException;
    
    public String delete() throws IOException {
        return delete(this::handleResponse);
    }
    
    public <R> R delete(ResponseHandler<? extends R> rh) throws IOException {
        HttpClient client = createClient();
        HttpDelete call = new HttpDelete(buildURL());
        headers.forEach((h)->call.addHeader(h.getLeft(),h.getRight()));
        doAuthorisation(call);
        log(call);
        return execute(client, call,rh);            
    }
    
    public String get() throws IOException {
        return get(this::handleResponse);
    }
    
    /**
     * Fetches the body through handleResponse, then applies the converter; exceptions thrown by
     * fromString propagate unchanged.
     */
    public <R> R get(Function<String,R> fromString) throws IOException {
        final String s = get();
        return fromString.apply(s);
    }
    
    /**
     * Every call creates its own client and execute closes it afterwards, so no connection is
     * shared between requests.
     */
    public <R> R get(ResponseHandler<? extends R> rh) throws IOException {
        HttpClient client = createClient();
        HttpGet call = new HttpGet(buildURL());
        headers.forEach((h)->call.addHeader(h.getLeft(),h.getRight()));
        doAuthorisation(call);
        log(call);
        return execute(client, call,rh);            
    }
    
    public String post(String payload,ContentType contentType) throws IOException {
        HttpClient client = createClient();
        HttpPost call = new HttpPost(buildURL());
        headers.forEach((h)->call.addHeader(h.getLeft(),h.getRight()));
        // The entity built with a ContentType also supplies the request's Content-Type header.
        StringEntity stringEntity = new StringEntity(payload, contentType);
        call.setEntity(stringEntity);
        doAuthorisation(call);  
        log(call);
        return (String)execute(client, call,this::handleResponse);
    }
    
    /**
     * Sends multipart form data: a File becomes a binary part, a FileContent a binary part with
     * its MIME type and file name, and any other value a text part via Objects.toString, so a null
     * value is sent as "null".
     */
    public String post(Map<String,Object> formData) throws IOException {
        HttpClient client = createClient();
        HttpPost call = new HttpPost(buildURL());
        headers.forEach((h)->call.addHeader(h.getLeft(),h.getRight()));
        org.apache.http.entity.mime.MultipartEntityBuilder builder =org.apache.http.entity.mime.MultipartEntityBuilder.create();
        for (Map.Entry<String, Object> e : formData.entrySet()) {
            if (e.getValue() instanceof File) {
                builder.addBinaryBody(e.getKey(),(File)e.getValue());
            }
            else if (e.getValue() instanceof FileContent) {
                FileContent f = (FileContent)e.getValue();
                builder.addBinaryBody(e.getKey(),f.file, ContentType.create(f.mimeType),f.file.getName());
            }
            else {
                builder.addTextBody(e.getKey(), Objects.toString(e.getValue()));
            }
        }
        HttpEntity form = builder.build();
        call.setEntity(form);
        doAuthorisation(call);
        // Unlike the other verbs, this one does not call log before executing.
        return (String)execute(client, call,this::handleResponse);
    }
    
    public String post(String payload) throws IOException {
        // Shortcut that sends the payload as JSON.
        return post(payload,ContentType.APPLICATION_JSON);
    }
    
    public String put(String payload) throws IOException {
        return put(payload,this::handleResponse);
    }
    
    public <R> R put(String payload,ResponseHandler<R> responseHandler) throws IOException {
        HttpClient client = createClient();
        HttpPut call = new HttpPut(buildURL());
        headers.forEach((h)->call.addHeader(h.getLeft(),h.getRight()));
        // The payload is always sent as JSON here, unlike patch, which takes the content type from
        // the caller.
        StringEntity se = new StringEntity(payload, ContentType.APPLICATION_JSON);
        call.setEntity(se);
        doAuthorisation(call);
        log(call);
        return (R)execute(client, call,responseHandler);    
    }    


    public String patch(String payload, ContentType contentType) throws IOException {
        return patch(payload, contentType, this::handleResponse);
    }
    
    public <R> R patch(String payload, ContentType contentType,ResponseHandler<R> responseHandler) throws IOException {
        HttpClient client = createClient();
        HttpPatch call = new HttpPatch(buildURL());
        headers.forEach((h)->call.addHeader(h.getLeft(),h.getRight()));
        StringEntity se = new StringEntity(payload, contentType);
        call.setEntity(se);
        doAuthorisation(call);
        log(call);
        return (R)execute(client, call,responseHandler);    
    }    

    /**
     * Closes the client in the finally block even when the handler throws; closing happens only
     * when the client implements Closeable.
     */
    private static <R> R execute(HttpClient client, HttpUriRequest call, ResponseHandler<? extends R> rh) throws IOException {
        try {
            return client.execute(call, rh);
        } finally {
            if (client instanceof Closeable) {
                ((Closeable) client).close();
            }
        }
    }

    public static interface IOCallable<T> {
        public T call() throws IOException;
    }
    
    
    
    /**
     * With retrys of zero or less the call runs once with no catching; otherwise it runs up to
     * retrys+1 times, retrying only on RetryIOException while any other IOException propagates at
     * once. Waits grow as previous wait times attempt index plus 0 to 999 ms, e.g. retrys=2: fail,
     * wait r0 (say 400); fail, wait 400*1+r1 (say 700); third failure throws.
     */
    public static <R> R withRetrys(int retrys, IOCallable<R> call) throws IOException {
        if (retrys <= 0) {
            return call.call();
        }
        else {
            Random rnd = null;
            int waitTime = 0;
            try {
                for (int i = 0; i <= retrys; i++) {
                    try {
                        R r = call.call();
                        return r;
                    }
                    catch (RetryIOException e) {
                        if (i < retrys) {
                            if (rnd == null) {
                                rnd = new Random();
                            }
                            waitTime = (waitTime * i) + rnd.nextInt(1000);
                            log.warn("Retrying in {} attempt {}", waitTime, i, e.getCause());
                            Thread.sleep(waitTime);
                            // Try again
                        }
                        else {
                            // Give up still fail.
                            throw new IOException(e.getIOException());
                        }

                    }
                }
                // Not reached, because the last permitted attempt either returns or throws.
                throw new IllegalStateException("Opps we should not reach this exception");
            }
            catch (InterruptedException e) {
                // An interrupt during the sleep between attempts ends the retrying as an
                // IOException.
                throw new IOException(e);
            }
        }
        
    }
    
    /**
     * Thrown by a retried callable to ask for another attempt; any other exception type ends
     * withRetrys immediately.
     */
    protected static final class RetryIOException extends IOException {
        private final IOException inner;

        public RetryIOException(IOException e) {
            super(e);
            this.inner = e;
        }
        
        public RetryIOException() {
            this.inner = null;
        }
  
        IOException getIOException() {
            // Returns the wrapped exception, or this exception itself when it was created without
            // one.
            return inner == null ? this : inner;
        }
    }
    /*
     * Encodes the passed String as UTF-8 using an algorithm that's compatible
     * with JavaScript's <code>encodeURIComponent</code> function. Returns 
     * an empty String if the String is <code>null</code>.
     * 
     * @param s The String to be encoded
     * @return the encoded String
     */
     public static String encodeURLComponent(String s)
    {
        if (s == null)
        {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();

        try
        {
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);

                // These are the RFC 3986 unreserved characters; everything else is
                // percent-encoded, so a space becomes "%20", not "+".
                if ((c >= 'A' && c <= 'Z') ||
                        (c >= 'a' && c <= 'z') ||
                        (c >= '0' && c <= '9') ||
                        c == '-' || c == '.' || c == '_' || c == '~')
                {
                    sb.append(c);
                }
                else
                {
                    String chars = "" + c;
                    // Keep surrogate pairs together so they encode as one character
                    if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
                    {
                        chars = s.substring(i, i + 2);
                        i++;
                    }
                    // Each non-unreserved character is encoded as its UTF-8 bytes, e.g. "é" gives
                    // bytes C3 A9 and thus "%C3%A9".
                    byte[] bytes = chars.getBytes("UTF-8");

                    for (byte b : bytes)
                    {
                        sb.append('%');
                        
                        // Bytes are signed, so the mask removes sign extension, e.g. byte 0xC3 is
                        // -61, shifting gives -4, and & 0xf leaves 0xC.
                        int upper = (((int)b) >> 4) & 0xf;
                        sb.append(Integer.toHexString(upper).toUpperCase());

                        int lower = ((int)b) & 0xf;
                        sb.append(Integer.toHexString(lower).toUpperCase());
                    }
                } 
            }

            return sb.toString();
        }
        catch (UnsupportedEncodingException uee)
        {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            throw new RuntimeException("UTF-8 unsupported!?", uee);
        }
    }

     /**
      * Formats the passed in http entity as a string limited to 10mb, if json tries to pretty print it. 
      */
    protected static final String format(final HttpEntity in) throws IOException{
        if (in == null) {
            return null;
        }
        else if (in.getContentLength() < (10 * 1000 * 1000)) {
            final String s = EntityUtils.toString(in);
            return format(in,s);
        }
        else {
            return format(in,"<Humm... long content, maybe its binary?>");
        }

    }
    
    protected static final String format(final HttpEntity in,final String body) throws IOException{
        if (in == null){
            return null;
        }else{
            // Any Content-Type containing "json" triggers a parse and pretty re-serialise; if
            // parsing or printing fails the body is returned unchanged.
            if (in.getContentType() != null && Strings.contains(in.getContentType().getValue(),"json")){
                try {
                    Gson gsonOut = new GsonBuilder().setPrettyPrinting().create();
                
                    return gsonOut.toJson(gsonOut.fromJson(body, JsonElement.class));
                } catch (Throwable e) {
                    // Probbably not json or not valid json
                    return body;
                }
            }else{
                return body;
            }
        }
    }
    
    /**
     * Logs the request as an equivalent curl command.
     */
    protected static final void log(HttpRequestBase call) throws IOException{
        // The curl string is only built when INFO logging is enabled, which avoids reading and
        // formatting bodies otherwise.
        if (log.isInfoEnabled()) {
            final StringBuilder sb = new StringBuilder("curl ");
            sb.append("-X ").append(call.getMethod()).append(' ');
            sb.append('"').append(call.getURI()).append('"');
            Arrays.stream(call.getAllHeaders()).forEach((h)->{
                // Authorization values are replaced with "****" so credentials from basicAuth or
                // doAuthorisation do not reach the log.
                String value = "Authorization".equalsIgnoreCase(h.getName()) ? "****" : h.getValue();
                // Each header ends with a backslash-newline so the logged command spans lines like
                // a shell continuation.
                sb.append(" -H \"").append(h.getName()).append(": ").append(value).append('"').append("\\\n");
            });
            
            if (call instanceof HttpEntityEnclosingRequestBase){
                HttpEntity entity = ((HttpEntityEnclosingRequestBase)call).getEntity();
                if (entity != null){
                    sb.append(" -H \"").append(entity.getContentType()).append('"').append("\\\n");
                    // The body goes in as a here-document on standard input, formatted by format,
                    // which pretty-prints JSON.
                    sb.append(" -d @- <<EOF\n").append(format(entity)).append("\nEOF");
                }
            }
            log.info(sb.toString());
        }
    }   
    
    protected static String ensureTrailingSlash(String s) {
        s = s.trim();
        if (s.endsWith("/")) {
            return s;
        }
        else {
            return s+"/";
        }
    }

    /**
     * Pairs a file with the MIME type used for its part in the multipart post; the part's file
     * name comes from File.getName.
     */
    public static class FileContent {
        final File file;
        final String mimeType;
        
        public FileContent(File file,String mimeType) {
            this.file = file;
            this.mimeType = mimeType;
        }
    }
}

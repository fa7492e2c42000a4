/*
 * Tests the RestPeerBase client against a local server with three endpoints under /api/. echo
 * reports what arrived, flaky answers 503 while the call count is within the failures field, and
 * bad always answers 400. LocalPeer takes the base URL from the server's ephemeral port, adds
 * Basic authorisation to each call, and prefixes error bodies with refused:. The calls counter is
 * shared by echo and flaky, so each test resets it before counting.
 */
package uk.wellarix.mediamagic.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestPeerBaseTest {

    private static HttpServer server;
    private static final AtomicInteger calls = new AtomicInteger();
    private static volatile int failures;

    static class LocalPeer extends RestPeerBase<LocalPeer> {
        @Override
        protected String getBaseURL() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        }

        @Override
        protected void doAuthorisation(HttpRequestBase call) {
            basicAuth(call, "api", "k3y");
        }

        @Override
        protected String handleResponse(HttpResponse response) throws IOException {
            // The mapper turns an error response body into the exception's reason phrase, which
            // failingAnswersAreRetriedThenReported checks.
            return handleResponse(response, body -> "refused: " + body);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/echo", ex -> {
            calls.incrementAndGet();
            String out = ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                    + ex.getRequestHeaders().getFirst("Authorization") + "|" + ex.getRequestHeaders().getFirst("Content-Type")
                    + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            CurlTest.reply(ex, 200, out.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/flaky", ex -> {
            // A call fails while the shared counter is at or below failures. With failures at 2,
            // the first two calls get 503 and the third gets ok.
            boolean fail = calls.incrementAndGet() <= failures;
            CurlTest.reply(ex, fail ? 503 : 200, (fail ? "" : "ok").getBytes());
        });
        server.createContext("/api/bad", ex -> CurlTest.reply(ex, 400, "missing field".getBytes()));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void callsEveryVerbWithAuthParamsAndBodies() throws Exception {
        String auth = "Basic YXBpOmszeQ==";
        // A leading slash in the api name is tolerated, so "/echo" and "echo" reach the same path.
        // Parameters are appended in order and encoded with %20 for spaces, unlike Curl's +.
        assertEquals("GET|q=a%20b%26c&n=7|" + auth + "|null|",
                new LocalPeer().apiName("/echo").addParam("q", "a b&c").addParam("n", 7).get());
        // String bodies default to JSON in UTF-8, while patch with TEXT_PLAIN uses that type's
        // ISO-8859-1 charset.
        assertEquals("POST|null|" + auth + "|application/json; charset=UTF-8|{\"a\":1}", new LocalPeer().apiName("echo").post("{\"a\":1}"));
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("a", 1);
        form.put("b", "x y");
        assertEquals("POST|null|" + auth + "|application/x-www-form-urlencoded|a=1&b=x+y",
                new LocalPeer().apiName("echo").post(form, ContentType.APPLICATION_FORM_URLENCODED));
        assertEquals("PUT|null|" + auth + "|application/json; charset=UTF-8|[1]", new LocalPeer().apiName("echo").put("[1]"));
        assertEquals("PATCH|null|" + auth + "|text/plain; charset=ISO-8859-1|p", new LocalPeer().apiName("echo").patch("p", ContentType.TEXT_PLAIN));
        // noAuth suppresses the Authorization header, and a DELETE without a body has no content
        // type.
        assertEquals("DELETE|null|null|null|", new LocalPeer().apiName("echo").noAuth().delete());

        File doc = Files.createTempFile("test", ".txt").toFile();
        Files.writeString(doc.toPath(), "file body");
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("note", "hello");
        // A File part and a FileContent part both send the file with its name as filename, but
        // only FileContent sets an explicit part content type. The file body therefore appears
        // twice in the request.
        parts.put("doc", doc);
        parts.put("csv", new RestPeerBase.FileContent(doc, "text/csv"));
        String multipart = new LocalPeer().apiName("echo").post(parts, ContentType.MULTIPART_FORM_DATA);
        assertTrue(multipart.startsWith("POST|null|" + auth + "|multipart/form-data; boundary="), multipart);
        assertTrue(multipart.contains("name=\"note\"") && multipart.contains("\r\n\r\nhello\r\n--"), multipart);
        assertTrue(multipart.contains("name=\"doc\"; filename=\"" + doc.getName() + "\""), multipart);
        assertTrue(multipart.contains("name=\"csv\"; filename=\"" + doc.getName() + "\"\r\nContent-Type: text/csv\r\n"), multipart);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences.
        assertEquals(2, multipart.split("file body", -1).length - 1);
        doc.delete();

        calls.set(0);
        // A dry run returns null without contacting the server, which the unchanged counter
        // confirms.
        assertNull(new LocalPeer().apiName("echo").dryRun(true).get());
        assertEquals(0, calls.get());
    }

    @Test
    void formValuesAreSentAsUtf8() throws Exception {
        // The value is percent-encoded from its UTF-8 bytes, so each non-ASCII letter becomes two
        // escaped bytes.
        assertEquals("POST|null|Basic YXBpOmszeQ==|application/x-www-form-urlencoded|city=%C5%81%C3%B3d%C5%BA",
                new LocalPeer().apiName("echo").post(Map.of("city", "\u0141\u00f3d\u017a"), ContentType.APPLICATION_FORM_URLENCODED));
    }

    @Test
    void failingAnswersAreRetriedThenReported() throws Exception {
        failures = 2;
        calls.set(0);
        // retry(2) allows two repeats after the first attempt, so three calls reach the server
        // before ok comes back.
        assertEquals("ok", new LocalPeer().apiName("flaky").retry(2).get());
        assertEquals(3, calls.get());

        calls.set(0);
        // With one retry, both allowed calls fall within the two failures, and the last 503 is
        // reported as HttpResponseException.
        HttpResponseException e = assertThrows(HttpResponseException.class, () -> new LocalPeer().apiName("flaky").retry(1).get());
        assertEquals(503, e.getStatusCode());
        assertEquals(2, calls.get());

        e = assertThrows(HttpResponseException.class, () -> new LocalPeer().apiName("bad").post());
        assertEquals(400, e.getStatusCode());
        assertEquals("refused: missing field", e.getReasonPhrase());
    }
}

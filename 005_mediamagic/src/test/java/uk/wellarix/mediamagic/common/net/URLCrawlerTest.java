/*
 * Checks that URLCrawler walks a small directory-listing site on a local server and yields each
 * page once, in the expected order. The page helper answers 404 for any path below a registered
 * context other than the path itself, because HttpServer contexts match by prefix.
 */
package uk.wellarix.mediamagic.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class URLCrawlerTest {

    private static void page(HttpServer s, String path, String type, String body) {
        s.createContext(path, ex -> {
            ex.getResponseHeaders().add("Content-Type", type);
            CurlTest.reply(ex, ex.getRequestURI().getPath().equals(path) ? 200 : 404, body.getBytes());
        });
    }

    @Test
    void walksDirectoryListingLinksOnce() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root listing mixes links the crawler must skip, a sort query and a parent link, with
        // one file and two folders.
        page(s, "/", "text/html", "<html><a href=\"?C=N;O=D\">Name</a> <a href=\"/\">Parent</a>"
                + " <a class='f' href='a.txt'>a.txt</a> <a href=\"docs/\">docs/</a> <a href=\"data/\">data/</a></html>");
        page(s, "/docs/", "text/html; charset=UTF-8", "<a href=\"../\">..</a><a href=\"b.pdf\">b</a><a href=\"/a.txt\">a</a>");
        page(s, "/data/", "application/json", "{\"href\":\"x/\"} <a href=\"hidden.txt\">");
        page(s, "/a.txt", "text/html", "<a href=\"never/\">");
        s.start();
        try {
            String root = "http://127.0.0.1:" + s.getAddress().getPort();
            List<String> found = new ArrayList<>();
            for (URL u : URLCrawler.iterate(new URL(root + "/"))) {
                found.add(u.toString().substring(root.length()));
            }
            // Expected order: the root, then its own links in document order, then the new file
            // found in docs/. The parent link and the absolute link back to a.txt are not
            // repeated. Nothing linked from the JSON page at data/ or from inside a.txt appears,
            // so those pages' contents are not crawled.
            assertEquals(List.of("/", "/a.txt", "/docs/", "/data/", "/docs/b.pdf"), found);
        } finally {
            s.stop(0);
        }
    }
}

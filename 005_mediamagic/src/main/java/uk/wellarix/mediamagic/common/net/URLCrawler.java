/*
 * Crawls web pages breadth-first and exposes them as an Iterator of URLs: a FIFO queue holds the
 * URLs still to be returned, and a seen set keeps any URL from being queued twice. Each next()
 * takes the URL at the head, fetches it and parses it for links, queues the unseen ones and
 * returns it, so pages are fetched only as they are consumed.
 */
package uk.wellarix.mediamagic.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public class URLCrawler implements Iterator<URL> {

	private final static Logger log = MLogger.log(URLCrawler.class);

	private final Queue<URL> urls = new LinkedList<>();
	private final Set<URL> seen = new HashSet<>();

	public static URLCrawler start(URL url) {
		URLCrawler c = new URLCrawler();
		c.urls.add(url);
		c.seen.add(url);
		return c;
	}

	/**
	 * Each iterator() call on the returned Iterable starts a fresh crawl, so the same Iterable can
	 * be looped over more than once.
	 */
	public static Iterable<URL> iterate(URL url) {
		return () -> {
			URLCrawler c = new URLCrawler();
			c.urls.add(url);
			c.seen.add(url);
			return c;
		};
	}

	@Override
	public boolean hasNext() {
		return !urls.isEmpty();
	}
	@Override
	public URL next() {
		// Queue.remove throws NoSuchElementException if called after hasNext has returned false.
		URL url = urls.remove();

		List<URL> newUrls = parse(url);
		for (URL u : newUrls) {
			// seen.add returns false for a URL already known, so each URL enters the queue once.
			if (seen.add(u)) urls.add(u);
		}

		return url;
	}

	public List<URL> parse(URL url) {
		// Only URLs whose path ends with '/' are fetched; other URLs are still returned by next
		// but add no links. Pages typed text/html or with no content type are read, others are
		// logged and skipped, and IO errors give an empty list.
		if (!Strings.endsWith(url.getPath(), "/")) return List.of();
		try {
			URLConnection con = url.openConnection();
			String contentType = con.getContentType();

			if (Strings.startsWith(contentType, "text/html")) {
				try (InputStream inStream = con.getInputStream()) {
						String text = Files.readTextStream(inStream);
						return get(url, text);
				}
			}

			if (contentType == null) {
				try (InputStream inStream = con.getInputStream()) {
					String text = Files.readTextStream(inStream);
					return get(url, text);
				}
			}

			log.warn("Ignoring url " + url + " with content type " + contentType);

			return List.of();
		} catch (IOException e) {
			log.error(e.getMessage());
			return List.of();
		}
	}

	public List<URL> get(URL parent, String html) {
		return getAllURLs(parent, html).stream().filter(u -> !seen.contains(u)).toList();
	}

	public static List<URL> getAllURLs(URL parent, String html) {
		// Matches the href of an <a> tag in single or double quotes; the backreference makes the
		// closing quote match the opening one.
		String regexp = "<a\\s+(?:[^>]*?\\s+)?href=([\"'])(.*?)\\1";
		String[][] urls = Regexp.matchAll(regexp, html);
		Arrays.stream(urls).map(u -> u[2]).forEach(System.out::println);
		// Drops hrefs that contain '?' and hrefs equal to the parent's path, resolves the rest
		// against the parent, and skips any that cannot form a URL.
		return Arrays.stream(urls)
				.map(u -> u[2])
				.filter(u -> !u.contains("?"))
				.filter(u -> !parent.getPath().equals(u))
				.map(u -> {try {return new URL(parent, u);} catch (MalformedURLException e) {
					log.error(e.getMessage());
					return null;}})
				.filter(u -> u != null)
				.toList();
	}

	public static void main(String[] args) throws Exception {
		// Crawls from the first argument, or from a local default, and prints each URL.
		for (URL url : iterate(new URL(args.length > 0 ? args[0] : "http://127.0.0.1:8080/"))) {
			System.out.println(url);
		}
	}

}

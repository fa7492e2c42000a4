/*
 * Converts strings to and from URL-encoded form for path segments and query values, and reads one
 * named value from a URL's query string. Each encoder pre-escapes "+" as "%2B" before
 * URL-encoding, which turns it into "%252B"; each decoder maps "%252B" back to "%2B" before
 * decoding, so the pair round-trips a literal plus.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Optional;
import java.util.stream.Stream;

import uk.wellarix.mediamagic.core.utils.Strings;

public class URLUtils {

    /**
     * Example: "TE+ST" becomes "TE%2BST", then "TE%252BST"; "TE ST" encodes to "TE+ST", and the
     * final replace makes it "TE%20ST".
     */
    public static String encodePathSegment(String s) {
        try {
            s = s.replace("+", "%2B");
            String enc = URLEncoder.encode(s, "UTF-8");
            enc = enc.replace("+", "%20");
            return enc;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported, so this wrap only satisfies the checked exception.
            throw new RuntimeException(ex);
        }
    }

    public static String decodePathSegment(String s) {
        try {
            s = s.replace("%252B", "%2B");
            s = URLDecoder.decode(s, "UTF-8");
            return s;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unlike the path variant, spaces stay as "+", which form decoding turns back into spaces.
     */
    public static String encodeQueryParameter(String s) {
        try {
            s = s.replace("+", "%2B");
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String decodeQueryParameter(String s) {
        try {
            s = s.replace("%252B", "%2B");
            s = URLDecoder.decode(s, "UTF-8");
            return s;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Optional<String> getQueryParam(String url, String param) {
        Strings.requrireNonEmpty(param);

        if (!url.contains("?")) {
            return Optional.empty();
        }

        String[] parts = url.split("\\?");
        // A URL ending in "?", such as "a?", splits to just ["a"].
        if (parts.length < 2) {
            return Optional.empty();
        }

        // a parameter without a value ("name" or "name=") yields an empty string
        return Stream.of(parts[1].split("&"))
                .map(k -> k.split("="))
                .filter(k -> param.equalsIgnoreCase(k[0]))
                .map(k -> k.length > 1 ? k[1] : "")
                .findFirst()
                .map(URLUtils::decodeQueryParameter);
    }

    /**
     * Prints encode and decode round trips for sample values containing a space, "+", "?" and "%".
     */
    public static void main(String[] args) {
        String[] values = {"TEST", "TE ST", "TE+ST", "TE?ST", "TE%ST"};
        for (String s : values) {
            try {
                System.out.println("Encode Path" + s + " -> " + encodePathSegment(s));
                System.out.println("Decode Path" + encodePathSegment(s) + " -> " + decodePathSegment(encodePathSegment(s)));
                System.out.println("Encode Query" + s + " -> " + encodeQueryParameter(s));
                System.out.println("Decode Query" + encodeQueryParameter(s) + " -> " + decodeQueryParameter(encodeQueryParameter(s)));

            } catch (Exception e) {
                System.out.println("While checking " + s);
                e.printStackTrace(System.out);
            }

        }
    }
}

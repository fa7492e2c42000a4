package uk.wellarix.mediamagic.common.data;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of text, e.g. for an HTTP Basic authorisation header.
 */
public class Base64 {

    /**
     * The Base64 of the UTF-8 bytes of s.
     */
    public static String encodeString(String s) {
        // The basic encoder uses the standard alphabet with '=' padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}

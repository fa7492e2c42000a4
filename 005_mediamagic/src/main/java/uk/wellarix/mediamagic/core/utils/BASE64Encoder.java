package uk.wellarix.mediamagic.core.utils;

import java.util.Base64;

/**
 * Base64 text of bytes and back, in the manner of the old sun.misc encoder; decoding ignores line breaks.
 */
public class BASE64Encoder {

    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public byte[] decode(String s) {
        // The MIME decoder skips line breaks and any other characters outside the alphabet; the
        // encoder adds no line breaks.
        return Base64.getMimeDecoder().decode(s);
    }
}

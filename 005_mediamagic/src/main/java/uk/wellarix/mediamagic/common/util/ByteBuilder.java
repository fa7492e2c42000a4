package uk.wellarix.mediamagic.common.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A StringBuilder for bytes, used to assemble printer command sequences.
 */
public class ByteBuilder {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ByteBuilder() {
    }

    public ByteBuilder append(byte... bytes) {
        buffer.write(bytes, 0, bytes.length);
        return this;
    }

    public byte[] getBytes() {
        return buffer.toByteArray();
    }

    /**
     * @return the bytes as a String, one char per byte
     */
    @Override
    public String toString() {
        // ISO-8859-1 maps each byte 0-255 to the char of the same value, so getBytes in that
        // charset gives back the same bytes.
        return new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}

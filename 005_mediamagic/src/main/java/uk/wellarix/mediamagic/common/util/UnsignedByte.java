package uk.wellarix.mediamagic.common.util;

/**
 * Conversions between unsigned byte values (0..255) and Java's signed byte.
 */
public class UnsignedByte {

    private UnsignedByte() {
    }

    /**
     * @param value 0..255
     * @return the byte holding the low 8 bits of the value
     */
    public static byte toByte(int value) {
        // Keeps the low 8 bits, so 128..255 become negative; for example, 200 becomes -56.
        return (byte) value;
    }
}

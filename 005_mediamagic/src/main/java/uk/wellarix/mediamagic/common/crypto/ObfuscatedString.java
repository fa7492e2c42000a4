package uk.wellarix.mediamagic.common.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * A string kept in the code as longs: the first long seeds a java.util.Random, each further long is
 * XORed with the next random long and gives 8 bytes (lowest byte first) of UTF-8 text, padded with zeros.
 */
public final class ObfuscatedString {

    private final String decoded;

    public ObfuscatedString(final long[] obfuscated) {
        // The first long only seeds the generator, so the same seed always gives the same mask and
        // decoding is repeatable. An empty array throws here.
        final Random random = new Random(obfuscated[0]);
        final byte[] bytes = new byte[8 * (obfuscated.length - 1)];
        for (int i = 1; i < obfuscated.length; i++) {
            long value = obfuscated[i] ^ random.nextLong();
            for (int b = 0; b < 8; b++) {
                bytes[8 * (i - 1) + b] = (byte) value;
                value >>>= 8;
            }
        }
        int length = bytes.length;
        // Trailing zero bytes are padding and are dropped. For example, 5 bytes of text in one
        // long leave 3 zero bytes.
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        this.decoded = new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return decoded;
    }
}

/*
 * Provides static helpers for licence checking and local encryption. The fixed PUBLIC_KEY bytes
 * serve twice: decodePublicKey turns them into a DSA key for verifyCheckSum, and
 * getAESKeyFromPublicKey takes their first 32 bytes as the AES key used by getCipherOutputStream.
 * getAllUIDS lists network hardware addresses as machine identifiers, getAESSecretKey reads an
 * optional second key from a system property, and generateNewToken produces random tokens. The
 * only shared state is the SecureRandom instance.
 */
package uk.wellarix.mediamagic.common.crypto;

import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * The licence public key, licence signature checks, machine ids and the AES keys of CryptoObject.
 */
public final class CryptoUtil {

    private static final Logger log = MLogger.log(CryptoUtil.class);

    /**
     * System property holding the optional AES secret key (key 2 of CryptoObject), Base64 encoded.
     */
    private static final String AES_SECRET_KEY_PROPERTY = "AES_SECRET_KEY";

    /**
     * The X.509 encoded DSA public key that licences are verified with.
     */
    public static final byte[] PUBLIC_KEY = new byte[] {
            48, -126, 1, -73, 48, -126, 1, 44, 6, 7, 42, -122, 72, -50, 56, 4,
            1, 48, -126, 1, 31, 2, -127, -127, 0, -3, 127, 83, -127, 29, 117, 18,
            41, 82, -33, 74, -100, 46, -20, -28, -25, -10, 17, -73, 82, 60, -17, 68,
            0, -61, 30, 63, -128, -74, 81, 38, 105, 69, 93, 64, 34, 81, -5, 89,
            61, -115, 88, -6, -65, -59, -11, -70, 48, -10, -53, -101, 85, 108, -41, -127,
            59, -128, 29, 52, 111, -14, 102, 96, -73, 107, -103, 80, -91, -92, -97, -97,
            -24, 4, 123, 16, 34, -62, 79, -69, -87, -41, -2, -73, -58, 27, -8, 59,
            87, -25, -58, -88, -90, 21, 15, 4, -5, -125, -10, -45, -59, 30, -61, 2,
            53, 84, 19, 90, 22, -111, 50, -10, 117, -13, -82, 43, 97, -41, 42, -17,
            -14, 34, 3, 25, -99, -47, 72, 1, -57, 2, 21, 0, -105, 96, 80, -113,
            21, 35, 11, -52, -78, -110, -71, -126, -94, -21, -124, 11, -16, 88, 28, -11,
            2, -127, -127, 0, -9, -31, -96, -123, -42, -101, 61, -34, -53, -68, -85, 92,
            54, -72, 87, -71, 121, -108, -81, -69, -6, 58, -22, -126, -7, 87, 76, 11,
            61, 7, -126, 103, 81, 89, 87, -114, -70, -44, 89, 79, -26, 113, 7, 16,
            -127, -128, -76, 73, 22, 113, 35, -24, 76, 40, 22, 19, -73, -49, 9, 50,
            -116, -56, -90, -31, 60, 22, 122, -117, 84, 124, -115, 40, -32, -93, -82, 30,
            43, -77, -90, 117, -111, 110, -93, 127, 11, -6, 33, 53, 98, -15, -5, 98,
            122, 1, 36, 59, -52, -92, -15, -66, -88, 81, -112, -119, -88, -125, -33, -31,
            90, -27, -97, 6, -110, -117, 102, 94, -128, 123, 85, 37, 100, 1, 76, 59,
            -2, -49, 73, 42, 3, -127, -124, 0, 2, -127, -128, 2, 64, 56, -97, 5,
            -40, 71, 94, 26, -102, -118, -70, -68, 118, -41, 88, -91, -65, -109, 52, -43,
            -7, -31, -82, 16, -53, -95, -23, 80, -35, -63, 121, 77, 102, 20, -18, -40,
            119, 34, 50, 6, -22, 101, -2, -99, -50, 116, 16, -40, -117, -29, -32, 38,
            -52, -93, -56, 34, 60, 23, 66, 87, 8, -16, -8, -103, 69, 44, 5, 58,
            -74, 119, -124, 69, 109, -106, -25, 59, -125, 10, -45, -34, -21, -61, 63, 90,
            -18, -15, -97, -41, -74, 1, 113, -63, 115, 77, -37, 18, 92, 104, 10, -104,
            -102, -97, 73, -103, -47, 127, -80, -36, 111, 20, 63, -99, 75, 109, 81, 111,
            -103, 28, 96, 10, -112, -79, -27, 109, -10, 18, 113
    };

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    /**
     * Any decoding problem, including a missing DSA key factory, is rethrown as the unchecked
     * IllegalStateException, so callers see no checked exception here.
     */
    public static PublicKey decodePublicKey(final byte[] encoded) {
        try {
            return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decode the public key", e);
        }
    }

    /**
     * Verifies a SHA1withDSA signature made over the sorted values, as MagicLicenseGenerator signs them.
     */
    public static boolean verifyCheckSum(final String[] data, final byte[] sum, final PublicKey key) {
        // The array is cloned before sorting, so the caller's array keeps its order and the input
        // order does not matter. For example, {"b","a"} and {"a","b"} verify against the same
        // signature, provided the signer fed the same strings in sorted order.
        final String[] sorted = data.clone();
        Arrays.sort(sorted);
        try {
            // Naming the "SUN" provider means a runtime without it throws NoSuchProviderException,
            // a GeneralSecurityException, so the method returns false.
            final Signature dsa = Signature.getInstance("SHA1withDSA", "SUN");
            dsa.initVerify(key);
            for (final String d : sorted) {
                // getBytes without a charset uses the platform default encoding, so non-ASCII
                // values verify only when the signer used the same encoding.
                final byte[] bytes = d.getBytes();
                dsa.update(bytes, 0, bytes.length);
            }
            // A malformed signature makes verify throw SignatureException, which the catch below
            // turns into false.
            return dsa.verify(sum);
        } catch (final GeneralSecurityException e) {
            log.error("Cannot verify the check sum: {}", e.toString());
            return false;
        }
    }

    /**
     * The ids of this machine: the hardware addresses of its network interfaces.
     */
    public static String[] getAllUIDS() {
        final List<String> uids = new ArrayList<>();
        try {
            for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] mac = ni.getHardwareAddress();
                // Loopback interfaces and interfaces without a hardware address are skipped.
                if (ni.isLoopback() || mac == null || mac.length == 0) {
                    continue;
                }
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    if (i > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two upper-case hex digits, joined with colons; for
                    // example, the bytes 0x0A and 0xFF give "0A:FF".
                    sb.append(String.format("%02X", mac[i]));
                }
                // Interfaces that share one hardware address are listed once, in first-seen order.
                if (!uids.contains(sb.toString())) {
                    uids.add(sb.toString());
                }
            }
        } catch (final SocketException e) {
            // On failure, the addresses collected before the error are still returned.
            log.error("While reading the network interfaces", e);
        }
        return uids.toArray(new String[uids.size()]);
    }

    /**
     * AES key 1 of CryptoObject, made from the start of the public key.
     */
    public static Key getAESKeyFromPublicKey() {
        // Arrays.copyOf keeps the first 32 bytes, giving a 256-bit AES key derived only from the
        // constant above, so it is identical wherever this class runs.
        return new SecretKeySpec(Arrays.copyOf(PUBLIC_KEY, 32), "AES");
    }

    /**
     * AES key 2 of CryptoObject, from the system property AES_SECRET_KEY; null if it is not set.
     */
    public static Key getAESSecretKey() {
        final String secret = System.getProperty(AES_SECRET_KEY_PROPERTY);
        // An unset or blank property yields null, so callers must handle a missing key 2.
        if (secret == null || secret.isBlank()) {
            return null;
        }
        // Surrounding whitespace is trimmed before decoding, and invalid Base64 throws
        // IllegalArgumentException here. SecretKeySpec does not check the length; a Cipher accepts
        // only 16, 24 or 32 bytes.
        return new SecretKeySpec(Base64.getDecoder().decode(secret.trim()), "AES");
    }

    /**
     * Encrypts what is written to out with AES key 1.
     */
    public static OutputStream getCipherOutputStream(final OutputStream out) {
        try {
            // With PKCS5 padding, the output grows to a multiple of 16 bytes. The final block is
            // written only when the returned stream is closed.
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getAESKeyFromPublicKey());
            return new CipherOutputStream(out, cipher);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the cipher", e);
        }
    }

    /**
     * A new random token, URL safe Base64 of 32 random bytes.
     */
    public static String generateNewToken() {
        final byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 bytes are 256 bits, which encode to 43 Base64 characters once padding is left out.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

/*
 * Holds a ciphertext together with its algorithm and the number of the key that produced it, and
 * converts it to and from JSON through JsonQ. encrypt picks key 2 or 1 via getKey, runs the
 * string's bytes through the named Cipher transformation and stores the BASE64Encoder output.
 * tryToDecryptFromJson later reads the stored key number back to fetch the same key through
 * getKey. encryptToJson and tryToDecryptFromJson form the string-level round trip, the latter
 * passing through any input that does not look encrypted.
 */
package uk.wellarix.mediamagic.common.crypto;

import com.google.gson.annotations.SerializedName;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.core.utils.BASE64Encoder;

public class CryptoObject {

    /**
     * Key number, 1 or 2, that getKey maps to a key; any other value makes getKey throw
     * IllegalStateException when decrypting from JSON.
     */
    @SerializedName("key")
    public final int key;

    @SerializedName("algorithm")
    public final String algorithm;

    /**
     * Cipher output as text produced by BASE64Encoder, decoded again before decryption.
     */
    @SerializedName("cryptext")
    public final String cryptext;


    public CryptoObject(final int keyNo, final String algorithm, final String payload) {
        super();
        this.key = keyNo;
        this.algorithm = algorithm;
        this.cryptext = payload;
    }

    /**
     * Decodes cryptext, decrypts it with the given key and builds the string with the platform
     * default charset, the same one getBytes() uses in encrypt; checked cipher exceptions are
     * rethrown as RuntimeException.
     */
    public String decrypt(final Key key) {
        String decryptedValue = null;
        try {
            final Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.DECRYPT_MODE, key);
            final BASE64Encoder base64encoder = new BASE64Encoder();
            final byte[] decorVal = base64encoder.decode(cryptext);
            final byte[] decValue = c.doFinal(decorVal);
            decryptedValue = new String(decValue);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (final InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (final IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (final BadPaddingException e) {
            throw new RuntimeException(e);
        }
        return decryptedValue;
    }

    public String toJson() {
        return JsonQ.toJsonString(this, false);
    }

    public static CryptoObject fromJson(final String json) {
        return JsonQ.$(json).as(CryptoObject.class);
    }


    public static CryptoObject encrypt(final String valueEnc, final String algorithm) {
        Objects.requireNonNull(valueEnc, "Value cannot be null");
        Objects.requireNonNull(algorithm, "Algorithm cannot be null");
        String encryptedVal = null;
        // Prefer key 2 when it is available, otherwise fall back to key 1
        Integer keyNo = Arrays.asList(2, 1).stream().filter(k -> getKey(k)!=null).findFirst().orElse(1);
        try {

            final Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE, getKey(keyNo));
            final byte[] encValue = c.doFinal(valueEnc.getBytes());
            final BASE64Encoder base64encoder = new BASE64Encoder();
            encryptedVal = base64encoder.encode(encValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new CryptoObject(keyNo, algorithm, encryptedVal);

    }

    /**
     * Maps stored key numbers to keys from CryptoUtil; 1 and 2 are the only accepted values.
     */
    public static Key getKey(final int key) {
        if (key == 1)
            return CryptoUtil.getAESKeyFromPublicKey();
        if (key == 2)
            return CryptoUtil.getAESSecretKey();
        throw new IllegalStateException("Known key value " + key);

    }


    /**
     * Wraps raw bytes as an AES SecretKeySpec; called only from main.
     */
    private static Key generateAESKey(final byte[] encodedKey) {
        final SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");
        return key;
    }




    /**
     * Null in gives null out; otherwise the value is encrypted with AES/ECB/PKCS5Padding and
     * serialised as JSON.
     */
    public static String encryptToJson(final String value) {
        if (value == null) {
            return null;
        }
        return encrypt(value, "AES/ECB/PKCS5Padding").toJson();
    }

    /**
     * A substring test for the JSON field name, so plain text containing that word also matches.
     */
    public static boolean isEncrypted(final String in) {
        return in != null && in.contains("cryptext");
    }

    /**
     * Null or text without cryptext is returned unchanged; otherwise the key number stored in the
     * JSON selects the decryption key.
     */
    public static final String tryToDecryptFromJson(final String in) {
        if (in != null && in.contains("cryptext")) {
            final CryptoObject c = CryptoObject.fromJson(in);
            return c.decrypt(getKey(c.key));
        } else {
            return in;
        }
    }

    /**
     * Encrypts a sample with the key chosen by encrypt, then decrypts it with two AES keys built
     * from different 32-byte windows of CryptoUtil.PUBLIC_KEY, printing each result.
     */
    public static void main(final String[] args) {
        final Key key = CryptoObject.generateAESKey(Arrays.copyOf(CryptoUtil.PUBLIC_KEY, 32));
        final CryptoObject c = CryptoObject.encrypt("This is a test message", "AES/ECB/PKCS5Padding");
        System.out.println(c.cryptext);

        final Key key2 = CryptoObject.generateAESKey(Arrays.copyOfRange(CryptoUtil.PUBLIC_KEY, 1, 33));
        System.out.println(c.decrypt(key));
        System.out.println(c.decrypt(key2));

    }
}

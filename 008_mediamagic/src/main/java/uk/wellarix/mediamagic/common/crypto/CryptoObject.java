/*
 * Wraps a ciphertext together with the algorithm and the numbered key that produced it, and
 * converts between plain strings and a JSON form of that wrapper. encrypt picks key 2 when getKey
 * returns one and key 1 otherwise, encrypts the string's default-charset bytes and Base64-encodes
 * them. decrypt reverses these steps with a key the caller passes in. encryptToJson and
 * tryToDecryptFromJson chain these steps with toJson and fromJson; on the way back, the key is
 * looked up again from the stored number.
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
     * The serialized names key, algorithm and cryptext are what fromJson reads back, and
     * tryToDecryptFromJson recognises encrypted input by the text cryptext.
     */
    @SerializedName("key")
    public final int key;
    @SerializedName("algorithm")
    public final String algorithm;
    @SerializedName("cryptext")
    public final String cryptext;

    public CryptoObject(int keyNo, String algorithm, String cryptext) {
        this.key = keyNo;
        this.algorithm = algorithm;
        this.cryptext = cryptext;
    }
    
    /**
     * The algorithm field and the key must match those used by encrypt; the method either returns
     * the decrypted text or throws, because every checked cipher failure is rethrown as a
     * RuntimeException.
     */
    public String decrypt(Key key) {
        String decryptedValue = null;
        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decorVal = new BASE64Encoder().decode(cryptext);
            byte[] decValue = c.doFinal(decorVal);
            // Bytes become text with the platform default charset, which matches getBytes() in
            // encrypt only when both run with the same default.
            decryptedValue = new String(decValue);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
        return decryptedValue;
    }
    
    public String toJson() {
        return JsonQ.toJsonString(this, false);
    }
    
    public static CryptoObject fromJson(String json) {
        return JsonQ.$(json)
                .as(CryptoObject.class);
    }
    
    public static CryptoObject encrypt(String valueEnc, String algorithm) {
        Objects.requireNonNull(valueEnc, "Value cannot be null");
        Objects.requireNonNull(algorithm, "Algorithm cannot be null");
        String encryptedVal = null;
        // Prefer the secret key (2), falling back to the public-key derived key (1)
        int keyNo = Arrays.asList(2, 1).stream()
                .filter(k-> getKey(k)!=null)
                .findFirst()
                .orElse(1);
        // Example for the key choice above: if getKey(2) returns null and getKey(1) returns a key,
        // keyNo is 1. If both are null, orElse still gives 1 and init receives a null key, and any
        // exception from that is rethrown unchecked by the catch below.
        try {
            Cipher c = Cipher.getInstance(algorithm);
            c.init(Cipher.ENCRYPT_MODE, getKey(keyNo));
            // The bytes are Base64-encoded so the ciphertext can be held as a JSON string.
            byte[] encValue = c.doFinal(valueEnc.getBytes());
            encryptedVal = new BASE64Encoder().encode(encValue);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new CryptoObject(keyNo, algorithm, encryptedVal);
    }
    
    /**
     * Only numbers 1 and 2 map to CryptoUtil keys; any other number throws IllegalStateException,
     * so JSON with a different key field cannot be decrypted through tryToDecryptFromJson.
     */
    public static Key getKey(int key) {
        if (key==1) {
            return CryptoUtil.getAESKeyFromPublicKey();
        } else if (key==2) {
            return CryptoUtil.getAESSecretKey();
        } else {
            throw new IllegalStateException("Known key value " + key);
        }
    }

    private static Key generateAESKey(byte[] secretKey) {
        SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
        return key;
    }
    
    public static String encryptToJson(String value) {
        if (value==null) {
            return null;
        } else {
            // Null passes through as null instead of being encrypted.
            return encrypt(value, "AES/ECB/PKCS5Padding").toJson();
        }
    }
    
    public static final String tryToDecryptFromJson(String in) {
        // Detection is by substring: null, or any string without cryptext, is returned unchanged.
        // Any string containing it is parsed as JSON and decrypted with the key its key field
        // names.
        if (in==null || !in.contains("cryptext")) {
            return in;
        } else {
            CryptoObject c = fromJson(in);
            return c.decrypt(getKey(c.key));
        }
    }

    /**
     * Manual check: prints the Base64 ciphertext, then decrypts it with two AES keys built from
     * PUBLIC_KEY bytes 0 to 31 and 1 to 32.
     */
    public static void main(String[] args) {
        Key key = generateAESKey(Arrays.copyOf(CryptoUtil.PUBLIC_KEY, 32));
        CryptoObject c = encrypt("This is a test message", "AES/ECB/PKCS5Padding");
        System.out.println(c.cryptext);
        Key key2 = generateAESKey(Arrays.copyOfRange(CryptoUtil.PUBLIC_KEY,1,33));
        System.out.println(c.decrypt(key));
        System.out.println(c.decrypt(key2));
    }
    
}

/*
 * Covers three secret-handling paths: reversible encryption of stored secrets into a JSON
 * envelope, salted one-way password hashes, and time-based one-time passwords with their
 * provisioning URI. The encryption test switches to a second key through the AES_SECRET_KEY system
 * property and clears it in finally, because the property is global to the JVM and would otherwise
 * carry into other tests.
 */
package uk.wellarix.mediamagic.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.core.crypto.PasswordService;

class SecretsTest {

    @Test
    void secretRoundTripsThroughEncryptedJson() {
        String json = CryptoObject.encryptToJson("smtp-pass£1");
        CryptoObject stored = CryptoObject.fromJson(json);
        // Without the AES_SECRET_KEY property, the envelope records key number 1 and the cipher
        // transformation it used.
        assertEquals(1, stored.key);
        assertEquals("AES/ECB/PKCS5Padding", stored.algorithm);
        assertFalse(json.contains("smtp-pass"));
        assertEquals("smtp-pass£1", CryptoObject.tryToDecryptFromJson(json));
        // Input that is not an envelope is returned unchanged, and null encrypts to null.
        assertEquals("plain", CryptoObject.tryToDecryptFromJson("plain"));
        assertNull(CryptoObject.encryptToJson(null));

        // Supplying a 16-byte key in Base64 makes new encryptions use key number 2. Text encrypted
        // earlier under key 1 must still decrypt, because the envelope names its key.
        System.setProperty("AES_SECRET_KEY", Base64.getEncoder().encodeToString("0123456789abcdef".getBytes()));
        try {
            String json2 = CryptoObject.encryptToJson("smtp-pass£1");
            assertEquals(2, CryptoObject.fromJson(json2).key);
            assertNotEquals(stored.cryptext, CryptoObject.fromJson(json2).cryptext);
            assertEquals("smtp-pass£1", CryptoObject.tryToDecryptFromJson(json2));
            assertEquals("smtp-pass£1", CryptoObject.tryToDecryptFromJson(json));
        } finally {
            System.clearProperty("AES_SECRET_KEY");
        }
    }

    @Test
    void saltedPasswordHash() throws Exception {
        String stored = PasswordService.createHashSalt("Secret1".toCharArray());
        // The stored form is hash:salt, where the hash is the one-way digest of the password with
        // the salt appended.
        String[] parts = stored.split(":");
        assertEquals(PasswordService.encryptOneWay("Secret1" + parts[1]), parts[0]);
        assertTrue(PasswordService.checkSaltedHash(stored, "Secret1".toCharArray()));
        assertFalse(PasswordService.checkSaltedHash(stored, "secret1".toCharArray()));
        // Each call draws a new salt, so hashing the same password twice gives different stored
        // strings.
        assertNotEquals(stored, PasswordService.createHashSalt("Secret1".toCharArray()));
        // A stored value without a colon-separated salt is rejected.
        assertThrows(IllegalArgumentException.class, () -> PasswordService.checkSaltedHash("nosalt", "x".toCharArray()));
        assertEquals("qZs+LnfWnPs2YfGwvWKTgQeC5O4=", PasswordService.encryptOneWay("abc"));
    }

    @Test
    void timeBasedOneTimePasswords() {
        // Eight digits, SHA512 and a 60-second window; the secret is passed as the raw bytes of
        // the string.
        PasswordService.OTPConfig config = new PasswordService.OTPConfig("JBFHX9CSUMMI2IFV".getBytes(), 8, "SHA512", 60);
        OTPService otp = OTPService.create(config);
        String code = otp.getPassword();
        assertTrue(code.matches("\\d{8}"));
        assertTrue(OTPService.checkOTP(config, code));
        // Adding 50000000 modulo 100000000 changes the code while keeping eight zero-padded
        // digits. For example, 12345678 becomes 62345678, so a near miss must fail.
        assertFalse(OTPService.checkOTP(config, String.format("%08d", (Integer.parseInt(code) + 50000000) % 100000000)));
        assertTrue(otp.durationUntilNextTimeWindow().getSeconds() < 60);
        // The URI escapes the @ in the account name and lists period, digits, secret, issuer and
        // algorithm in this order.
        assertEquals("otpauth://totp/AutoMagic:ann%40example.com?period=60&digits=8&secret=JBFHX9CSUMMI2IFV&issuer=AutoMagic&algorithm=SHA512",
                otp.getURI("ann@example.com").toString());

        PasswordService.OTPConfig fresh = new PasswordService.OTPConfig(OTPService.generateSecret(), 6, OTPService.DEFAULT_ALGORITHM, 30);
        assertTrue(OTPService.checkOTP(fresh, OTPService.create(fresh).getPassword()));
        // A null configuration fails the check instead of throwing.
        assertFalse(OTPService.checkOTP(null, "000000"));
    }
}

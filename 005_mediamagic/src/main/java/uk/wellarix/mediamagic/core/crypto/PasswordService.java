package uk.wellarix.mediamagic.core.crypto;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import uk.wellarix.mediamagic.core.utils.BASE64Encoder;

/**
 * Allows salt to be generated, stored with the hash and validated.
 */
public class PasswordService
{

  private PasswordService()
  {
  }

  public static void clearPassword(char[] s)
  {
    // Overwrites each char with zero so the password does not stay in the array after use.
    for (int i = 0; i < s.length; i++)
    {
      s[i] = 0;
    }
  }

  /**
   * Generate a base 32 version of a new random salt. Always use a salt for data at rest.
   * 
   * @return the new salt
   */
  public static String generateSalt()
  {

    SecureRandom random = new SecureRandom();

    // Holds 130 random bits in base 32, so at most 26 digits, or fewer when the leading digits are
    // zero. Its digits are 0-9 and a-v, so it never contains ':'.
    return new BigInteger(130, random).toString(32);
  }

  /**
   * Performs a hash by appending the salt to the password, returned as hash:salt
   * 
   * @throws NoSuchAlgorithmException
   */
  public static String createHashSalt(char[] password) throws NoSuchAlgorithmException
  {

    // Generate a salt.
    String salt = generateSalt();

    // Hash the password.
    String hash = encryptOneWay(password, salt);

    // Neither the Base64 hash nor the base-32 salt contains ':', so checkSaltedHash splits this
    // into exactly two parts.
    return hash + ":" + salt;
  }

  public static String encryptOneWay(char[] plaintext, String salt) throws NoSuchAlgorithmException
  {

    System.out.println(" encrypt :  " + plaintext.length + " -  +++ ");

    StringBuffer sb = new StringBuffer();
    // The salt follows the password characters. checkSaltedHash must join them in the same order
    // to get a matching hash.
    sb.append(plaintext);
    sb.append(salt);

    return encryptOneWay(sb.toString());

  }

  public static synchronized String encryptOneWay(String plaintext) throws NoSuchAlgorithmException
  {

    try
    {
      MessageDigest md = null;
      md = MessageDigest.getInstance("SHA");
      md.update(plaintext.getBytes("UTF-8"));

      byte raw[] = md.digest();
      return new BASE64Encoder().encode(raw);
    }
    catch (UnsupportedEncodingException e)
    {

      // UTF-8 is always supported by Java, so this only turns the checked exception into the type
      // callers already handle.
      throw new NoSuchAlgorithmException(e);
    }
  }

  /**
   * Stored hash is split by the colon char, FORMAT is hash:salt
   * 
   * It throws a IllegalArgumentException if that format is not found
   * 
   * @param hash
   * @param password
   * @return
   * @throws NoSuchAlgorithmException
   */
  public static boolean checkSaltedHash(String hash, char[] password)
          throws IllegalArgumentException, NoSuchAlgorithmException
  {

    String[] s = hash.split(":");

    // Anything other than exactly two parts is rejected, including "hash:" with an empty salt,
    // because split drops the trailing empty part.
    if (s.length == 2)
    {

      String mHash = s[0];
      String salt = s[1];

      String crypt = encryptOneWay(password, salt);

      return crypt.equals(mHash);

    }
    else
    {
      throw new IllegalArgumentException("Invalid Hash");
    }
  }

  /**
   * Not fast
   * 
   * @param a
   * @param b
   * @return
   */
  public static boolean areEqualConstantTime(String a, String b)
  {

    if (a.length() != b.length())
    {
      return false;
    }

    int aLen = a.length();
    int bLen = b.length();

    // two empty strings are equal and cannot be indexed
    if (aLen == 0)
    {
      return true;
    }

    boolean equal = true;
    for (int i = 0; i < Integer.MAX_VALUE; i++)
    {
      final char a1 = a.charAt(i % aLen);
      final char b1 = b.charAt(i % bLen);
      if (a1 != b1)
      {
        equal = false;
      }
    }
    return equal;
  }

  /**
   * The settings of a time based one time password (TOTP), stored as JSON in users.otp_json.
   */
  public static class OTPConfig
  {

    private final byte[] secret;
    private final int passwordLength;
    private final String algorithm;
    private final long periodInSeconds;

    public OTPConfig(byte[] secret, int passwordLength, String algorithm, long periodInSeconds)
    {
      // The array is stored as given, so later changes by the caller show through getSecret.
      this.secret = secret;
      this.passwordLength = passwordLength;
      this.algorithm = algorithm;
      this.periodInSeconds = periodInSeconds;
    }

    public byte[] getSecret()
    {
      return secret;
    }

    public int getPasswordLength()
    {
      return passwordLength;
    }

    public String getAlgorithm()
    {
      return algorithm;
    }

    public long getPeriodInSeconds()
    {
      return periodInSeconds;
    }
  }

}

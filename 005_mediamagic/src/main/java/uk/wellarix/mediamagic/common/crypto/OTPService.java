/*
 * Wraps a time-based one-time password generator behind a small abstract API for showing the
 * current code, checking a submitted code, timing the next window and building a provisioning URI.
 * create builds the generator from a PasswordService.OTPConfig through _create, falling back to
 * empty when the config is null. checkOTP builds a fresh service on every call.
 */
package uk.wellarix.mediamagic.common.crypto;

import com.bastiaanjansen.otp.HMACAlgorithm;
import com.bastiaanjansen.otp.SecretGenerator;
import com.bastiaanjansen.otp.TOTPGenerator;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import uk.wellarix.mediamagic.core.crypto.PasswordService;

public abstract class OTPService {

  public static String DEFAULT_ALGORITHM = "SHA256";
  public static String[] ALGORITHMS = new String[] { "SHA512", "SHA256", "SHA1" };

  public abstract String getPassword();

  public abstract Duration durationUntilNextTimeWindow();

  public abstract URI getURI(String username);

  public abstract boolean verify(String password);

  /**
   * Placeholder service: it shows six dashes, reports a zero duration, has no URI and rejects
   * every password.
   */
  public static OTPService empty() {
    return new OTPService() {
      @Override
      public String getPassword() {
        return "------";
      }

      @Override
      public Duration durationUntilNextTimeWindow() {
        return Duration.ZERO;
      }

      @Override
      public URI getURI(String username) {
        return null;
      }

      @Override
      public boolean verify(String password) {
        return false;
      }
    };
  }

  public static OTPService create(PasswordService.OTPConfig config) {
    if (config == null) {
      return empty();
    }
    final TOTPGenerator g = _create(config);
    return new OTPService() {
      @Override
      public String getPassword() {
        return g.now();
      }

      @Override
      public boolean verify(String password) {
        // The second argument is a delay window of one, so a code from one adjacent time window is
        // still accepted.
        return g.verify(password, 1);
      }

      @Override
      public Duration durationUntilNextTimeWindow() {
        return g.durationUntilNextTimeWindow();
      }

      @Override
      public URI getURI(String username) {
        try {
          // The issuer label is fixed. A URISyntaxException is rethrown unchecked, so callers need
          // no checked handling.
          return g.getURI("AutoMagic", username);
        } catch (URISyntaxException e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  /**
   * A null config makes this return false, through the empty service.
   */
  public static boolean checkOTP(PasswordService.OTPConfig config, String password) {
    return create(config).verify(password);
  }

  /**
   * Configures the TOTP generator from the config's secret, password length, HMAC algorithm and
   * period in seconds.
   */
  private static TOTPGenerator _create(PasswordService.OTPConfig item) {
    return new TOTPGenerator.Builder(item.getSecret()).withHOTPGenerator(
        builder -> {
          builder.withPasswordLength(item.getPasswordLength());
          // The algorithm string must exactly match an HMACAlgorithm constant name; otherwise
          // valueOf throws IllegalArgumentException while the service is being built.
          builder.withAlgorithm(HMACAlgorithm.valueOf(item.getAlgorithm()));
        })
        .withPeriod(Duration.ofSeconds(item.getPeriodInSeconds()))
        .build();
  }

  /**
   * Returns a new random secret of the library's default size, suitable for storing in an
   * OTPConfig.
   */
  public static byte[] generateSecret() {
    return SecretGenerator.generate();
  }
}

/*
 * Stateless numeric helpers for decimal rounding, conversion between Number classes, random
 * integers and strings, and ceiling division. They also compute gross-profit and markup ratios in
 * both BigDecimal and double forms. The private constructor prevents instances.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;

public class MagicMath {

    private MagicMath() {
    }

    /**
     * Picks each character from the fixed string at index nextInt(62). A non-null seed gives the
     * same string for the same len; a null seed uses an unseeded Random.
     */
    public static String getRandomString(final int len, final Number seed) {
        final String str = new String("QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR");
        final StringBuffer sb = new StringBuffer();
        Random r;

        if (seed == null) {
            r = new Random();
        } else {
            r = new Random(seed.longValue());
        }

        int te = 0;

        for (int i = 0; i < len; i++) {
            te = r.nextInt(62);
            sb.append(str.charAt(te));
        }

        return sb.toString();
    }

    /**
     * Matches on the exact class name, so only the six boxed types and BigDecimal convert.
     * Narrowing follows Number's conversions, so 300 converted to Byte gives 44. BigDecimal is
     * built from toString, so a Double 0.1 becomes exactly 0.1.
     */
    public static <T extends Number> T convert(final Class<T> c, final Number value) {

        final String name = c.getName();

        if ("java.lang.Byte".equals(name)) return (T) Byte.valueOf(value.byteValue());
        if ("java.lang.Double".equals(name)) return (T) Double.valueOf(value.doubleValue());
        if ("java.lang.Float".equals(name)) return (T) Float.valueOf(value.floatValue());
        if ("java.lang.Integer".equals(name)) return (T) Integer.valueOf(value.intValue());
        if ("java.lang.Long".equals(name)) return (T) Long.valueOf(value.longValue());
        if ("java.lang.Short".equals(name)) return (T) Short.valueOf(value.shortValue());
        if ("java.math.BigDecimal".equals(name)) return (T) new BigDecimal(value.toString());

        throw new UnsupportedOperationException("Unsupported conversion on type " + value.getClass().getName() + " to type " + c.getName());
    }

    /**
     * Scales by 10^presision, rounds to a long and scales back. For example, 3.14159 at 2 gives
     * 314.159, then 314, then 3.14. A negative precision rounds to tens or hundreds: 1234 at -2
     * gives 1200.
     */
    public static double round(final double value, final int presision) {

        final double base = Math.pow(10, presision);
        final long myValue = Math.round(value * base);
        return (myValue / base);
    }

    public static double currencyFix(final double value) {
        // Rounding to five places first removes tiny binary error. For example, 1.1249999999
        // becomes 1.125 and then 1.13, whereas a single round to two places would give 1.12.
        final double i = MagicMath.round(value, 5);
        return MagicMath.round(i, 2);
    }

    /**
     * Scales a random fraction by range*100 and takes the remainder modulo range+1, so the result
     * lies between min and max inclusive. Equal bounds return min, and max below min throws.
     */
    public static int random(final int min, final int max) {
        final double rnd = Math.random();
        final int range = max - min;

        if (range == 0) return min;

        if (range <= 0) throw new IllegalArgumentException("max > min failed");

        final long rint = Math.round(rnd * range * 100);

        return (int) (min + (rint % (range + 1)));
    }

    /**
     * Replaces only a zero result with 1; every other value passes through unchanged.
     */
    public static int randomNonZero(final int min, final int max) {
        final int result = random(min, max);
        return result == 0 ? 1 : result;
    }

    /**
     * Scans linearly with compareTo, so keys of equal value but different scale, such as 1.0 and
     * 1.00, still match where get would miss. The first match in iteration order wins.
     */
    public static <T> T mapSearch(final Map<BigDecimal, T> map, final BigDecimal key) {
        for (final Map.Entry<BigDecimal, T> e : map.entrySet()) {
            if (e.getKey().compareTo(key) == 0) return e.getValue();
        }

        return null;
    }

    public static BigDecimal fixZeroDigitsError(final BigDecimal c) {
        // Scale exceeds precision for fractions with leading zeros after the point. For example,
        // 0.05 has scale 2 and precision 1, so it yields null.
        return (c.scale() > c.precision()) ? null : c;
    }

    /**
     * Returns the raw 20-byte SHA-1 hash of the UTF-8 bytes. Both checked exceptions are rethrown
     * unchecked, because every Java platform must provide SHA-1 and UTF-8.
     */
    public static byte[] sha1Digest(final String s) {
        try {
            final MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.update(s.getBytes("utf8"));
            return digest.digest();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     *
     * @param totalCosts - costs
     * @param totalExc   - turnover
     * @return gp as a fraction 0.1 means 10%
     */
    public static BigDecimal gp(final BigDecimal totalCosts, final BigDecimal totalExc) {
        // Nulls give null, and zero turnover or zero costs return early. Otherwise the division
        // keeps the costs' scale, at least 2, rounding half-even: costs 60 and turnover 100 give
        // 0.60, then 0.40.
        if (totalExc == null) return null;
        if (totalCosts == null) return null;
        if (totalExc.signum() == 0) return BigDecimal.ZERO;
        if (totalCosts.signum() == 0) return BigDecimal.ONE;
        return BigDecimal.ONE.subtract(totalCosts.divide(totalExc, Math.max(totalCosts.scale(), 2), RoundingMode.HALF_EVEN));
    }

    /**
     *
     * @param totalCosts - costs
     * @param totalExc   - turnover
     * @return markup as a fraction
     */

    public static BigDecimal markup(final BigDecimal totalCosts, final BigDecimal totalExc) {
        if (totalExc == null) return null;
        if (totalCosts == null) return null;
        if (totalCosts.signum() == 0) return BigDecimal.ZERO;
        // The division keeps the turnover's scale, at least 2. Costs 80 and turnover 100 give
        // 1.25, then 0.25.
        return totalExc.divide(totalCosts, Math.max(totalExc.scale(), 2), RoundingMode.HALF_EVEN).subtract(BigDecimal.ONE);
    }

    /**
     * Double form: null or zero costs give 1.0 before any division, and costs 25 with turnover 100
     * give 0.75.
     */
    public static Number gp(final Number totalCosts, final Number totalExc) {
        if (totalExc == null) return Double.POSITIVE_INFINITY;
        if (totalCosts == null) return 1.0;
        if (totalCosts.doubleValue() == 0) return 1.0;

        return 1.0 - (totalCosts.doubleValue() / totalExc.doubleValue());
    }

    public static Number markup(final Number totalCosts, final Number totalExc) {
        if (totalCosts == null) return Double.POSITIVE_INFINITY;
        if (totalExc == null) return 0;

        // Costs 80 and turnover 100 give 1.25 - 1.0 = 0.25.
        return (totalExc.doubleValue() / totalCosts.doubleValue()) - 1.0;
    }

    public static int dividePlusOne(final int dividend, final int divisor) {
        // Adds one when there is a remainder, so 7 and 3 give 2 + 1 = 3 and 6 and 3 give 2. A zero
        // divisor throws ArithmeticException.
        return (dividend / divisor) + (((dividend % divisor) == 0) ? 0 : 1);
    }

}

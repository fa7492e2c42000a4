/*
 * Numeric helpers: random strings and integers, conversion between Number subclasses, rounding of
 * doubles to decimal places, scale-insensitive BigDecimal key lookup, SHA-1 digests, and
 * gross-profit and markup ratios on BigDecimal totals. Every method is static and stands alone,
 * except that currencyFix builds on round and randomNonZero on random.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;

public class MagicMath
{

    private MagicMath()
    {

    }

    public static String getRandomString(int len, Number seed)
    {
        // r.nextInt(62) picks an index from 0 to 61 into this fixed string, so it must keep at
        // least 62 characters; a non-null seed makes the output repeat for the same seed and
        // length.
        String str = new String("QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR");
        StringBuffer sb = new StringBuffer();
        Random r;
        if (seed == null) {
            r = new Random();
        }
        else {
            r = new Random(seed.longValue());
        }

        int te = 0;
        for (int i = 0; i < len; i++) {
            te = r.nextInt(62);
            sb.append(str.charAt(te));
        }
        return sb.toString();
    }

    public static <T extends java.lang.Number> T convert(Class<T> c, Number value)
    {
        // Dispatch is by exact class name, so primitive classes such as int.class and other Number
        // types throw UnsupportedOperationException. Narrowing uses the standard Number accessors,
        // so converting 3.9 to Integer gives 3. BigDecimal goes through toString, so the Double
        // 0.1 becomes exactly 0.1 rather than its binary expansion.
        String name = c.getName();
        if ("java.lang.Byte".equals(name)) {
            return (T) Byte.valueOf(value.byteValue());
        }
        else if ("java.lang.Double".equals(name)) {
            return (T) Double.valueOf(value.doubleValue());
        }
        else if ("java.lang.Float".equals(name)) {
            return (T) Float.valueOf(value.floatValue());
        }
        else if ("java.lang.Integer".equals(name)) {
            return (T) Integer.valueOf(value.intValue());
        }
        else if ("java.lang.Long".equals(name)) {
            return (T) Long.valueOf(value.longValue());
        }
        else if ("java.lang.Short".equals(name)) {
            return (T) Short.valueOf(value.shortValue());
        }
        else if ("java.math.BigDecimal".equals(name)) {
            return (T) new BigDecimal(value.toString());
        }
        else {
            throw new UnsupportedOperationException("Unsupported conversion on type " + value.getClass().getName() + " to type " + c.getName());
        }
    }

    public static double round(double value, int presision)
    {
        // value is scaled by 10 to the power presision, rounded with Math.round and scaled back:
        // 3.14159 with 2 gives 314.159, then 314, then 3.14. A negative presision rounds to tens,
        // hundreds and so on.
        double base = Math.pow(10, presision);
        long myValue = Math.round(value * base);
        return myValue / base;
    }

    /*
     * Fixes currency
     */
    public static double currencyFix(double value)
    {
        // Rounding to five places first, then two, means the two-place step works on the
        // five-place value rather than on the raw double.
        final double i = round(value, 5);
        return round(i, 2);
    }

    /*
     * Gets a random int between X and Y
     */
    public static int random(int min, int max)
    {
        // A range of 0 returns min directly, and a negative range throws. Otherwise rnd times
        // max*100 is rounded and reduced modulo range + 1: with min 1 and max 5, rint lies in 0 to
        // 500, the modulo gives 0 to 4 and the result 1 to 5, both ends included.
        final double rnd = Math.random();
        final int range = max - min;
        if (range == 0) {
            return min;
        }
        if (range <= 0) {
            throw new IllegalArgumentException("max > min failed");
        }

        final long rint = Math.round(rnd * (max * 100));
        return (int) (min + (rint % (range + 1)));
    }
    /*
     * Gets a random int between X and Y, using 1 in place of 0
     */
    public static int randomNonZero(int min, int max)
    {
        // Only a result of exactly 0 becomes 1, so with min -2 and max 2 the values are -2, -1, 1
        // and 2, and 1 can come from either a drawn 0 or a drawn 1.
        final int result = random(min, max);
        return result == 0 ? 1 : result;
    }

    /*
     * Returns the value whose key is numerically equal to the given key, ignoring scale
     */
    public static <T> T mapSearch(Map<BigDecimal, T> map, BigDecimal key)
    {
        // Linear scan, because BigDecimal.equals, which HashMap lookups use, treats 1.0 and 1.00
        // as different; the first match in map iteration order is returned, or null if none
        // matches.
        for (Map.Entry<BigDecimal, T> e : map.entrySet()) {
            if (e.getKey().compareTo(key) == 0) {
                return e.getValue();
            }
        }
        return null;
    }

    /*
     * Returns null when the scale exceeds the precision, otherwise the value itself
     */
    public static BigDecimal fixZeroDigitsError(BigDecimal c)
    {
        // For 0.001 the unscaled value 1 has precision 1 and scale 3, so null is returned; 1.50
        // has precision 3 and scale 2 and comes back unchanged.
        return c.scale() > c.precision() ? null : c;
    }

    public static byte[] sha1Digest(String s)
    {
        try {
            // Produces the 20-byte SHA-1 of the string's UTF-8 bytes; every Java platform must
            // supply both SHA-1 and UTF-8, so the checked exceptions are only rethrown unchecked.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(s.getBytes("utf8"));
            byte[] digestBytes = digest.digest();
            return digestBytes;
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gross profit as a fraction of the sell price.
     * 
     * @param totalCosts
     * @param totalExc
     * @return 1 - totalCosts / totalExc
     */
    public static BigDecimal gp(BigDecimal totalCosts, BigDecimal totalExc)
    {
        // Zero sales gives 0 and zero costs gives 1 before any division. The quotient keeps at
        // least two decimal places, more if costs carry a larger scale: costs 60.00 over sales
        // 100.00 gives 0.60, so gp is 0.40.
        if (totalExc.signum() == 0) {
            return BigDecimal.ZERO;
        }
        if (totalCosts.signum() == 0) {
            return BigDecimal.ONE;
        }
        return BigDecimal.ONE.subtract(totalCosts.divide(totalExc, Math.max(totalCosts.scale(), 2), RoundingMode.HALF_EVEN));
    }


    /**
     * Markup as a ratio of sell price to costs.
     * 
     * @param totalCosts
     * @param totalExc
     * @return totalExc / totalCosts
     */
    public static BigDecimal markup(BigDecimal totalCosts, BigDecimal totalExc)
    {
        // Zero costs give 0 so no division by zero is attempted; the scale follows sales with a
        // minimum of two, so sales 150.00 over costs 100.00 gives 1.50.
        if (totalCosts.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return totalExc.divide(totalCosts, Math.max(totalExc.scale(), 2), RoundingMode.HALF_EVEN);

    }


}

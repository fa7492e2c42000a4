package uk.wellarix.mediamagic.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;

/**
 * String formatting routines.
 */
public class Format {
    /**
     * @param date
     * @return Return a date time string for the date time the global TimeZone.
     */
    public static String time(final Timestamp date) {
        if (date == null)
            return "";
        // Day, abbreviated month name in the default locale, two-digit year, then 24-hour time.
        // The Timestamp is shown in the default time zone.
        return String.format("%1$td-%1$tb-%1$ty %1$tH:%1$tM:%1$tS", date);
    }

    /**
     * @param date
     * @return A date only formated string. Note does consider TimeZone.
     */
    public static String localDate(final Date date) {
        if (date == null)
            return "";
        return String.format("%1$td-%1$tb-%1$ty", date);
    }

    /**
     * @param date
     * @return A date only formated string. Note does consider TimeZone.
     */
    public static String localDate(final LocalDate date) {
        if (date == null)
            return "";
        return String.format("%1$td-%1$tb-%1$ty", date);
    }

    /**
     * Format a weight.
     * 
     * @param n A weight in grams.
     * @return A readable string with the approximate value with units scaled to match magnitude.
     */
    static public String weightToString(final Number n) {
        if (n == null) {
            return "";
        } else if (n.longValue() >= 5000000 || n.longValue() <= -5000000) { // ie more than 5000kg or less than -5000kg
            return double2String(n.doubleValue() / 1000000) + "t";
        } else if (n.longValue() >= 1000 || n.longValue() <= -1000) {
            return double2String(n.doubleValue() / 1000) + "kg";
        } else {
            return double2String(n.longValue()) + "g";
        }
    }

    /**
     * @param str The string representing a distance.
     * @return The length in millimeters to 1mm accuracy as a whole number. Returns zero for negative numbers in the string.
     * @throws NumberFormatException If the string is not null or not blank and does not represent a number/length.
     */
    static public Integer lengthInMM(String str) {
        Integer result = null;
        if (str != null && str.length() != 0) {
            final String newStr;
            Number n;
            str = str.trim();
            // "mm" and "cm" must be tested before "m". NumberFormat.parse stops at the first
            // character it cannot use, so "5mm" reaching the "m" branch would read 5 and give
            // 5000.
            if (str.toLowerCase().endsWith("mm")) {
                newStr = str.substring(0, str.length() - 2);
                // A bare unit such as "mm" leaves result null, so null is returned rather than an
                // exception.
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 0);
                    result = n == null ? null : n.intValue();
                }
            } else if (str.toLowerCase().endsWith("cm")) {
                newStr = str.substring(0, str.length() - 2);
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 2);
                    // "2.5cm" gives 25 and "1.2m" gives 1200. A number with no unit is taken as
                    // millimetres and truncated.
                    result = n == null ? null : (int) Math.round(n.doubleValue() * 10);
                }
            } else if (str.toLowerCase().endsWith("m")) {
                newStr = str.substring(0, str.length() - 1);
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 4);
                    result = n == null ? null : (int) Math.round(n.doubleValue() * 1000);
                }
            } else {
                n = toNumber(str, 2);
                if (n != null) result = n.intValue();
            }
            if (result == null)
                return null;
            // Negative lengths are clamped to zero, not rejected.
            if (result < 0)
                return 0;
            return result;
        }
        return null;
    }

    /**
     * @param str The string representing a weight.
     * @return The weight in whole grams or null if null or blank.
     * @throws NumberFormatException If the string does not represent a number/weight.
     */
    static public Integer weightInGrams(String str) {
        if (str == null || str.length() == 0)
            return null;
        {
            final String newStr;
            Number n;
            str = str.trim();
            // "kg" must be tested before "g", for the same parsing reason as in lengthInMM.
            if (str.toLowerCase().endsWith("kg")) {
                newStr = str.substring(0, str.length() - 2);
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 4);
                    return n == null ? null : (int) Math.round(n.doubleValue() * 1000);
                }
            } else if (str.toLowerCase().endsWith("t")) {
                newStr = str.substring(0, str.length() - 1);
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 4);
                    return n == null ? null : (int) Math.round(n.doubleValue() * 1_000_000);
                }
            } else if (str.toLowerCase().endsWith("g")) {
                newStr = str.substring(0, str.length() - 1);
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 0);
                    return n == null ? null : n.intValue();
                }
            } else if (str.toLowerCase().endsWith("lbs")) {
                newStr = str.substring(0, str.length() - 3);
                if (newStr.length() > 0) {
                    n = toNumber(newStr, 4);
                    // Uses 453.59237 g per pound, so "2lbs" gives 907.
                    return n == null ? null : (int) Math.round(n.doubleValue() * 453.59237);
                }
            } else {
                n = toNumber(str, 2);
                if (n != null) return n.intValue();
            }
            // Reached when only a unit is given, e.g. "kg", because those branches fall through
            // without returning.
            throw new NumberFormatException(str); // Assume unparseable.
        }
    }

    /**
     * 
     * @param s A string with switalbe formating for the locale.
     * @param frac The maximum fraction digits.
     * @return A number representation of the string.
     * @throws NumberFormatException If the string cannot be parsed as a number.
     */
    static public Number toNumber(String s, int frac) throws NumberFormatException {
        try {
            // Uses the default locale, so the decimal and grouping separators depend on it. A
            // ParseException is rethrown as NumberFormatException.
            NumberFormat f = NumberFormat.getInstance();
            f.setMaximumFractionDigits(frac);
            return f.parse(s);
        } catch (ParseException e1) {
            throw new NumberFormatException(e1.getMessage());
        }
    }

    static public Number toBigDecimal(String s, int frac) throws NumberFormatException {
        // Rounds HALF_UP, so "1.245" with frac 2 gives 1.25. A malformed string throws
        // NumberFormatException from the constructor.
        return new BigDecimal(s).setScale(frac, RoundingMode.HALF_UP);
    }

    /**
     * Format a weight.
     * 
     * @param n A weight in grams.
     * @param dp the maximum decimal places.
     * @return A readable string with the approximate value with units scaled to match magnitude.
     */
    static public String weightToString(final Number n, int dp) {
        if (n == null) {
            return "";
        } else if (n.longValue() >= 5000000) { // ie more than 5000kg
            return double2String(n.doubleValue() / 1000000, dp) + "t";
        } else if (n.longValue() >= 1000) {
            return double2String(n.doubleValue() / 1000, dp) + "kg";
        } else {
            return double2String(n.longValue(), dp) + "g";
        }
    }

    /**
     * @param n A volume in cm.
     * @return A readable string with the approximate value with units scaled to match magnitude.
     */
    static public String volumeToString(final Number n) {
        int i = n.intValue();
        if (i < 0)
            return "0cm";
        // Volumes of 100,000 cm³ or more are shown in units of 1,000,000 cm³, so 250000 gives
        // "0.25m". Negative volumes show as "0cm".
        if (i >= 100000) { // ie more than 100000cm
            return (i / 1000000.0) + "m";
        } else
            return i + "cm";
    }

    /**
     * @param str The string representing a volume.
     * @return The volume in whole cm3 or null if str is null or blank. Returns zero for negative numbers in the string.
     * @throws NumberFormatException If the string does not represent a number/volume.
     */
    static public Integer volumnInCM(final String str) throws NumberFormatException {
        if (str == null || str.length() == 0)
            return null;
        final String newStr;
        Number n;
        Integer result = null;
        String s = str.trim();
        // "cm" is tested before "m", as in lengthInMM. "0.5m" gives 500000.
        if (s.toLowerCase().endsWith("cm")) {
            newStr = s.substring(0, s.length() - 2);
            if (newStr.length() > 0) {
                n = toNumber(newStr, 0);
                result = n == null ? null : n.intValue();
            }
        } else if (s.toLowerCase().endsWith("m")) {
            newStr = s.substring(0, s.length() - 1);
            if (newStr.length() > 0) {
                n = toNumber(newStr, 4);
                result = n == null ? null : (int) Math.round(n.doubleValue() * 1_000_000);
            }
        } else {
            n = toNumber(s, 2);
            if (n != null) result = n.intValue();
        }
        // A bare unit such as "cm" leaves result null and is reported as unparseable.
        if (result == null)
            throw new NumberFormatException(s);
        if (result < 0)
            return 0;
        return result;
    }

    static public String formatPercent(Number n, int frac) {
        if (n == null)
            return null;
        // The percent format multiplies by 100, so 0.125 with frac 1 gives "12.5%" in an English
        // locale.
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(frac);
        nf.setMaximumFractionDigits(frac);
        return nf.format(n);
    }

    static public String formatPercent(Number n, int minFrac, int maxFrac) {
        if (n == null)
            return null;
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(minFrac);
        nf.setMaximumFractionDigits(maxFrac);
        return nf.format(n);
    }

    /**
     * @param n A percent string, optionally ending in '%', which is passed to {@link BigDecimal#BigDecimal(String)}.
     * @return A BigDecimal of the value divided by 100, or null if the string is null or empty.
     */
    static public Number parsePercent(String n) {
        try {
            if (n == null || n.length() == 0)
                return null;
            // Only a trailing '%' is removed and nothing is trimmed, so "12.5 %" fails while
            // "12.5%" gives 0.125. Failures are wrapped in RuntimeException.
            if (n.endsWith("%"))
                n = n.substring(0, n.length() - 1);
            return new BigDecimal(n).movePointLeft(2);
        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        }
    }

    static public String double2String(double d) {
        // The default format uses grouping and at most three fraction digits, e.g. 1234.5678 gives
        // "1,234.568" in an English locale.
        NumberFormat f = NumberFormat.getInstance();
        return f.format(d);
    }

    /**
     * @param d A number.
     * @param dp The maximum decimal places to display.
     * @return A string formatted for the default locale.
     */
    static public String double2String(double d, int dp) {
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(dp);
        return f.format(d);
    }

    static public String long2String(long l) {
        NumberFormat f = NumberFormat.getInstance();
        return f.format(l);
    }

    static public String number2String(Number n) {
        if (n == null)
            return "";
        NumberFormat f = NumberFormat.getInstance();
        return f.format(n);
    }

    static public String number2String(Number n, int frac) {
        return number2String(n, frac, false);
    }

    static public String number2String(Number n, int frac, boolean grouped) {
        if (n == null)
            return "";
        NumberFormat f = NumberFormat.getInstance();
        // Grouping is off unless asked for, and the number of fraction digits is fixed: 1234.5
        // with frac 2 gives "1234.50".
        f.setGroupingUsed(grouped);
        f.setMinimumFractionDigits(frac);
        f.setMaximumFractionDigits(frac);
        return f.format(n);
    }
}

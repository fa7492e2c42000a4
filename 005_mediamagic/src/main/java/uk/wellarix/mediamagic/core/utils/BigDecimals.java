package uk.wellarix.mediamagic.core.utils;

import java.math.BigDecimal;

/**
 * BigDecimal helpers.
 */
public class BigDecimals {

    /**
     * Parses a decimal number as written in imported data, e.g. " 1,234.50 ": surrounding space and the grouping
     * commas are dropped.
     *
     * @throws NumberFormatException if the rest is not a decimal number
     */
    public static BigDecimal parse(String s) {
        // Scale is kept: " 1,234.50 " gives 1234.50 with scale 2. A null s throws
        // NullPointerException.
        return new BigDecimal(s.trim().replace(",", ""));
    }
}

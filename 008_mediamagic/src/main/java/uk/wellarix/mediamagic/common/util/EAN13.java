/*
 * Computes EAN-13 check digits and holds fixed bar-pattern lookups. addEAN13CheckDigit checks that
 * the input has 12 characters, then appends the last element returned by encodeEAN. encodeEAN
 * parses each character as a digit and derives the check digit from alternating weighted sums.
 * getLeftEncoding, getRightEncoding and getParity are instance lookups into constant tables. They
 * return a seven-character pattern for each digit 0–9, and for left-half positions a parity chosen
 * by the leading digit; nothing in this class calls them.
 */
package uk.wellarix.mediamagic.common.util;

import uk.wellarix.mediamagic.core.utils.Strings;

public class EAN13 {

    /**
     * Selects which of the two left-hand pattern tables getLeftEncoding uses.
     */
    public enum Parity {
        ODD, EVEN;
    }

    /**
     * @return the 13 digit code with check digit included
     */
    public static String addEAN13CheckDigit(String code) {
        // Only the length is checked here; a non-digit character is rejected later by encodeEAN
        // with IllegalArgumentException.
        if (Strings.length(code) != 12) {
            throw new IllegalArgumentException("Code must be 12 digits ("
                    + Strings.length(code) + ")");
        }
        int[] encode = encodeEAN(code);
        // The final array element is the computed check digit, 0–9, appended to the string as
        // text.
        return code + encode[encode.length - 1];
    }

    protected String getLeftEncoding(int c, Parity p) {
        // Any parity other than ODD, including null, selects the second table. A digit outside 0–9
        // throws in either table.
        if (p == Parity.ODD) {
            switch (c) {
            case 0:
                return "0001101";
            case 1:
                return "0011001";
            case 2:
                return "0010011";
            case 3:
                return "0111101";
            case 4:
                return "0100011";
            case 5:
                return "0110001";
            case 6:
                return "0101111";
            case 7:
                return "0111011";
            case 8:
                return "0110111";
            case 9:
                return "0001011";
            default:
                throw new IllegalArgumentException(
                        "Unknown symbol encoding. (" + c + ")");
            }
        } else {
            switch (c) {
            case 0:
                return "0100111";
            case 1:
                return "0110011";
            case 2:
                return "0011011";
            case 3:
                return "0100001";
            case 4:
                return "0011101";
            case 5:
                return "0111001";
            case 6:
                return "0000101";
            case 7:
                return "0010001";
            case 8:
                return "0001001";
            case 9:
                return "0010111";
            default:
                throw new IllegalArgumentException(
                        "Unknown symbol encoding. (" + c + ")");
            }

        }
    }

    /**
     * Right-half patterns depend only on the digit, with no parity choice.
     */
    protected String getRightEncoding(int c) {
        switch (c) {
        case 0:
            return "1110010";
        case 1:
            return "1100110";
        case 2:
            return "1101100";
        case 3:
            return "1000010";
        case 4:
            return "1011100";
        case 5:
            return "1001110";
        case 6:
            return "1010000";
        case 7:
            return "1000100";
        case 8:
            return "1001000";
        case 9:
            return "1110100";
        default:
            throw new IllegalArgumentException("Unknown symbol encoding. (" + c
                    + ")");
        }
    }

    /**
     * Ten rows, indexed by the leading digit 0–9, each giving the parity for left-half positions 1
     * to 6. Row 0 is all ODD.
     */
    final static Parity PARITY_TABLE[][] = {
            {
                    Parity.ODD,
                    Parity.ODD,
                    Parity.ODD,
                    Parity.ODD,
                    Parity.ODD,
                    Parity.ODD },
            {
                    Parity.ODD,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN },
            {
                    Parity.ODD,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.EVEN },
            {
                    Parity.ODD,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.ODD },
            {
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN },
            {
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.ODD,
                    Parity.EVEN },
            {
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.ODD },
            {
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.EVEN },
            {
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.ODD },
            {
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.EVEN,
                    Parity.ODD,
                    Parity.EVEN,
                    Parity.ODD }, };

    protected Parity getParity(int initial, int pos) {
        // pos is 1-based. A pos outside 1–6, or an initial outside 0–9, throws
        // ArrayIndexOutOfBoundsException.
        return PARITY_TABLE[initial][pos - 1];
    }

    /** Returns the digits of the code followed by the computed check digit */
    public static int[] encodeEAN(String in) {
        // One slot longer than the input; the extra last slot receives the check digit.
        int[] v = new int[in.length() + 1];

        try {
            for (int i = 0; i < v.length - 1; i++) {
                // Each character is parsed alone, so a sign or letter throws
                // NumberFormatException, which is rethrown below as IllegalArgumentException.
                v[i] = Integer.parseInt(in.substring(i, i + 1));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal barcode format.");
        }

        // Calculate check digit
        int l = v.length - 1;
        int oddSum = 0;
        int evenSum = 0;
        for (int i = 0; i < v.length - 1; i++) {
            if ((l - i) % 2 == 0) {
                evenSum += v[i];
            } else {
                oddSum += v[i];
            }
        }
        // Worked example for "123456789012": the digits at odd indices sum to 22 and the rest to
        // 26, so (66 + 26) % 10 = 2 and the check digit is 8.
        int check = (oddSum * 3 + evenSum) % 10;
        System.out.println("check " + check);

        // A remainder of 0 maps to 0 rather than 10, which keeps the check a single digit.
        v[v.length - 1] = check > 0 ? 10 - check : 0;

        return v;
    }

}

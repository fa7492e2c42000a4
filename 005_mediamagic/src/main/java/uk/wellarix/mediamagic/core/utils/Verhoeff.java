package uk.wellarix.mediamagic.core.utils;

/**
 * The Verhoeff check digit on numbers, written as <code>NNNNNNNN/C</code>
 * (the same digit as the database function verhoeff_calculate).
 */
public class Verhoeff {

    /** The multiplication table of the dihedral group D5. */
    private static final int[][] D = {
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 1, 2, 3, 4, 0, 6, 7, 8, 9, 5 },
        { 2, 3, 4, 0, 1, 7, 8, 9, 5, 6 },
        { 3, 4, 0, 1, 2, 8, 9, 5, 6, 7 },
        { 4, 0, 1, 2, 3, 9, 5, 6, 7, 8 },
        { 5, 9, 8, 7, 6, 0, 4, 3, 2, 1 },
        { 6, 5, 9, 8, 7, 1, 0, 4, 3, 2 },
        { 7, 6, 5, 9, 8, 2, 1, 0, 4, 3 },
        { 8, 7, 6, 5, 9, 3, 2, 1, 0, 4 },
        { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 } };

    /** The permutation applied to a digit by its position. */
    private static final int[][] P = {
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 1, 5, 7, 6, 2, 8, 3, 0, 9, 4 },
        { 5, 8, 0, 3, 7, 9, 6, 1, 4, 2 },
        { 8, 9, 1, 6, 0, 4, 3, 5, 2, 7 },
        { 9, 4, 5, 3, 1, 2, 6, 8, 7, 0 },
        { 4, 2, 8, 6, 5, 7, 3, 9, 0, 1 },
        { 2, 7, 9, 3, 8, 0, 6, 4, 1, 5 },
        { 7, 0, 4, 6, 9, 1, 3, 2, 5, 8 } };

    /** The inverse in D5. */
    private static final int[] INV = { 0, 4, 3, 2, 1, 5, 6, 7, 8, 9 };

    /**
     * @return n followed by a slash and its check digit, e.g. 236/3
     * @throws NumberFormatException if n is negative
     */
    public static String armor(long n) {
        String digits = Long.toString(n);
        return digits + "/" + INV[checksum(digits, 1)];
    }

    /**
     * @param s a number with its check digit, written <code>NNNNNNNN/C</code>
     * @return true if C is the check digit of NNNNNNNN
     */
    public static boolean isValid(String s) {
        if (s == null || s.length() < 3 || s.charAt(s.length() - 2) != '/') {
            return false;
        }
        try {
            return checksum(s.substring(0, s.length() - 2) + s.charAt(s.length() - 1), 0) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Runs the Verhoeff checksum over digits from the right; offset is the position of the rightmost digit.
     */
    private static int checksum(String digits, int offset) {
        int c = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = Character.digit(digits.charAt(digits.length() - 1 - i), 10);
            if (d < 0) {
                throw new NumberFormatException("Not a decimal number: " + digits);
            }
            c = D[c][P[(i + offset) % 8][d]];
        }
        return c;
    }
}

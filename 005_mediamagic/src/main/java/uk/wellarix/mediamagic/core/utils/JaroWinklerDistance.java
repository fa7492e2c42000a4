/*
 * Scores how alike two strings are, from 0 to 1, using the Jaro-Winkler measure. calculate finds
 * characters that match within a window and counts matched characters that are out of order. It
 * combines these into a Jaro score, then raises that score for a shared leading prefix. main
 * prints scores for sample pairs.
 */
package uk.wellarix.mediamagic.core.utils;

public class JaroWinklerDistance {
    /**
     * Weight for each shared prefix character; with at most four, the boost covers at most 0.4 of
     * the gap to 1.0.
     */
    private static final double SCALING_FACTOR = 0.1;
    private static final int MAX_PREFIX_LENGTH = 4;

    /**
     * @param str1
     * @param str2
     * @return String similarity between {@code 0} for totally dissimilar and  {@code 1.0}
     *  for same strings. Returns 0 if either string is null and 1.0 if both are null.
     */
    public static double calculate(final String str1, final String str2) {
        if (str1 == null && str2 == null) {
            return 1.0;
        }
        if (str1 == null || str2 == null) {
            return 0.0;
        }
        if (str1.equals(str2)) {
            return 1.0;
        }
        // s1 becomes the shorter string; on equal lengths it is str2.
        final String s1 = str1.length() < str2.length() ? str1 : str2;
        final String s2 = str1.length() < str2.length() ? str2 : str1;

        final char[] s1Chars = s1.toCharArray();
        final char[] s2Chars = s2.toCharArray();

        final int len1 = s1.length();
        final int len2 = s2.length();

        if (len1 == 0 || len2 == 0) { return 0.0; }

        // Characters match only if their positions differ by at most this many; for 6 characters
        // the window is 2.
        final int matchDistance = len2 / 2 - 1;

        final boolean[] s1Matches = new boolean[len1];
        final boolean[] s2Matches = new boolean[len2];

        int matches = 0;

        for (int i = 0; i < len1; i++) {
            final int start = Math.max(0, i - matchDistance);
            final int end = Math.min(i + matchDistance + 1, len2);

            // Each s2 character can be claimed only once, and the first unclaimed equal character
            // in the window is taken.
            for (int j = start; j < end; j++) {
                if (s2Matches[j]) continue;
                if (s1Chars[i] != s2Chars[j]) continue;
                s1Matches[i] = true;
                s2Matches[j] = true;
                matches++;
                break;
            }
        }

        if (matches == 0) { return 0.0; }

        double transpositions = 0.0;

        // k only moves forward, so the i-th matched s1 character is paired with the i-th matched
        // s2 character.
        for (int i = 0, k = 0; i < len1; i++) {
            if (!s1Matches[i]) { continue; }
            while (!s2Matches[k]) {
                k++;
            }
            if (s1Chars[i] != s2Chars[k]) {
                transpositions += 1.0;
            }
            k++;
        }
        // Each swapped pair was counted twice, once from each side.
        transpositions /= 2.0;

        // For MARTHA and MARHTA: 6 matches and 1 transposition give (1 + 1 + 5/6) / 3 ≈ 0.9444.
        final double jaroDistance =
                (matches / (double) len1 + matches / (double) len2 + (matches - transpositions) / matches) / 3.0;

        int prefixLength = 0;

        for (int i = 0; i < Math.min(len1, len2) && i < MAX_PREFIX_LENGTH && s1Chars[i] == s2Chars[i]; i++) {
            prefixLength++;
        }

        // The shared prefix MAR gives 0.9444 + 3 × 0.1 × 0.0556 ≈ 0.9611.
        return jaroDistance + prefixLength * SCALING_FACTOR * (1.0 - jaroDistance);
    }

    public static void main(String[] args) {
        // Example usage
        String str1 = "MARTHA";
        String str2 = "MARHTA";
        String str3 = "DWAYNE";
        String str4 = "DUANE";
        String str5 = "CRATE";
        String str6 = "TRACE";
        String str7 = "apple";
        String str8 = "apply";

        System.out.printf("Jaro-Winkler distance between '%s' and '%s' is: %.4f%n", str1, str2, calculate(str1, str2));
        System.out.printf("Jaro-Winkler distance between '%s' and '%s' is: %.4f%n", str3, str4, calculate(str3, str4));
        System.out.printf("Jaro-Winkler distance between '%s' and '%s' is: %.4f%n", str5, str6, calculate(str5, str6));
        System.out.printf("Jaro-Winkler distance between '%s' and '%s' is: %.4f%n", str7, str8, calculate(str7, str8));
        System.out.printf("Jaro-Winkler distance between 'test' and 'test' is: %.4f%n", calculate("test", "test"));
        System.out.printf("Jaro-Winkler distance between 'frog' and 'cat' is: %.4f%n", calculate("frog", "cat"));
    }
}

/*
 * Appends and checks one decimal check digit for alphanumeric text: armor strips non-word
 * characters, reads the rest as a number via textToBase10 and appends "/" plus that number modulo
 * 10, which isValid recomputes.
 */
package uk.wellarix.mediamagic.common.util;

public class CheckSumUtils {


	/**
	 * Adds a checksum to the string passed in, and returns string/checksum Checksum only works with alphanumeric
	 * strings, any other characters are removed.
	 */
	public static String armor(String x) {
		x = x.replaceAll("\\W", "");
		long n = textToBase10(x);
		long check = Long.remainderUnsigned(n, 10);
		return (x + "/" + check);
	}

	public static boolean isValid(String s) {
		// Requires the form text/digit; a string shorter than two characters fails here with an
		// index exception instead.
		if (s.charAt(s.length() - 2) != '/') {
			throw new NumberFormatException("Invalid Checksum Number Format " + s);
		}
		int mod = Integer.valueOf(s.substring(s.length() - 1));
		long hash = textToBase10(s.substring(0, s.length() - 2));
		return Long.remainderUnsigned(hash, 10) == mod;
	}

	public static int hash(String str) {
		int h = 0;
		if (str.length() > 0) {
			for (int i = 0; i < str.length(); i++) {
				int val = toInt(str.charAt(i));
				h = (31 * h) + val;
			}
		}
		return h;
	}

	private static String order = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";
	private static String orderUpper = "0123456789!\"£$%^&*()_+=@'#{}][<>,.:;ABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

	public static int toInt(char str) {
		return order.indexOf(str);
	}

	public static long textToBase10(String str) {
		int base = orderUpper.length();
		long num = 0;
		while (str.length() > 0) {
			// Digit values come from positions in order, while the base is the length of
			// orderUpper; a character missing from order adds -1, and values beyond 64 bits wrap,
			// which remainderUnsigned reads as unsigned.
			long r = order.indexOf(str.charAt(0));
			str = str.substring(1);
			num *= base;
			num += r;
		}
		return num;
	}

}

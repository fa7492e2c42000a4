/*
 * Parses weight text into a whole number of grams and formats such numbers back through
 * Format.weightToString. A trailing unit picks the scale, and a plain number is taken as grams.
 */
package uk.wellarix.mediamagic.fx.converters;

import uk.wellarix.mediamagic.core.utils.Format;

public class WeightConverter extends NumberConverter<Integer>{
	@Override
	public Integer fromString(final String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		
		String str1 = str.trim();
		Number n;
		
		// Suffixes match regardless of case, and "kg" must be tested before "g" because it also
		// ends in g. For example "2.5kg" gives 2500, and "1lbs" gives round(453.59237) = 454.
		if (str1.toLowerCase().endsWith("kg")) {
			String newStr = str1.substring(0, str1.length()-2);
			if (newStr.length() > 0) {
				n = toNumber(newStr, 4);
				return n == null ? null : (int) Math.round(n.doubleValue() * 1000);
			}
		}
		else if (str1.toLowerCase().endsWith("t")) {
	    	String newStr = str1.substring(0, str1.length()-1);
	    	if (newStr.length() > 0) {
				n = toNumber(newStr, 4);
				return n == null ? null : (int) Math.round(n.doubleValue() * 1000000);
			}
		}
		else if (str1.toLowerCase().endsWith("g")) {
			String newStr = str1.substring(0, str1.length()-1);
			if (newStr.length() > 0) {
				n = toNumber(newStr, 0);
				return n == null ? null : n.intValue();
			}
		}
		else if (str1.toLowerCase().endsWith("lbs")) {
	    	String newStr = str1.substring(0, str1.length()-3);
	    	if (newStr.length() > 0) {
				n = toNumber(newStr, 4);
				return n == null ? null : (int) Math.round(n.doubleValue() * 453.59237);
			}
		}
		else {
			// With no unit the number is truncated by intValue rather than rounded, so a parsed
			// 12.9 gives 12.
			n = toNumber(str1, 2);
			
			if (n != null) {
				return n.intValue();
			}
		}
		
		// Reached when a unit has nothing before it, such as "kg", or when a value with no unit
		// gives no number; a value with a unit that gives no number returns null instead.
		throw new NumberFormatException(str1);
	}

	public static String numberToString(Number n) {
    	return Format.weightToString(n);
    }
        
    public static String numberToString(Number n, int dp) {
    	return Format.weightToString(n, dp);
    }

	@Override
	public String toString(Integer n) {
		return numberToString(n);
	}
}

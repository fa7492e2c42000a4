/*
 * Parses lengths written with mm, cm or m suffixes into whole millimetres and formats millimetres
 * back with a unit chosen by size.
 */
package uk.wellarix.mediamagic.fx.converters;

/**
 * This is used to format a length/dimension. 
 * The number is expressed in millimetres, so 1.5cm is returned as 15
 */
public class LengthConverter extends NumberConverter<Integer> {
	enum Units {
		cm,mm, m
	}

	@Override public Integer fromString(String string) {
		//" x cm" or x mm
		Integer result = null;
		if (string == null || string.length() == 0) {
			return null;
		}

		string = string.trim();
		
		// Suffixes are tested mm and cm before m, since "5mm" and "5cm" also end in "m" and would
		// otherwise be read as metres.
		if (string.toLowerCase().endsWith("mm") ) {
			String newStr = string.substring(0,string.length() - 2);
			if (newStr.length() > 0) {
				Number n = toNumber(newStr, 0);
				result = n == null ? null : n.intValue();
			}
		}
		else
		if (string.toLowerCase().endsWith("cm") ) {
			String newStr = string.substring(0,string.length() - 2);
			if (newStr.length() > 0) {
				Number n = toNumber(newStr, 2);
				// Centimetres are scaled by 10 and rounded: "1.5cm" gives 15.
				result = n == null ? null : (int)Math.round(n.doubleValue() * 10);
			}
		}
		else
		if (string.toLowerCase().endsWith("m") ) {
			String newStr = string.substring(0,string.length() - 1);
			if (newStr.length() > 0) {
				Number n = toNumber(newStr, 4);
				// Metres are scaled by 1000 and rounded: "1.2m" gives 1200.
				result = n == null ? null : (int)Math.round(n.doubleValue() * 1000);
			}
		}
		else {
			// Text without a unit is taken as millimetres, truncated by intValue.
			Number n = toNumber(string, 2);
			if (n != null) {
				result = n.intValue();
			}
		}
		
		if (result == null) {
			return null;
		}
		
		// Negative results are clamped to 0.
		if (result < 0) {
			return 0;
		}
		
		return result;
	}
	
	@Override public String toString(Integer obj) {
		return lengthToString(obj);
	}
	
	public static String lengthToString(Number obj) {
		if (obj == null) {
			return "";
		}
		long n = obj.longValue();
		
		if (n < 0) {
			return "0mm";
		}
		
		
		// 1500 formats as "1.5m", 150 as "15.0cm" and 15 as "15mm"; values from 20 up to 1199 use
		// centimetres.
		if (n >= 1200) {
			return n / 1000d  + "m";
		}
		
		if (n >= 20) {
			return n / 10d + "cm";
		}
		
		return n + "mm";
	}
}

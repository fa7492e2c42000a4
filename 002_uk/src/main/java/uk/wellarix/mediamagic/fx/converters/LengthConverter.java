package uk.wellarix.mediamagic.fx.converters;

/**
 * Reads and writes lengths stored as whole millimetres, accepting an optional mm, cm or m suffix
 * in either case.
 */
public class LengthConverter extends NumberConverter<Integer> {
	
	enum Units {cm, mm, m};	
	
	@Override
	public Integer fromString(String str) {
		Integer result = null;
		if (str != null && str.length() != 0) {
			str = str.trim();
			// The "mm" and "cm" checks must come before "m", since both of those also end in "m".
			if (str.toLowerCase().endsWith("mm")) {
				String newStr = str.substring(0, str.length()-2);
				if (newStr.length() > 0) {
					Number n = toNumber(newStr,0);
					result = n == null? null:n.intValue();
				}
					
			} else  if (str.toLowerCase().endsWith("cm")) {
				String newStr = str.substring(0, str.length()-2);
				if (newStr.length() > 0) {
					Number n = toNumber(newStr,2);
					// Centimetres are scaled and rounded, so "2.5cm" gives 25 and "1.24cm" gives
					// 12.
					result = n == null? null: (int)Math.round(n.doubleValue() * 10);
				}
			} else  if (str.toLowerCase().endsWith("m")) {
				String newStr = str.substring(0, str.length()-1);
				if (newStr.length() > 0) {
					Number n = toNumber(newStr,4);
					result = n == null? null: (int)Math.round(n.doubleValue() * 1000);
				}
			} else {
				// Text without a unit is taken as millimetres and truncated by intValue, so "7.9"
				// gives 7.
				Number n = toNumber(str,2);
				if (n != null) result = n.intValue();
			}
				
			if (result == null) return null;
			// Negative lengths are clamped to 0.
			if (result < 0) return 0;
		}
		return result;
	}

	@Override
	public String toString(Integer obj) {
		return numberToString(obj);
	}

	
	/**
	 * Picks the unit by size: 1500 gives "1.5m", 25 gives "2.5cm" and 19 gives "19mm". Values from
	 * 20 to 1199 stay in centimetres, so 1000 shows as "100.0cm".
	 */
	public static String numberToString(Number obj) {
		if (obj == null) return "";
		long n = obj.longValue();
		if (n < 0) return "0mm";
		if (n >= 1200) {
			return n/1000D + "m";
		}
		if (n >= 20) {
			return n/10D + "cm";
		}
		return n + "mm";
	}
}

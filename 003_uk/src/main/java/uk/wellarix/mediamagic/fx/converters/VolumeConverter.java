/*
 * Converts cubic-centimetre Integer values to text and back, accepting a case-insensitive "cm" or
 * "m" suffix or a bare number, and clamping negative results to 0.
 */
package uk.wellarix.mediamagic.fx.converters;

import uk.wellarix.mediamagic.core.utils.Format;

public class VolumeConverter extends NumberConverter<Integer>
{
	enum Units
	{
		cm, m
	}

	/**
	 * Takes a string and converts it to a value in cubic centimeters
	 */
	public Integer fromString(String str)
	{
		if (str == null || str.length() == 0)
			return null;
		str = str.trim();
		Integer result = null;
		// "cm" is tested before "m" because it also ends in m; "50cm" gives 50, while "cm" alone
		// gives null.
		if (str.toLowerCase().endsWith("cm"))
		{
			String newStr = str.substring(0, str.length() - 2);
			if (newStr.length() > 0)
			{
				Number n = toNumber(newStr, 0);
				result = n == null ? null : n.intValue();
			}
		} else if (str.toLowerCase().endsWith("m"))
		{
			String newStr = str.substring(0, str.length() - 1);
			if (newStr.length() > 0)
			{
				Number n = toNumber(newStr, 4);
				// Metres scale by 10^6 and round, so "2.5m" gives 2500000.
				result = n == null ? null : (int) Math.round((n.doubleValue() * 1E6));
			}
		} else
		{
			Number n = toNumber(str, 2);
			if (n != null)
				result = n.intValue();
		}
		if (result == null)
			return null;
		else if (result.intValue() < 0)
			return 0;
		else
			return result;
	}

	public String toString(Integer obj)
	{
		return numberToString(obj);
	}

	public static String numberToString(Number obj)
	{
		if (obj == null)
			return "";
		long n = obj.longValue();
		// From 10000 up the value is shown in metres as a double: 2500000 shows as "2.5m" and
		// 10000 as "0.01m"; smaller values keep "cm", and negatives show "0cm".
		if (n < 0)
			return "0cm";
		else if (n >= 10000)
		{
			return (((double) n / 1E6)) + "m";
		} else
			return n + "cm";
	}

	public static String numberToString(Number obj, int dp)
	{
		if (obj == null)
			return "";
		long n = obj.longValue();
		if (n < 0)
			return "0cm";
		else if (n >= 10000)
		{
			// Same split, with the metre value passed with dp to Format.double2String.
			return Format.double2String((double) n / 1E6, dp) + "m";
		} else
			return n + "cm";
	}
}

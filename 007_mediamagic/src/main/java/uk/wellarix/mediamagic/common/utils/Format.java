/*
 * Formats dates, times, weights and numbers as display text. Null input always gives an empty
 * string. Numbers use the default locale's NumberFormat.
 */
package uk.wellarix.mediamagic.common.utils;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.time.LocalDate;

public class Format {

	public static String time(Timestamp date) {
		if (date == null) {
			return "";
		}
		// Two-digit day, short month name and two-digit year, then 24-hour time.
		return String.format("%1$td-%1$tb-%1$ty %1$tH:%1$tM:%1$tS", date);
	}

	public static String localDate(Date date) {
		if (date == null) {
			return "";
		}
		return String.format("%1$td-%1$tb-%1$ty", date);
	}

	public static String localDate(LocalDate date) {
		if (date == null) {
			return "";
		}
		return String.format("%1$td-%1$tb-%1$ty", date);
	}

	/**
	 * Input is in grams. Values from 5,000,000 up are shown in tonnes and values from 1000 up in
	 * kilograms, so 2500 gives 2.5kg and 3000000 gives 3,000kg in an English locale. longValue
	 * decides the unit, and it drops any fraction in the gram case.
	 */
	public static String weightToString(Number n) {
		if (n == null) {
			return "";
		} else if (n.longValue() >= 5000000) {
			return Format.double2String(n.doubleValue() / 1000000) + "t";
		} else if (n.longValue() >= 1000) {
			return Format.double2String(n.doubleValue() / 1000) + "kg";
		} else {
			return Format.double2String(n.longValue()) + "g";
		}
	}

	public static String weightToString(Number n, int dp) {
		if (n == null) {
			return "";
		} else if (n.longValue() >= 5000000) {
			return Format.double2String(n.doubleValue() / 1000000, dp) + "t";
		} else if (n.longValue() >= 1000) {
			return Format.double2String(n.doubleValue() / 1000, dp) + "kg";
		} else {
			return Format.double2String(n.longValue(), dp) + "g";
		}
	}

	/**
	 * NumberFormat's default shows at most three fraction digits and adds grouping separators.
	 */
	public static String double2String(double d) {
		NumberFormat f = NumberFormat.getInstance();
		return f.format(d);
	}

	public static String double2String(double d, int dp) {
		NumberFormat f = NumberFormat.getInstance();
		// This only caps the number of fraction digits; extra digits are rounded HALF_EVEN, which
		// is NumberFormat's default.
		f.setMaximumFractionDigits(dp);
		return f.format(d);
	}

	public static String long2String(long n) {
		NumberFormat f = NumberFormat.getInstance();
		return f.format(n);
	}

	public static String number2String(Number n) {
		NumberFormat f = NumberFormat.getInstance();
		return f.format(n);
	}
}

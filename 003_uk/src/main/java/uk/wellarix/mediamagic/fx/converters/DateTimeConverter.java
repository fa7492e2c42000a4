/*
 * Converts java.util.Date values with a time of day to text using SimpleDateFormat. One configured
 * pattern is used for output, and a fallback list is also tried for input.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.util.StringConverter;

@Deprecated
public class DateTimeConverter extends StringConverter<Date> {

	private final static String[]	dateFormats	= { "dd-MMM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd/MM/yy HH:mm:ss", "dd/MM/yyyy HH:mm:ss",
			"MMM dd, yyyy HH:mm:ss" };
	final String										dateFormat;

	public DateTimeConverter(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public DateTimeConverter() {
		this(dateFormats[0]);
	}

	@Override
	public Date fromString(String str) {
		if (str == null || str.length() <= 0) {
			throw new RuntimeException(new ParseException(str, 0));
		}

		// Try all formats
		try {
			// A new SimpleDateFormat is built for each parse and format, so no formatter state is
			// kept between calls. The configured pattern is tried first, then all five fixed
			// patterns in order. The first parse that succeeds wins; if none does, a
			// RuntimeException wrapping a ParseException is thrown.
			return new SimpleDateFormat(dateFormat).parse(str);
		} catch (final ParseException e) {
			// do nothing
		}
		for (int j = 0; j < dateFormats.length; j++) {
			try {
				SimpleDateFormat df = new SimpleDateFormat(dateFormats[j]);
				return df.parse(str);
			} catch (final ParseException e) {
				// do nothing
			}
		}

		throw new RuntimeException(new ParseException(str, 0));
	}

	@Override
	public String toString(Date obj) {

		if (obj == null) {
			return "";
		}

		DateFormat df = new SimpleDateFormat(dateFormat);
		return df.format(obj);
	}

	/**
	 * Uses a date-only pattern, so formatting drops the time of day.
	 */
	public static DateTimeConverter forDate() {
		return new DateTimeConverter("dd-MMM-yyyy");
	}

	/**
	 * Passes the same date-only pattern to TimestampConverter.
	 */
	public static class AsDate extends TimestampConverter {

		public AsDate() {
			super("dd-MMM-yyyy");
		}
	}

}

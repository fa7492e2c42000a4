/*
 * Converts java.sql.Date to text in one configured pattern, and parses text in that pattern or any
 * of five fixed ones.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.sql.Date;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.util.StringConverter;

public class DateConverter extends StringConverter<Date> {

	DateTimeFormatter				dateFormat;
	/**
	 * The first entry is the default pattern. Order matters because parsing takes the first
	 * pattern that succeeds.
	 */
	final static String[]	dateFormats	= { "dd-MMM-yyyy", "yyyy-MM-dd", "dd/MM/yy", "dd/MM/yyyy", "MMM dd, yyyy" };

	public DateConverter(String dateFormat) {
		this.dateFormat = DateTimeFormatter.ofPattern(dateFormat);
	}

	public DateConverter() {
		this(dateFormats[0]);
	}

	@Override
	public Date fromString(String str) {
		if (str == null || str.length() <= 0) {
			// Null or empty text is an error, not a null date.
			throw new RuntimeException(new ParseException(str, 0));
		}

		// Try the configured format first, then all known formats
		for (int j = -1; j < dateFormats.length; j++) {
			try {
				// Index -1 stands for the configured formatter, so it is tried before the fixed
				// list. Each failure is ignored and the next pattern is tried.
				DateTimeFormatter df = j < 0 ? dateFormat : DateTimeFormatter.ofPattern(dateFormats[j]);
				LocalDate d = df.parse(str, LocalDate::from);
				return Date.valueOf(d);
			} catch (DateTimeParseException e) {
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

		// Formatting always uses the configured pattern, whichever pattern parsed the text.
		return dateFormat.format(obj.toLocalDate());
	}
}

/*
 * Converts LocalTime to and from text with a given DateTimeFormatter, ISO local time by default,
 * mapping empty text and null to each other.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.util.StringConverter;

public class LocalTimeConverter extends StringConverter<LocalTime> {

	private final DateTimeFormatter formatter;
	
	public LocalTimeConverter(DateTimeFormatter dateFormat) {
		formatter = dateFormat;
	}

	public LocalTimeConverter() {
		this(DateTimeFormatter.ISO_LOCAL_TIME);
	}


	@Override public LocalTime fromString(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		
		// Text that does not match the formatter makes parse throw DateTimeParseException.
		return formatter.parse(string, LocalTime::from);
	}
	
	@Override public String toString(LocalTime obj) {
		if (obj == null) {
			return "";
		}
		return formatter.format(obj);
	}
}

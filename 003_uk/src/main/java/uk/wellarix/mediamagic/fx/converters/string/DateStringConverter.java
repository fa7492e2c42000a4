/*
 * Shows a stored date-time string in the local time zone. fromString returns the text unchanged,
 * so edits are not converted back.
 */
package uk.wellarix.mediamagic.fx.converters.string;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.fx.converters.Formats;

public class DateStringConverter extends StringConverter<String> {
	
	DateTimeFormatter parser = Formats.MAGENTO_DATE_TIME;
	DateTimeFormatter formatter = Formats.MEDIUM_DATE_TIME;

	public DateStringConverter() {
	}

	@Override
	public String fromString(String string) {
		return string;
	}

	@Override
	public String toString(String object) {
		if (object == null) {
			return "";
		}
		// The text is read with no zone, taken as UTC, then printed in the system default zone.
		return LocalDateTime
			.parse(object, parser)
			.atZone(ZoneId.of("Z"))
			.format(formatter.withZone(ZoneId.systemDefault()));
	}


}

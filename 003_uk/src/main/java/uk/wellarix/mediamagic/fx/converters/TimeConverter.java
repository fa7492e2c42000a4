/*
 * Converts java.sql.Time to text and back through a DateTimeFormatter, ISO local time unless
 * another is given.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.sql.Time;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.util.StringConverter;

public class TimeConverter extends StringConverter<Time>
{

	private final DateTimeFormatter formatter;

	public TimeConverter(DateTimeFormatter dateFormat)
	{
		formatter = dateFormat;
	}

	public TimeConverter()
	{
		this(DateTimeFormatter.ISO_LOCAL_TIME);
	}

	@Override
	public Time fromString(String str)
	{
		if (str == null || str.length() == 0)
			return null;
		// Empty text gives null; unparseable text throws DateTimeParseException, and Time.valueOf
		// drops fractional seconds.
		return Time.valueOf(formatter.parse(str, LocalTime::from));
	}

	@Override
	public String toString(Time obj)
	{
		if (obj == null)
			return "";
		return formatter.format(obj.toLocalTime());
	}

}

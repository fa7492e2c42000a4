/*
 * Converts java.sql.Timestamp to text with one configured pattern, and parses text against that
 * pattern first, then each pattern in dateFormats. A date-only string becomes midnight of that
 * day, which is how the date-only subclass accepts and yields timestamps without a time part.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

import javafx.util.StringConverter;

public class TimestampConverter extends StringConverter<Timestamp>
{
	private static final String[] dateFormats =
	{ "dd-MMM-yyyy HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"dd/MM/yy HH:mm:ss",
			"dd/MM/yyyy HH:mm:ss",
			"MMM dd, yyyy HH:mm:ss"
			};

	final DateTimeFormatter dateFormat;

	public TimestampConverter(String dateFormat)
	{
		this.dateFormat = DateTimeFormatter.ofPattern(dateFormat);
	}

	public TimestampConverter()
	{
		this(dateFormats[0]);
	}

	@Override
	public Timestamp fromString(String str)
	{
		if (str != null && str.length() > 0)
		{
			DateTimeFormatter df;
			// try the configured format first, then each fallback format
			for (int j = -1; j < dateFormats.length; j++)
			{
				try
				{
					df = j < 0 ? dateFormat : DateTimeFormatter.ofPattern(dateFormats[j]);
					// parseBest tries LocalDateTime, then LocalDate; MMM month names follow the
					// default locale because ofPattern is given none.
					TemporalAccessor t = df.parseBest(str, LocalDateTime::from, LocalDate::from);
					LocalDateTime d = t instanceof LocalDateTime ? (LocalDateTime) t : ((LocalDate) t).atStartOfDay();
					return Timestamp.valueOf(d);
				} catch (DateTimeParseException e)
				{
					// try the next format
				}
			}
		}
		// Reached when every pattern fails or the text is empty; a failure is thrown as a
		// RuntimeException wrapping a ParseException at offset 0.
		if (str == null || str.length() == 0)
			return null;
		throw new RuntimeException(new ParseException(str, 0));
	}

	@Override
	public String toString(Timestamp obj)
	{
		if (obj == null)
			return "";
		// Output always uses the configured pattern, so text read by a fallback pattern comes back
		// reformatted.
		return dateFormat.format(obj.toLocalDateTime());
	}

	public static TimestampConverter forDate()
	{
		return new TimestampAsDateConverter();
	}

	/**
	 * Formats with dd-MMM-yyyy, dropping the time.
	 */
	public static class TimestampAsDateConverter extends TimestampConverter
	{
		public TimestampAsDateConverter()
		{
			super("dd-MMM-yyyy");
		}
	}

}

package uk.wellarix.mediamagic.fx.converters;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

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
					LocalDateTime d = df.parse(str, LocalDateTime::from);
					return Timestamp.valueOf(d);
				} catch (DateTimeParseException e)
				{
					// try the next format
				}
			}
		}
		throw new RuntimeException(new ParseException(str, 0));
	}

	@Override
	public String toString(Timestamp obj)
	{
		if (obj == null)
			return "";
		return dateFormat.format(obj.toLocalDateTime());
	}

	public static TimestampConverter forDate()
	{
		return new TimestampAsDateConverter();
	}

	public static class TimestampAsDateConverter extends TimestampConverter
	{
		public TimestampAsDateConverter()
		{
			super("dd-MMM-yyyy");
		}
	}

}

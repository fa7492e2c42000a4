package uk.wellarix.mediamagic.fx.converters;

public class StringUpperConverter extends StringLenConverter
{

	public StringUpperConverter()
	{

	}

	public StringUpperConverter(int width)
	{
		super(width);
	}

	/** Truncates string at width and converts it to upper case
	 *
	 */
	public String fromString(String string)
	{
		// Truncates first, then upper-cases using the default locale.
		String s = super.fromString(string);
		return s == null ? null : s.toUpperCase();
	}

	/**
	 * Display leaves stored values exactly as they are.
	 */
	public String toString(String object)
	{
		return object == null ? "" : object;
	}
}

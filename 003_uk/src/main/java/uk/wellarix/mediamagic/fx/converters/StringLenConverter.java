/*
 * Passes strings through, turning empty input into null and cutting text to the size set by
 * setSize.
 */
package uk.wellarix.mediamagic.fx.converters;

public class StringLenConverter extends MStringConverter<String>
{

	public StringLenConverter()
	{

	}

	public StringLenConverter(int width)
	{
		setSize(width, 0);
	}

	/** Truncates string at width
	 *
	 */
	public String fromString(String string)
	{
		if (string == null)
			return null;
		if (string.length() == 0)
			return null;
		// With width 3, "abcdef" becomes "abc".
		if (string.length() > getSize())
			return string.substring(0, getSize());
		return string;
	}

	public String toString(String object)
	{
		return object == null ? "" : object;
	}
}

package uk.wellarix.mediamagic.fx.converters;

/**
 * Holds fractions as doubles and shows them as percentages.
 */
public class PercentDoubleConverter extends NumberConverter<Double>
{

	Double defaultValue = null;

	public PercentDoubleConverter()
	{
		// Five digits with two after the point, so at most 999.99%.
		this.setSize(5, 2);
	}

	public PercentDoubleConverter(double defaultValue)
	{
		this();
		this.defaultValue = defaultValue;
	}

	/**
	 * Parse a percentage string such as "22.55%" into a fraction; empty input gives the default value.
	 */
	@Override
	public Double fromString(String string)
	{
		try
		{
			// Empty input gives defaultValue, which stays null unless the second constructor set
			// it.
			if (string == null || string.length() == 0)
				return defaultValue;
			if (string.endsWith("%"))
				string = string.substring(0, string.length() - 1);
			return Double.parseDouble(string) / 100.;
		} catch (NumberFormatException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Convert a fraction to a string using percentage formatting e.g. "22.55%"
	 */
	@Override
	public String toString(Double object)
	{
		// A null value gives null here, not the empty string the base class returns.
		if (object == null)
			return null;
		return super.toString(object * 100) + "%";
	}
}

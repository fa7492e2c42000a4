/*
 * Converts BigDecimal fractions to percent text and back, so 0.2255 shows as "22.55%" and "22.55%"
 * parses to 0.2255. Parsing strips one trailing % and calls the BigDecimal constructor directly,
 * so grouping separators and MathEval arithmetic are not accepted here.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.BigDecimal;

import javafx.util.StringConverter;

public class PercentConverter extends NumberConverter<BigDecimal>
{

	public PercentConverter()
	{

	}

	public PercentConverter(int size, int scale)
	{
		setSize(size, scale);
	}

	/**
	 * Parse a percentage string such as "22.55%" into a fraction.
	 */
	@Override
	public BigDecimal fromString(String string)
	{
		try
		{
			if (string == null || string.length() == 0)
				return null;
			if (string.endsWith("%"))
				string = string.substring(0, string.length() - 1);
			return new BigDecimal(string).movePointLeft(2);
		} catch (NumberFormatException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Convert a fraction to a string using percentage formatting e.g. "22.55%"
	 */
	@Override
	public String toString(BigDecimal object)
	{
		if (object == null)
			return "";
		// Every call resets the size to the scale plus 3, leaving room for three integer digits
		// such as 100, and changes this converter's stored size.
		setSize(getScale() + 3, getScale());
		return super.toString(object.movePointRight(2)) + "%";
	}

	public static StringConverter<BigDecimal> forScaledPercent()
	{
		return forScaledPercent(6, 3);
	}

	/**
	 * For values already in percent units: 22.5 shows as "22.5%" and "22.5%" parses back to 22.5,
	 * by shifting the point opposite to the base class.
	 */
	public static StringConverter<BigDecimal> forScaledPercent(final int width, final int scale)
	{
		return new PercentConverter(width, scale)
		{
			public BigDecimal fromString(String string)
			{
				BigDecimal b = super.fromString(string);
				return b == null ? null : b.movePointRight(2);
			}

			public String toString(BigDecimal object)
			{
				if (object != null)
					object = object.movePointLeft(2);
				return super.toString(object);
			}
		};
	}

	public static StringConverter<Number> forPercent()
	{
		return forPercent(6, 3);
	}

	/**
	 * Display-only: a Number is scaled by 100 as a double and formatted by
	 * NumberConverter.toString with the given width and scale, not by PercentConverter's toString.
	 */
	public static StringConverter<Number> forPercent(final int width, final int scale)
	{
		return new NumberConverter<Number>()
		{
			{
				setSize(width, scale);
			}

			public String toString(Number n)
			{
				if (n == null)
					return "";
				return super.toString(n.doubleValue() * 100) + "%";
			}

			public Number fromString(String string)
			{
				throw new UnsupportedOperationException();
			}
		};
	}

}

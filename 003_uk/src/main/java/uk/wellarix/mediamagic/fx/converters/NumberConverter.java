/*
 * Base for converters that turn typed numbers into text and back for JavaFX controls. Incoming
 * text goes through toNumber or toBigDecimal: text with an operator after its first character goes
 * to MathEval when its syntax checks, and anything else is parsed with the default-locale
 * NumberFormat or BigDecimal. Outgoing text uses the size and scale given to setSize, so the
 * factories call setSize before the converter is handed out. Most static factories build anonymous
 * subclasses that supply only fromString and narrow the parsed Number to one boxed type.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.function.UnaryOperator;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.MathEval;

public abstract class NumberConverter<T extends Number> extends MStringConverter<T>
{


	/**
	 * Parse a string into a number. If the string contains arithmetic it will be evaluated using MathEval.
	 */
	public static Number toNumber(String s)
	{
		try
		{
			if (s == null)
				return null;
			if (s.length() == 0)
				return null;
			// An operator at index 0 is read as a sign, so "-5" is parsed directly while "10-2" or
			// "3*4" goes to MathEval; if checkSyntax rejects the text, it falls through to the
			// plain parse.
			if ((s.indexOf("-", 1) >= 0) ||
					(s.indexOf("+", 1) >= 0) ||
					(s.indexOf("*", 1) >= 0) ||
					(s.indexOf("/", 1) >= 0))
			{
				//- ignore leading sign character + -
				if (MathEval.checkSyntax(s))
					return MathEval.evaluateDouble(s);
			}
			NumberFormat f = NumberFormat.getInstance();
			// NumberFormat.parse reads a numeric prefix in the default locale, typically giving a
			// Long for whole values and a Double otherwise, and throws ParseException, rethrown
			// unchecked, when the text does not start with a number.
			return f.parse(s);
		} catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parse a string into a number. If the string contains arithmetic it will be evaluated using MathEval.
	 */
	public static Number toNumber(String s, int frac)
	{
		try
		{
			if (s == null)
				return null;
			if (s.length() == 0)
				return null;
			if ((s.indexOf("-", 1) >= 0) ||
					(s.indexOf("+", 1) >= 0) ||
					(s.indexOf("*", 1) >= 0) ||
					(s.indexOf("/", 1) >= 0))
			{
				//- ignore leading sign character + -
				if (MathEval.checkSyntax(s))
					return MathEval.evaluateDouble(s);
			}
			NumberFormat f = NumberFormat.getInstance();
			// This call is the only difference from the one-argument overload.
			f.setMaximumFractionDigits(frac);
			return f.parse(s);
		} catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString(T n)
	{
		if (n == null)
			return "";
		NumberFormat nf = NumberFormat.getNumberInstance();
		// Fraction digits are capped at the scale and integer digits at size minus scale; with
		// size 6 and scale 3 in an English locale, 12.34567 formats as "12.346" and 5 as "5",
		// since no trailing zeros are forced.
		nf.setMinimumFractionDigits(0);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumFractionDigits(getScale());
		nf.setMaximumIntegerDigits(getSize() - getScale());
		return nf.format(n);
	}

	/**
	 * Same formatting as the instance toString, but width and frac are passed in rather than read
	 * from a converter.
	 */
	public static String toString(Number n, int width, int frac)
	{
		if (n == null)
			return "";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMinimumIntegerDigits(1);
		nf.setMaximumFractionDigits(frac);
		nf.setMaximumIntegerDigits(width - frac);
		return nf.format(n);
	}

	/**
	 * Builds a display-only converter whose fromString always throws
	 * UnsupportedOperationException.
	 */
	public static NumberConverter<Number> forNumber(final int width, final int scale)
	{
		return new NumberConverter<Number>()
		{
			{
				setSize(width, scale);
			}

			public Number fromString(String string)
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Null or empty text gives null; arithmetic such as "10/3" is evaluated through MathEval and
	 * rounded half-up to the scale, so at scale 2 an evaluated 3.333… becomes 3.33.
	 */
	protected BigDecimal toBigDecimal(String source)
	{
		if (source == null)
			return null;
		if (source.length() == 0)
			return null;
		BigDecimal r;
		if ((source.indexOf("-", 1) >= 0) ||
				(source.indexOf("+", 1) >= 0) ||
				(source.indexOf("*", 1) >= 0) ||
				(source.indexOf("/", 1) >= 0))
		{
			//- ignore leading sign character + -
			if (MathEval.checkSyntax(source))
			{
				BigDecimal answer = new BigDecimal(MathEval.evaluateDouble(source));
				answer = answer.setScale(getScale(), BigDecimal.ROUND_HALF_UP);
				return answer;
			}
		}
		// Other text loses every default-locale grouping separator, so "1,234.5" becomes 1234.50
		// at scale 2; setScale has no rounding mode here, so more fraction digits than the scale
		// make it throw ArithmeticException, while malformed text is rethrown unchecked.
		try
		{
			// toString groups the digits, so drop the grouping separators before parsing
			r = new BigDecimal(source.replace(String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator()), "")).setScale(getScale());
		} catch (NumberFormatException e)
		{
			throw new RuntimeException(e);
		}
		return r;
	}

	public static NumberConverter<Float> forFloat(final int width, final int scale)
	{
		final NumberConverter<Float> c = new NumberConverter<Float>()
		{
			{
				setSize(width, scale);
			}

			public Float fromString(String string)
			{
				Number n = toNumber(string);
				return n == null ? null : n.floatValue();
			}
		};
		c.setSize(width, scale);
		return c;
	}

	public static NumberConverter<Double> forDouble(final int width, final int scale)
	{
		final NumberConverter<Double> c = new NumberConverter<Double>()
		{
			{
				setSize(width, scale);
			}

			public Double fromString(String string)
			{
				Number n = toNumber(string);
				return n == null ? null : n.doubleValue();
			}
		};
		c.setSize(width, scale);
		return c;
	}

	public static NumberConverter<Integer> forInteger(final int width)
	{
		final NumberConverter<Integer> c = new NumberConverter<Integer>()
		{
			public Integer fromString(String string)
			{
				Number n = toNumber(string);
				return n == null ? null : n.intValue();
			}
		};
		c.setSize(width, 0);
		return c;
	}

	/**
	 * No setSize call is made, so toString uses the size and scale the base class starts with.
	 */
	public static NumberConverter<Integer> forInteger()
	{
		return new NumberConverter<Integer>()
		{
			public Integer fromString(String string)
			{
				Number n = toNumber(string);
				return n == null ? null : n.intValue();
			}
		};
	}
	
	/**
	 * Clamps parsed values into [min, max]: with min 1 and max 10, "15" gives 10 and "0" gives 1,
	 * while null passes through; toString is delegated unchanged.
	 */
	public static StringConverter<Integer> forIntegerRange(final StringConverter<Integer> c, final int min, final int max)
	{
		if (min >= max)
			throw new IllegalArgumentException("Min must be strictly smaller than max");
		return new StringConverter<Integer>()
		{

			@Override
			public Integer fromString(String string)
			{
				Integer i = c.fromString(string);
				if (i == null)
					return null;
				if (i > max)
					return max;
				if (i < min)
					return min;
				return i;
			}

			@Override
			public String toString(Integer value)
			{
				return c.toString(value);
			}
		};
	}

	public static NumberConverter<Long> forLong(final int width)
	{
		final NumberConverter<Long> c = new NumberConverter<Long>()
		{
			public Long fromString(String string)
			{
				Number n = toNumber(string);
				return n == null ? null : n.longValue();
			}
		};
		c.setSize(width, 0);
		return c;
	}

	public static NumberConverter<Short> forShort(final int width)
	{
		final NumberConverter<Short> c = new NumberConverter<Short>()
		{
			public Short fromString(String string)
			{
				Number n = toNumber(string);
				return n == null ? null : n.shortValue();
			}
		};
		c.setSize(width, 0);
		return c;
	}

	/**
	 * pre is applied only on the way out, to the value handed to the wrapped converter's toString;
	 * fromString returns the wrapped result with no inverse step, so a round trip need not give
	 * back the original.
	 */
	public static <T extends Number> NumberConverter<T> with(final NumberConverter<T> converter, final UnaryOperator<T> pre)
	{
		return new NumberConverter<T>()
		{
			public T fromString(String string)
			{
				return converter.fromString(string);
			}

			public String toString(T n)
			{
				if (n == null)
					return "";
				return converter.toString(pre.apply(n));
			}
		};
	}
}

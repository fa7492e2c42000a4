/*
 * Shows BigDecimal values strictly between 0 and 1 as fractions such as "1/4", and other values as
 * decimals through NumberConverter. Fractions that are only approximations carry a "~ " prefix;
 * fromString strips it and passes the rest to toBigDecimal, where the "/" sends a fraction through
 * MathEval arithmetic. The scale bounds both the decimal formatting and the digits the fraction
 * search may use.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.BigDecimal;

public class RationalConverter extends NumberConverter<BigDecimal>
{

	public RationalConverter()
	{

	}

	/**
	 * Returns null, not "", for null.
	 */
	@Override
	public String toString(BigDecimal object)
	{
		if (object == null)
			return null;
		if ((object.signum() > 0) && object.compareTo(BigDecimal.ONE) < 0)
			return toRational(object.doubleValue(), getScale());
		else
			return super.toString(object);
	}

	public BigDecimal fromString(String string)
	{
		if (string != null && string.startsWith("~ "))
			string = string.substring(2);
		return toBigDecimal(string);
	}

	/**
	 * Euclid's algorithm, returning num once denom reaches 0.
	 */
	private static long greatestCommonFactor(long num, long denom)
	{
		if (denom == 0)
			return num;
		return greatestCommonFactor(denom, num % denom);
	}

	/**
	 * Looks for powers 10^a > 10^b where number·10^a − number·10^b is within ERROR of a whole
	 * number, which over 10^a − 10^b is the fraction; for 0.25 the search stops at 1000 and 100
	 * with 225/900, reduced by the common factor 225 to "1/4".
	 */
	private static String toRational(double number, int largestRightOfDecimal)
	{
		long sign = 1;
		if (number < 0)
		{
			number = -number;
			sign = -1;
		}
		final long SECOND_MULTIPLIER_MAX = (long) Math.pow(10, largestRightOfDecimal - 2);
		final long FIRST_MULTIPLIER_MAX = SECOND_MULTIPLIER_MAX * 10;
		final double ERROR = Math.pow(10, -largestRightOfDecimal - 1); // set this to be slightly large so as to give some room for drift due to rounding error
		long firstMultiplier = 1;
		long secondMultiplier = 1;

		boolean notIntOrIrrational = false;

		long truncatedNumber = (long) number;
		// Fallback when no pair is found: the number scaled by FIRST_MULTIPLIER_MAX over that
		// multiplier, reduced, then marked "~ " unless it equals the input exactly.
		long numerator = (long) (sign * number * FIRST_MULTIPLIER_MAX);
		long denominator = FIRST_MULTIPLIER_MAX;

		double error = number - truncatedNumber;
		while (error >= ERROR && firstMultiplier <= FIRST_MULTIPLIER_MAX)
		{
			secondMultiplier = 1;
			firstMultiplier *= 10;
			while (secondMultiplier <= SECOND_MULTIPLIER_MAX && secondMultiplier < firstMultiplier)
			{
				double difference = number * firstMultiplier - number * secondMultiplier;
				truncatedNumber = (long) difference; // could be used for more speed later on
				error = difference - truncatedNumber;
				if (error < ERROR)
				{
					notIntOrIrrational = true;
					break;
				}
				secondMultiplier *= 10;
			}
		}

		if (notIntOrIrrational)
		{
			numerator = sign * truncatedNumber;
			denominator = firstMultiplier - secondMultiplier;
		}
		// The guard skips division when both values are 0.
		long common = greatestCommonFactor(numerator, denominator);
		if (common != 0)
		{
			numerator /= common;
			denominator /= common;
		}
		// This makes it very unlikely that if a integer is reduced to a fraction, it is reduced to the wrong fraction
		if (((double) numerator / denominator) == number)
			return "" + numerator + "/" + denominator;
		else
			return "~ " + numerator + "/" + denominator;
	}

	/**
	 * Prints sample conversions to standard output.
	 */
	public static void main(String[] args)
	{
		// some tests,
		System.out.println(toRational(1.0, 8));
		System.out.println(toRational(Math.PI, 8));
		System.out.println(toRational(0.33333333333333333333333, 2));
		System.out.println(toRational(0.33333333333333, 10));
		System.out.println(toRational(1, 8));
		System.out.println(toRational(0.1, 8));
		System.out.println(toRational(0.025, 8));
		System.out.println(toRational(0.0125, 8));
		System.out.println(toRational(0.04, 8));
	}

}

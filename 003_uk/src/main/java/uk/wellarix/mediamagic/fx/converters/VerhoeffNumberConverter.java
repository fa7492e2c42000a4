package uk.wellarix.mediamagic.fx.converters;

import uk.wellarix.mediamagic.core.utils.Verhoeff;

/** Check and strip off a Verhoeff checksum code on a number returned as a String value.
 *
 */
public class VerhoeffNumberConverter extends NumberConverter<Number>
{
	//- Check a Verhoeff coded number and return number
	public Number fromString(String str)
	{
		if (str == null || str.length() == 0)
			return null;
		// Input without a check character is refused with null, unlike VerhoeffConverter.
		if (str.length() >= 2 && str.charAt(str.length() - 2) == '/')
		{
			//- check Verhoeff code
			if (Verhoeff.isValid(str))
			{
				// Drops the '/' and the check character, then parses the rest.
				return toNumber(str.substring(0, str.length() - 2));
			} else
				return null;
		} else
		{
			// no verhoeff checksum
			return null;
		}
	}

	public String toString(Number n)
	{
		if (n == null)
			return "";

		// longValue drops any fraction before the code is added.
		return Verhoeff.armor(n.longValue());
	}

}

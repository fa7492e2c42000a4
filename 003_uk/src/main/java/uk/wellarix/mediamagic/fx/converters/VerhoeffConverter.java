package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.Verhoeff;

/** Generate and validate a Verhoeff checksum code on a number returned as a String value.
 *
 */
public class VerhoeffConverter extends StringConverter<String>
{
	/** Validate an already Verhoeff coded number, or add the code to a plain number
	 *
	 */
	public String fromString(String str)
	{
		if (str == null || str.length() == 0)
			return null;
		// A '/' second from the end marks text that already carries its check character. An
		// invalid code gives null rather than an error.
		if (str.length() >= 2 && str.charAt(str.length() - 2) == '/')
		{
			//- check Verhoeff code
			if (Verhoeff.isValid(str))
				return str;
			else
				return null;
		} else
		{
			//- generate Verhoeff code
			try
			{
				// Only text Long.parseLong accepts gets a code added; anything else gives null.
				return Verhoeff.armor(Long.parseLong(str));
			} catch (NumberFormatException e)
			{
				return null;
			}
		}
	}

	public String toString(String obj)
	{
		if (obj == null)
			return "";
		return obj;
	}
}

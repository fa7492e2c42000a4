/*
 * Adapts a pair of functions to a StringConverter, with nullValue standing for null in both
 * directions: null objects show as nullValue, and that text, or a null string, parses back to
 * null. Without a parse function, any other text makes fromString throw
 * UnsupportedOperationException.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.util.function.Function;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.Strings;

public class ToStringConverter<T> extends StringConverter<T>
{
	final String nullValue;
	final Function<T, String> toString;
	final Function<String, T> fromString;

	public ToStringConverter(String nullValue, Function<T, String> toString, Function<String, T> fromString)
	{
		this.toString = toString;
		this.fromString = fromString;
		this.nullValue = nullValue;
	}

	public ToStringConverter(Function<T, String> toString)
	{
		// Display-only, with "" standing for null.
		this("", toString, null);
	}

	@Override
	public T fromString(String string)
	{
		if (string == null || Strings.equals(nullValue, string))
			return null;
		if (fromString == null)
			throw new UnsupportedOperationException();
		return fromString.apply(string);
	}

	@Override
	public String toString(T object)
	{
		if (object == null)
			return nullValue;
		else
			return toString.apply(object);
	}

	public static final <T> StringConverter<T> of(Function<T, String> toString)
	{
		return new ToStringConverter< T>(toString);
	}

	public static final <T> StringConverter<T> of(Function<T, String> toString, Function<String, T> fromString)
	{
		// Uses null as nullValue, so toString(null) returns null rather than text.
		return new ToStringConverter< T>(null, toString, fromString);
	}

	public static <T> StringConverter<T> prettyString()
	{
		// Shows Strings.prettyString applied to each value's toString().
		return new ToStringConverter< T>(e -> Strings.prettyString(e.toString()));
	}

	public static StringConverter<String> singleLine()
	{
		// Replaces each newline with a space; fromString is unsupported.
		return new ToStringConverter< String>(e -> e.replace('\n', ' '));
	}

	public static StringConverter<String> whenNull(String nullValue)
	{
		return new ToStringConverter< String>(nullValue, e -> e == null ? nullValue : e, null);
	}
}

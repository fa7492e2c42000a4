package uk.wellarix.mediamagic.fx.converters;

import java.util.function.Function;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.common.utils.Strings;

/**
 * Formats values to text through a supplied function and cannot parse, so it suits read-only
 * columns and labels.
 */
public class ToStringConverter<T>  extends StringConverter<T> {
	final String nullValue;
	final Function<T, String> toString;

	public ToStringConverter(String nullValue, Function<T, String> toString) {
		this.toString = toString;
		this.nullValue = nullValue;
	}
	public ToStringConverter(Function<T, String> toString) {
		this("", toString);
	}

	/**
	 * Any attempt to parse throws UnsupportedOperationException.
	 */
	@Override public T fromString(String string) {
		throw new UnsupportedOperationException();
	}

	@Override public String toString(T object) {
		// Null never reaches the function; it gives nullValue, which is "" with the one-argument
		// constructor.
		if (object == null) return nullValue;
		return toString.apply(object);

	}

	public static final <T>  StringConverter<T> of(Function<T, String> toString) {
		return new ToStringConverter<>(toString);
	}

	public static <T> StringConverter<T> prettyString () {
		return new ToStringConverter<>(e -> Strings.prettyString(e.toString()));
	}
	
	public static StringConverter<String> singleLine () {
		// Each line feed becomes a space, so "a\nb" shows as "a b".
		return new ToStringConverter<>(e -> e.replace('\n', ' ')); 
	}
}

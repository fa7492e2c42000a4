/*
 * Formats values as mixed-case text for display, showing a fixed string for null.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.utils.TextUtils;

/**Converts null to the null value ("" by default), otherwise calls 
 * {@linkplain TextUtils#toMixedCase(CharSequence)} 
 */
public class MixedStringConverter<T> extends StringConverter<T>  {
	final String nullValue;
	
	public MixedStringConverter(String nullValue) {
		if (nullValue == null) {
			// Rejecting null here guarantees toString never returns null.
			throw new NullPointerException();
		}
		this.nullValue = nullValue;
	}

	public MixedStringConverter() {
		this.nullValue = "";
	}


	@Override public T fromString(String string) {
		// Conversion is one-way: parsing text always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override public String toString(T object) {
		if (object == null) {
			return nullValue;
		}
		return TextUtils.toMixedCase(object.toString());
	}
}

/*
 * Parses text into a Boolean: null or empty text gives false, and only a case-insensitive "true"
 * gives true. A null value formats as null.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

public class BooleanConverter extends StringConverter<Boolean> {

	@Override
	public Boolean fromString(String string) {
		if (string == null || string.length() == 0)
			return false;

		return Boolean.parseBoolean(string);
	}

	@Override
	public String toString(Boolean object) {
		return object == null ? null : object.toString();
	}

}

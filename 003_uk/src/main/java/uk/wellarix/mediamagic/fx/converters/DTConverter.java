/*
 * Maps values of a DiscreteType to and from their names. Empty or null text yields the type's
 * default value. A null value shows the default name, or empty text when the type has none.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.core.data.DiscreteType;

/**
 * StringConverter intended to support a {@link DiscreteType}.
 * 
 * @param <T>
 */
public class DTConverter<T> extends StringConverter<T> {

	private final DiscreteType<T>	type;

	public DTConverter(DiscreteType<T> c) {
		type = c;
	}

	@Override
	public T fromString(String string) {
		if (string == null || string.length() == 0)
			return type.getDefaultValue();

		return type.getValue(string);
	}

	@Override
	public String toString(T value) {
		if (value == null) {
			String name = type.getDefaultName();
			return name == null ? "" : name;
		}

		return type.getName(value);
	}

}

/*
 * Lets a double-valued control such as a slider show enum constant names by ordinal, with
 * underscores shown as spaces.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

public class SliderEnumConverter<T extends Enum<T>> extends StringConverter<Double>
{
	final Class< T> cls;

	public SliderEnumConverter(Class< T> cls)
	{
		this.cls = cls;
	}

	@Override
	public Double fromString(String string)
	{
		if (string == null)
			return null;
		string = string.replace(' ', '_');
		// Enum.valueOf throws IllegalArgumentException for text matching no constant.
		return (double) Enum.valueOf(cls, string).ordinal();
	}

	@Override
	public String toString(Double object)
	{
		if (object == null)
			return "";
		T[] list = cls.getEnumConstants();
		// intValue truncates, so 1.7 shows constant 1; positions outside the constants show the
		// number itself.
		int i = object.intValue();
		if (0 <= i && i < list.length)
		{
			String s = cls.getEnumConstants()[i].toString();
			return s.replace('_', ' ');
		}
		//- otherwise
		return object.toString();
	}

}

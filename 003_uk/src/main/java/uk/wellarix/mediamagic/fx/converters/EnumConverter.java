/*
 * Converts enum constants to and from display text, where underscores in constant names show as
 * spaces; it also offers a binary-search lookup by an int key.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.util.function.ToIntFunction;

import javafx.util.StringConverter;

public class EnumConverter<T extends Enum<T>> extends StringConverter<T> {
	private final Class<T> clazz;
	
	public EnumConverter(Class<T> type) {
		clazz = type;
	}

	@Override public T fromString(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		// Display text "NEW ITEM" maps back to constant NEW_ITEM; a name with no matching constant
		// makes Enum.valueOf throw IllegalArgumentException.
		string = string.replace(' ', '_');
		return Enum.valueOf(clazz, string);
	}

	@Override public String toString(T object) {
		if (object == null) {
			return "";
		}
		return object.name().replace('_',' ');
	}

	/**
	 * Binary search over the declared constants, so they must be declared in ascending order of
	 * toInt; for keys 1,5,9, key 5 is found at mid index 1, and key 4 returns null.
	 */
	public static <T extends Enum<T>> T valueOf(int key, Class<T> clazz, ToIntFunction<T> toInt)
	{
		T[] constants = clazz.getEnumConstants();
		int lo = 0;
		int hi = constants.length-1;
		int mid;
		while (lo <= hi) {
			mid = lo + (hi-lo)/2;
			int value = toInt.applyAsInt(constants[mid]);
			if (key < value) {
				hi = mid-1;
			}
			else if (key > value) {
				lo = mid +1;
			}
			else {
				return constants[mid]; 
			}
		}
		return null;
	}
	
	
}

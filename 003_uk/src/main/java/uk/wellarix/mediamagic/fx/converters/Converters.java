/*
 * Picks a StringConverter by value class. String gets a StringLenConverter, BigDecimal or a
 * subclass gets a BigDecimalConverter, and any other class throws UnsupportedOperationException.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.math.BigDecimal;

import javafx.util.StringConverter;

public class Converters {

	@SuppressWarnings("unchecked")
	public static <T> StringConverter<T> forClass(Class<T> clazz) {
		if (String.class.isAssignableFrom(clazz)) {
			return (StringConverter<T>) new StringLenConverter();
		}
		if (BigDecimal.class.isAssignableFrom(clazz)) {
			return (StringConverter<T>) new BigDecimalConverter();
		}
		throw new UnsupportedOperationException(clazz.getName() + " has no converter");
	}

}

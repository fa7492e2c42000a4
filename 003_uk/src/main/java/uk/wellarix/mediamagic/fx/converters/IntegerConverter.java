/*
 * Converts Integer to and from text, parsing through the inherited toNumber and narrowing with
 * intValue; formatting uses Format.long2String.
 */
package uk.wellarix.mediamagic.fx.converters;

import uk.wellarix.mediamagic.core.utils.Format;

public class IntegerConverter extends NumberConverter<Integer> {

	@Override public Integer fromString(String string) {
		Number n = toNumber(string);
		return n == null ? null : n.intValue();
	}

	@Override public String toString(Integer object) {
		if (object == null) {
			return "";
		}
		return Format.long2String(object);
	}

}

/*
 * Converts Long to and from text, parsing through the inherited toNumber and formatting with
 * Format.long2String.
 */
package uk.wellarix.mediamagic.fx.converters;

import uk.wellarix.mediamagic.core.utils.Format;

public class LongConverter extends NumberConverter<Long> {

	@Override public Long fromString(String string) {
		Number n = toNumber(string);
		return n == null ? null : n.longValue();
	}

	@Override public String toString(Long object) {
		if (object == null) {
			return "";
		}
		return Format.long2String(object);
	}

}

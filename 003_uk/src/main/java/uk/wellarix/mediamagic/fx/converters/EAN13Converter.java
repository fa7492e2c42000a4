/*
 * Converts between a stored 12-digit EAN body and its 13-digit text form with the check digit.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.common.util.EAN13;
import uk.wellarix.mediamagic.core.utils.Strings;

public class EAN13Converter extends StringConverter<String> {

	@Override
	public String fromString(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}

		// Just "strip" away the EAN13 check number suffix
		if (str.matches("^\\d{12,}")) {
			// The whole text must be digits, 12 or more. Only the first 12 are kept, dropping the
			// check digit and anything after it.
			return str.substring(0, 12);
		}

		throw new RuntimeException("Does not match EAN13 format");
	}

	@Override
	public String toString(String obj) {
		if (obj == null) {
			return "";
		}

		int[] encode = EAN13.encodeEAN(obj.toString());
		// Appends the last value returned by EAN13.encodeEAN to the stored code.
		return obj.toString() + encode[encode.length - 1];
	}

	public static String addEAN13CheckDigit(String code) {
		// Requires exactly 12 characters, as counted by Strings.length.
		if (Strings.length(code) != 12) {
			throw new IllegalArgumentException("Code must be 12 digits (" + Strings.length(code) + ")");
		}
		int[] encode = EAN13.encodeEAN(code);
		return code + encode[encode.length - 1];
	}

}

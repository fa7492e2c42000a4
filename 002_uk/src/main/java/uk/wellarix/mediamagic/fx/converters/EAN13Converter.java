/*
 * Converts a 12-digit code to a 13-digit display string and back: formatting appends the last
 * value of the array that BarcodeEAN.encodeEAN returns, and parsing keeps only the first 12
 * digits.
 */
package uk.wellarix.mediamagic.fx.converters;

import javafx.util.StringConverter;

import uk.wellarix.mediamagic.awt.barcode.BarcodeEAN;
import uk.wellarix.mediamagic.common.utils.Strings;

public class EAN13Converter extends StringConverter<String> {

	@Override
	public String fromString(String str) {
		if (str == null || str.length() == 0) return null;
		// The whole text must be 12 or more digits; anything after the twelfth digit is dropped,
		// so "4006381333931" gives "400638133393".
		if (str.matches("^\\d{12,}")) {
			return str.substring(0,12);
		}
		throw new RuntimeException ("Does not match EAN13 format");
	}

	@Override
	public String toString(String obj) {
		if (obj == null) return "";
		int[] encode = BarcodeEAN.encodeEAN(obj.toString());
		return obj.toString()+encode[encode.length -1];
	}

	/**
	 * Unlike toString, this rejects any code whose length is not exactly 12.
	 */
	public static String addCheckDigit(String code) {
		if (Strings.length(code) !=12 ) throw new IllegalArgumentException("Code must be 12 digits");
		int[] encode = BarcodeEAN.encodeEAN(code);
		return code+encode[encode.length -1];
		
	}
}

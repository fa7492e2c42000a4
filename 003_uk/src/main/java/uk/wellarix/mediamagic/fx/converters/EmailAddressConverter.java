/*
 * Converts between text and InternetAddress for JavaFX controls: null or empty text parses to
 * null, other text goes to the InternetAddress constructor, and null formats as empty text.
 */
package uk.wellarix.mediamagic.fx.converters;

import java.text.ParseException;

import javafx.util.StringConverter;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

public class EmailAddressConverter extends StringConverter<InternetAddress> {
	
	@Override
	public InternetAddress fromString(String string) {
		if (string == null) {
			return null;
		}
		if (string.length() <= 0) {
			return null;
		}
		
		try {
			return new InternetAddress(string);
		}
		catch (AddressException e) {
			// A malformed address is rethrown unchecked, keeping its message and wrapping a
			// ParseException as the cause.
			throw new RuntimeException(e.getMessage(),new ParseException(e.getMessage(),0));
		}
	}
	
	@Override
	public String toString(InternetAddress obj) {
		if (obj == null) {
			return "";
		}
		if (obj instanceof InternetAddress == false) {
			return "";
		}

		return obj.toString();
	}
	
}

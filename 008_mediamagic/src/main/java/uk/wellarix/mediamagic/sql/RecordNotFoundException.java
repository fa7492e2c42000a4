/*
 * Signals that a named record is missing as an SQLException that keeps the name; of() returns a
 * supplier that builds the exception only when called.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.SQLException;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.core.utils.Strings;

public class RecordNotFoundException extends SQLException {

	private static final long serialVersionUID = 1L;

	public final String name;

	public RecordNotFoundException(String name) {
		this(name, name + " not found");
	}

	public RecordNotFoundException(String name, String message) {
		super(message);
		this.name = name;
	}

	public static Supplier<RecordNotFoundException> of(String message, Object... args) {
		// With no arguments the message is used as the name, so of("Invoice") yields the text
		// "Invoice not found".
		if (args.length == 0)
			return () -> new RecordNotFoundException(message);
		// The formatted text becomes both the name and the base of "... not found".
		return () -> new RecordNotFoundException(Strings.format(message, args));
	}

}

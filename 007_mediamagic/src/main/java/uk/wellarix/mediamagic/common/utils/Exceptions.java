/*
 * Turns exception chains into display text. Helpers walk to the root cause, gather the messages
 * from every level of the chain, use the simple class name as a title and find a DataSetException
 * key anywhere in the chain. prettyPrint rewrites some database error texts into shorter wording.
 */
package uk.wellarix.mediamagic.common.utils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import uk.wellarix.mediamagic.common.data.DataSetException;

public class Exceptions {

	public static RuntimeException asRuntimeException(Throwable e) {
		return new RuntimeException(e);
	}

	public static RuntimeException asRuntimeException(String message, Throwable e) {
		return new RuntimeException(message, e);
	}

	/**
	 * Returns e itself when it has no cause.
	 */
	public static Throwable getCause(Throwable e) {
		Throwable ce;
		while (true) {
			ce = e.getCause();
			if (ce == null) {
				return e;
			}
			e = ce;
		}
	}
	public static String getMessage(Throwable e) {
		StringBuilder s = new StringBuilder();

		String m = e.getMessage();
		// The message of an ExecutionException is dropped, so the text is built from its causes.
		if (e instanceof ExecutionException) {
			m = null;
		}
		if (Strings.isNotEmpty(m)) {
			if (e instanceof SQLException) {
				m = prettyPrint(m);
			}
			s.append(m).append("\n\n");
		}
		while (e.getCause() != null) {
			e = e.getCause();
			if (Strings.isEmpty(m) || Strings.isNotEmpty(e.getMessage())) {
				m = e.getMessage();
				if (Strings.isNotEmpty(m)) {
					if (e instanceof SQLException) {
						m = prettyPrint(m);
						if (s.length() > 0) {
							// The text gathered so far always ends in a newline, so this keeps
							// only that newline, and the SQL message replaces the earlier lines.
							s.delete(0, s.length() - 1);
						}
						s.append(m).append("\n");
					} else {
						// Skips a message already present, which avoids repeats when wrapping
						// exceptions copy their cause's message.
						if (s.indexOf(m) < 0) {
							s.append(m).append("\n");
						}
					}
				}
			}
		}
		return s.toString().trim();
	}

	public static String getTitle(Throwable e) {
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
		// is kept.
		return e.getClass().getName().substring(e.getClass().getName().lastIndexOf(".") + 1);
	}

	public static String getKey(Throwable e) {
		if (e instanceof DataSetException) {
			return Arrays.toString(((DataSetException) e).getKey());
		}
		while (e.getCause() != null) {
			e = e.getCause();
			if (e instanceof DataSetException) {
				return Arrays.toString(((DataSetException) e).getKey());
			}
		}
		return "";
	}

	// ERROR: insert or update on table "orderlines" violates foreign key constraint "orderlines_refstockpad_fkey"
	//Detail: Key (refstockpad)=(500) is not present in table "stockpad".
	public static String prettyPrint(String s) {
		System.out.println("+++++++++ " + s);
		// When this prefix pattern matches, the matched text is cut off before the rules below are
		// tried.
		String[] name = Regexp.matchAny("^\\s+(\\w+\\.)*\\w+:", s);
		if (name != null) {
			s = s.substring(name[0].length());
		}
		// For the sample error above, group 2 is 500, group 1 is refstockpad and group 3 is
		// stockpad, giving "The value '500' in the field refstockpad is not present in stockpad".
		String[] result = Regexp.matchAny("Detail: Key \\(([\\w,]*)\\)=\\(([\\w,]*)\\) is not present in table \"(\\w*)\"", s);
		if (result != null) {
			return String.format("The value '%s' in the field %s is not present in %s", result[2], result[1], result[3]);
		}
		String duplicate = "ERROR: duplicate key violates unique constraint";
		if (s.startsWith(duplicate)) {
			return "Key value already exists" + s.substring(duplicate.length());
		}
		return s;
	}
}

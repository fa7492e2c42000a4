/*
 * Checked exception for a failed value check on one column, keeping the column name beside a
 * message built from a format template. Most constructors format the message with the decorated
 * column name.
 */
package uk.wellarix.mediamagic.common.data;

import uk.wellarix.mediamagic.common.sql.SQLUtils;
import uk.wellarix.mediamagic.common.utils.MArrays;

final public class DataCheckException extends Exception {
	private static final long serialVersionUID = -1540151405615677255L;
	final String columnName;

	public DataCheckException(String columnName, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(format(message, columnName), cause, enableSuppression, writableStackTrace);
		this.columnName = columnName;
	}

	public DataCheckException(String columnName, String message, Throwable cause) {
		super(format(message, columnName), cause);
		this.columnName = columnName;
	}

	public DataCheckException(String columnName, String message, Object... args) {
		super(format(message, columnName, args));
		this.columnName = columnName;
	}

	public DataCheckException(String columnName, Throwable cause) {
		super(cause);
		this.columnName = columnName;
	}

	/**
	 * The column name goes through SQLUtils.decorateColumnName; with no extra args it is the only
	 * format argument, so a template "%s is required" gets the decorated name in place of %s.
	 */
	private static String format(String message, String columnName, Object... args) {
		String fColName = SQLUtils.decorateColumnName(columnName);
		if (args.length == 0) {
			return String.format(message, fColName);
		} else {
			return String.format(message, MArrays.cons(fColName, args));
		}
	}

}

/*
 * Colours java.util.logging output for ANSI terminals. A wrapped Formatter renders each record,
 * the result is prefixed with an escape sequence picked from the record's level, and a reset
 * sequence is appended so the colour does not spill into later output. MLogger.init installs it on
 * the global and root handlers.
 */
package uk.wellarix.mediamagic.core.debug;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class ColorFormatter extends Formatter {

	/**
	 * Appended after every message so the terminal returns to its default attributes.
	 */
	protected static final String COLOR_RESET = "\u001B[0m";
	// Log levels.
	protected static final String COLOR_SEVERE = "\u001B[31;1m";
	protected static final String COLOR_WARNING = "\u001B[33;1m";
	protected static final String COLOR_INFO = "\u001B[36m";
	protected static final String COLOR_SQL = "\u001B[38;5;241m";
	protected static final String COLOR_CONFIG = "\u001B[35;1m";
	protected static final String COLOR_FINE = "\u001B[35;1m";
	protected static final String COLOR_FINER = "\u001B[35;1m";
	protected static final String COLOR_FINEST = "\u001B[35;1m";
	// Text styles.
	protected static final String BRIGHT = "\u001b[1m";
	protected static final String DIM = "\u001b[2m";

	private final Formatter formatter;

	/**
	 * Delegates to SimpleFormatter, so lines keep its standard layout and only gain the escape
	 * codes.
	 */
	public ColorFormatter () {
		this(new SimpleFormatter());
	}

	public ColorFormatter (Formatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public String format(LogRecord record) {
		return logRecordToString(record, this.formatter);
	}

	/**
	 * Levels are compared by identity, so only the standard Level constants match. Any other
	 * level, including a custom one with the same value, falls through to the same prefix as
	 * SEVERE. CONFIG, FINE, FINER and FINEST all share one sequence.
	 */
	static String logRecordToString(LogRecord record, Formatter formatter) {
		String msg = formatter.format(record);
		// Records from loggers whose names contain either SQL package name are treated differently
		// only at INFO, where they get COLOR_SQL instead of COLOR_INFO.
		boolean isSql = record.getLoggerName().contains("uk.wellarix.mediamagic.common.sql") || record.getLoggerName().contains("uk.wellarix.mediamagic.sql");
		StringBuilder prefix = new StringBuilder();

		Level level = record.getLevel();
		if (level == Level.SEVERE) {
			prefix.append(COLOR_SEVERE);
		} else if (level == Level.WARNING) {
			prefix.append(COLOR_WARNING);
		} else if (level == Level.INFO) {
			if (isSql) {
				prefix.append(COLOR_SQL);
			} else {
				prefix.append(COLOR_INFO);
			}
		} else if (level == Level.CONFIG) {
			prefix.append(COLOR_CONFIG);
		} else if (level == Level.FINE) {
			prefix.append(COLOR_FINE);
		} else if (level == Level.FINER) {
			prefix.append(COLOR_FINER);
		} else if (level == Level.FINEST) {
			prefix.append(COLOR_FINEST);
		} else {
			prefix.append(COLOR_SEVERE);
		}

		return prefix.append(msg)
			.append(COLOR_RESET).toString();
	}

}

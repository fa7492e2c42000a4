/*
 * Static helpers for data values. They turn empty text into a null enum, pick the first non-null
 * value, suggest column widths from a column's type and size, compare values with BigDecimal scale
 * ignored, check row indexes and join text. The getDefaultColumnWidth overloads chain from column
 * name to column index to type and size, and only the last one holds the width table.
 */
package uk.wellarix.mediamagic.common.utils;

import java.math.BigDecimal;
import java.util.Collection;

import uk.wellarix.mediamagic.common.data.DataSet;
import uk.wellarix.mediamagic.common.data.DataSetMetaData;

public class DataUtils {

	/**
	 * Null or empty text gives null; any other text must match a constant name exactly, or
	 * Enum.valueOf throws IllegalArgumentException.
	 */
	public static <T extends Enum<T>> T ofNullable(Class<T> e, String s) {
		if ((s == null) || s.length() == 0) {
			return null;
		} else {
			return Enum.valueOf(e, s);
		}
	}

	public static <T extends Enum<T>> T ofNullable(Class<T> e, String s, T defaultValue) {
		if ((s == null) || s.length() == 0) {
			return defaultValue;
		} else {
			return Enum.valueOf(e, s);
		}
	}


	@SafeVarargs
	public static final <T> T coalease(T... vals) {
		for (T val : vals) {
			if (val != null) {
				return val;
			}
		}
		return null;
	}

	private DataUtils() {
	}

	public static Integer[] getDefaultColumnWidth(DataSetMetaData md, String columnName, int charWidth) {
		int colIndex = md.getColumnIndex(columnName);
		return getDefaultColumnWidth(md, colIndex, charWidth);
	}

	public static Integer[] getDefaultColumnWidth(DataSetMetaData md, int col, int charWidth) {
		return getDefaultColumnWidth(md.getColumnType(col), md.getColumnSize(col), charWidth);
	}

	/**
	 * Returns three widths, each scaled by charWidth, or null for any type not listed below.
	 */
	public static Integer[] getDefaultColumnWidth(DataSet.ColType type, int size, int charWidth) {
		Integer[] result;
		switch (type) {
			case CURRENCY:
				result = new Integer[]{8 * charWidth, 13 * charWidth, 8 * charWidth};
				break;
			case TIMEINTERVAL:
			case VOLUME:
			case WEIGHT:
			case INTEGER:
			case LONG:
			case SHORT:
			case DOUBLE:
			case FLOAT:
				result = new Integer[]{8 * charWidth, 10 * charWidth, 8 * charWidth};
				break;
			case PERCENT_BIG_DECIMAL:
			case PERCENT_DOUBLE:
				result = new Integer[]{8 * charWidth, 10 * charWidth, 8 * charWidth};
				break;
			case DATE:
				result = new Integer[]{10 * charWidth, 11 * charWidth, 10 * charWidth};
				break;
			case TIME:
				result = new Integer[]{8 * charWidth, 10 * charWidth, 8 * charWidth};
				break;
			case TIMESTAMP:
				result = new Integer[]{16 * charWidth, 20 * charWidth, 16 * charWidth};
				break;
			case BIGDECIMAL:
				result = new Integer[]{8 * charWidth, 13 * charWidth, 8 * charWidth};
				break;
			case COLOR:
				result = new Integer[]{4 * charWidth, 10 * charWidth, 5 * charWidth};
				break;
			case BOOLEAN:
				result = new Integer[]{3 * charWidth, 10 * charWidth, 5 * charWidth};
				break;
			case STRING: {
				Integer[] i;
				// Sizes above Integer.MAX_VALUE/charWidth are treated as unbounded, so
				// charWidth*size below cannot overflow. A charWidth of 0 throws
				// ArithmeticException here. Example: size 30 with charWidth 7 skips this branch
				// and takes the size >= 20 branch, giving {70, 210, 105}.
				if ((size < 0) || (size > Integer.MAX_VALUE/charWidth)) {
					i = new Integer[]{10 * charWidth, Integer.MAX_VALUE, 30 * charWidth};
				} else if (size >= 100) {
					i = new Integer[]{charWidth*10, charWidth*size, charWidth*size/3};
				} else if (size >= 20) {
					i = new Integer[]{charWidth * size / 3, charWidth * size, charWidth * size / 2};
				} else if (size > 10) {
					i = new Integer[]{charWidth * size * 2 / 3, charWidth * size, charWidth * size * 2 / 3};
				} else if (size > 1) {
					i = new Integer[]{charWidth * size / 2, charWidth * size, charWidth*8};
				} else {
					// Reached for size 0 or 1.
					i = new Integer[]{charWidth, charWidth*5, charWidth*5};
				}
				result = i;
				break;
			}
			default:
				result = null;
		}
		return result;
	}

	public static boolean isNullEqual(Object a, Object b) {
		if (a == null) {
			return (b == null);
		}
		// compareTo is used instead of equals so that 1.0 and 1.00 count as equal; other types
		// fall back to a's equals.
		if ((a instanceof BigDecimal) && (b instanceof BigDecimal)) {
			return ((BigDecimal)a).compareTo((BigDecimal)b) == 0;
		} else {
			return a.equals(b);
		}
	}

	public static boolean isSame(Object a, Object b) {
		if (a == null) {
			return (b == null);
		}
		if ((a instanceof BigDecimal) && (b instanceof BigDecimal)) {
			return ((BigDecimal)a).compareTo((BigDecimal)b) == 0;
		} else {
			return a.equals(b);
		}
	}

	public static boolean inRange(int rowIndex, Collection<?> c) {
		if (rowIndex < 0) {
			return false;
		}
		// True only for 0 <= rowIndex < c.size(); c must not be null.
		if (rowIndex >= c.size()) {
			return false;
		}
		return true;
	}

	public static boolean isValidRow(int rowIndex, DataSet c) {
		if (rowIndex < 0) {
			return false;
		}
		if (rowIndex >= c.getRowCount()) {
			return false;
		}
		return true;
	}

	/**
	 * A separator is added whenever earlier text exists, so null or empty entries after the first
	 * still add one: ("a", null, "b") gives "a, , b", while (null, "a") gives "a".
	 */
	public static String joinStrings(CharSequence... ss) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence s : ss) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if ((s != null) && (s.length() > 0)) {
				sb.append(s);
			}
		}
		return sb.toString();
	}
}

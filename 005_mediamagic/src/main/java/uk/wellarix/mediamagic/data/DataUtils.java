/*
 * Static helpers for DataSet objects. They copy column values and row keys into arrays, lists and
 * sets, and measure cell text widths for plain-text layouts. They convert cell values to and from
 * strings according to a ColType, and build new in-memory ArrayDataSet results by joining, merging
 * and totalling sources. They also load, save and refresh data sets by unwrapping DataSetWrapper
 * chains until a PersistentDataSet or DataAdapter is found. The class keeps no state, and the load
 * paths synchronize on the loading lock held in each data set's metadata so that only one thread
 * prepares a given data set at a time.
 */
package uk.wellarix.mediamagic.data;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.table.TableModel;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.DataSetStream;
import uk.wellarix.mediamagic.common.data.EmptyDataSet;
import uk.wellarix.mediamagic.common.data.ImmutableDataSet;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.ProjectingDataSet;
import uk.wellarix.mediamagic.common.data.Projector;
import uk.wellarix.mediamagic.common.data.Sortable;
import uk.wellarix.mediamagic.common.data.SortingDataSet;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.common.util.CSVParser;
import uk.wellarix.mediamagic.common.util.CSVWriter;
import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSet.ColType;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.data.format.HumanTime;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.BigDecimals;
import uk.wellarix.mediamagic.core.utils.Format;
import uk.wellarix.mediamagic.core.utils.MArrayList;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.PgSQLDataAdapterBase;

/**
 * Declares only static methods and no fields, so every result depends solely on the arguments
 * passed in.
 */
public class DataUtils {

	/**
	 * Returns o1 unless it is null, otherwise o2, which may itself be null; a call with exactly
	 * two arguments binds to this fixed-arity overload rather than the varargs one.
	 */
	public static <T> T coalesce(T o1, T o2) {
		if (o1 != null) {
			return o1;
		}
		return o2;
	}
	
	/**
	 * Scans left to right and returns the first non-null element, so coalesce(null, "a", "b")
	 * gives "a"; a null array, an empty array or all-null elements give null.
	 */
	@SafeVarargs
	public static <T> T coalesce(T... objects) {
		if (objects == null) {
			return null;
		}
		for (T o : objects) {
			if (o != null) {
				return o;
			}
		}
		return null;
	}	
	
	/**
	 * Only null and zero-length Strings count as empty: a String of spaces, an empty collection or
	 * an empty array all return false, because no other type is inspected.
	 */
	public static boolean isEmpty(Object ob) {
		if (ob == null) {
			return true;
		}
		if (ob instanceof String && ((String) ob).length() == 0) {
			return true;
		}
		return false;
	}

	
	/**
	 * Copies the whole column into a list first and then counts equals() matches, so each call
	 * costs a full column read; a null value counts the null cells.
	 */
	public static int frequency(DataSet ds, String colName, Object value) {
		List<?> col = getColumnAsList(ds, colName);
		return Collections.frequency(col, value);
	}
	
	/**
	 * Wraps the {@link DataSet} ds with a {@link ProjectingDataSet} and a {@link SortingDataSet} decorator.
	 * This creates a single object to perform those two operations
	 * 
	 * @param ds
	 * @return
	 */
	public static DataSet wrapSP(DataSet ds) {
		// The SortingDataSet is the outer layer, so it is the object the caller holds and the
		// ProjectingDataSet is reached only through it.
		return new SortingDataSet(new ProjectingDataSet(ds));
	}	

	
	/**
	 * Reads every row in the data set's current row order; an empty data set yields a zero-length
	 * array.
	 */
	public static Object[] getColumnAsArray(DataSet ds, String colName) {
		int rows = ds.getRowCount();
		Object[] values = new Object[rows];
		
		for (int row = 0; row < rows; row++) {
			values[row] = ds.getValueAt(row, colName);
		}
		return values;
	}

	
	/**
	 * Entry k holds the value from row rows[k], so the output follows the order of rows, and a
	 * repeated index yields a repeated value.
	 */
	public static Object[] getColumnAsArray(DataSet ds, String colName,
			int[] rows) {
		Object[] values = new Object[rows.length];
		for (int row = 0; row < rows.length; row++) {
			values[row] = ds.getValueAt(rows[row], colName);
		}
		return values;
	}	
	
	/**
	 * The cast to T is unchecked because of erasure, so a wrong element type shows up as a
	 * ClassCastException only where the caller reads the element, not here.
	 */
	public static <T> List<T> getColumnAsArray(DataSet ds, String colName,
			Iterable<Integer> rows) {
		ArrayList<T> values = new ArrayList<>();
		for (Integer row : rows) {
			values.add((T) ds.getValueAt(row, colName));
		}
		return values;
	}	
	
	/**
	 * 
	 * initialises the elements of the array <code>values</code>.
	 * 
	 * @param ds
	 * @param colName
	 * @param rows
	 * @param values
	 */
	public static <T> void getColumnAsArray(DataSet ds, String colName,
			int[] rows, T[] values) {
		// values must have at least rows.length slots, and slots past that are left untouched; a
		// cell whose class does not fit the array's runtime component type throws
		// ArrayStoreException.
		for (int row = 0; row < rows.length; row++) {
			values[row] = (T) ds.getValueAt(rows[row], colName);
		}
	}	

	/**
	 * The array comes from MArrays.newArray with cls and the row count, so every cell must fit
	 * that array's runtime type or the store fails.
	 */
	public static <T> T[] getColumnAsArray(DataSet ds, String colName, Class<T> cls) {
		int rows = ds.getRowCount();
		T[] names = MArrays.newArray(cls, rows);
		for (int row = 0; row < rows; row++) {
			names[row] = (T) ds.getValueAt(row, colName);
		}
		return names;
	}
	
	/**
	 * Identical to the cls overload above except that it reads through getCachedValueAt instead of
	 * getValueAt.
	 */
	public static <T> T[] getCachedColumnAsArray(DataSet ds, String colName, Class<T> cls) {
		int rows = ds.getRowCount();
		T[] names = MArrays.newArray(cls, rows);
		for (int row = 0; row < rows; row++) {
			names[row] = (T) ds.getCachedValueAt(row, colName);
		}
		return names;
	}	
	
	/**
	 * Slot k receives the key array that getKey returns for ds row rows[k].
	 */
	public static Object[][] getKeysAsArray(DataSet ds, int[] rows) {
		Object[][] values = new Object[rows.length][];
		for (int row = 0; row < rows.length; row++) {
			values[row] = ds.getKey(rows[row]);
		}
		return values;
	}

	/**
	 * Covers every row, with the key of row i stored at index i.
	 */
	public static Object[][] getKeysAsArray(DataSet ds) {
		int rows = ds.getRowCount();
		Object[][] values = new Object[rows][];
		for (int row = 0; row < rows; row++) {
			values[row] = ds.getKey(row);
		}
		return values;
	}	
	
	/**
	 * The capacity check runs before any write, so an oversized rows array leaves values
	 * unchanged; slots beyond rows.length keep their old contents.
	 */
	public static void getKeysAsArray(DataSet ds, int[] rows, Object[][] values) {
		if (rows.length > values.length) {
			throw new IllegalArgumentException("Insufficent space in values array");
		}
		for (int row = 0; row < rows.length; row++) {
			values[row] = ds.getKey(rows[row]);
		}
	}		
	
	/**
	 * Keeps row order, duplicates and nulls.
	 */
	public static <T> List<T> getColumnAsList(DataSet ds, String colName) {
		int rows = ds.getRowCount();
		ArrayList<T> values = new ArrayList<>();
		
		for (int row = 0; row < rows; row++) {
			values.add((T) ds.getValueAt(row, colName));
		}
		return values;
	}
	
	
	/**
	 * The HashSet drops duplicate values and loses row order; a single null is kept if any cell is
	 * null.
	 */
	public static <T> Set<T> getColumnAsSet(DataSet ds, String colName, Class<T> cls) {
		int rows = ds.getRowCount();
		HashSet<T> values = new HashSet<>();
		
		for (int row = 0; row < rows; row++) {
			values.add((T) ds.getValueAt(row, colName));
		}
		return values;
	}	
	
	/**
	 * Reads only the listed rows, and repeated indexes collapse into one set entry.
	 */
	public static <T> Set<T> getColumnAsSet(DataSet ds, String colName, int[] rows, Class<T> cls) {
		HashSet<T> values = new HashSet<>();
		
		for (int row : rows) {
			values.add((T) ds.getValueAt(row, colName));
		}
		return values;
	}		
	
	
	/**
	 * Stops at the first name missing from the metadata; with no names given it returns true.
	 */
	public static boolean containsColumns(DataSet ds, String... columns) {
		for (String col : columns) {
			if (! ds.getMetaData().columnExists(col)) {
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Measures data cells only, without column headers.
	 */
	public static int[] calculateMaxFieldSize(DataSet model) {
		return calculateMaxFieldSize(model, false);
	}
	

	/**
	 * Measures every column in metadata order, so result index k matches getColumns()[k].
	 */
	public static int[] calculateMaxFieldSize(DataSet model, boolean includeHeader) {
		return calculateMaxFieldSize(model, includeHeader, Arrays.asList(model.getMetaData().getColumns()));
	}
	
	/**
	 * size[k] is the width for columns.get(k). Each cell's width is its trimmed toString length
	 * plus one per thousands separator a formatted number would need, plus one for a currency
	 * column, capped at 50. For example, 1234567 has 7 digits and passes the 1000 and 1000000
	 * thresholds, giving 9, the length of "1,234,567". Negative numbers get no separator
	 * allowance, and header widths are not capped.
	 */
	public static int[] calculateMaxFieldSize(DataSet model, boolean includeHeader, List<String> columns) {
		int[] size = new int[columns.size()];
		Arrays.fill(size, 0);
		

		int rows = model.getRowCount();

		if (includeHeader) {
			// A null decorated column name still reserves one character of width.
			for (int col = 0; col < size.length; col++) {
				String colName = columns.get(col);
				String val = model.decorateColumnName(colName);
				int len = val == null ? 1 : val.toString().trim().length();
				if (len > size[col]) {
					size[col] = len;
				}			 
			}	
		}
		
		for (int col = 0; col < size.length; col++) {
			String colName = columns.get(col);
			// The column type is fetched once per column and used only for the currency allowance.
			ColType colType = model.getMetaData().getColumnType(colName);
			
			for (int row = 0; row < rows; row++) {
				Object val = model.getValueAt(row, colName);
				if (val != null) {
					int len = val.toString().trim().length();
					if (val instanceof Number) {
						long num = ((Number) val).longValue();
						if (num >= 1000) {
							len++;
						}
						if (num >= 1000000) {
							len++;
						}
						if (num >= 1000000000) {
							len++;
						}
					}
					if (colType == ColType.CURRENCY) {
						len++;
					}

					// limit maximum column width to 50
					len = Math.min(50, len);
					if (len > size[col]) {
						size[col] = len;
					}
				}
			} // row
		}
		return size;
	}
	
	/**
	 * Averages the capped widths of the non-null cells, with 60 as the cap, then divides by the
	 * total row count, including null rows, using integer division. For example, three rows of
	 * widths 4, 6 and null give (4+6)/3 = 3. The header length is applied after averaging, so it
	 * acts as a minimum.
	 */
	public static int[] calculateMeamFieldSize(DataSet model, boolean includeHeader, List<String> columns) {
		int[] size = new int[columns.size()];
		Arrays.fill(size, 0);		

		int rows = model.getRowCount();
		
		for (int col = 0; col < size.length; col++) {
			String colName = columns.get(col);
			ColType colType = model.getMetaData().getColumnType(colName);
			
			for (int row = 0; row < rows; row++) {
				Object val = model.getValueAt(row, colName);
				if (val != null) {
					int len = val.toString().trim().length();
					if (val instanceof Number) {
						long num = ((Number) val).longValue();
						if (num >= 1000) {
							len++;
						}
						if (num >= 1000000) {
							len++;
						}
						if (num >= 1000000000) {
							len++;
						}
					}
					if (colType == ColType.CURRENCY) {
						len++;
					}

					// limit maximum column width to 60
					len = Math.min(60, len);
					size[col] += len;
				}
			} // row
		}
		for (int col = 0; col < size.length; col++) {
			// The row-count guard avoids division by zero, so an empty data set yields zero widths
			// before any header adjustment.
			size[col] = rows == 0 ? 0 : size[col] / rows;
		}
		if (includeHeader) {
			for (int col = 0; col < size.length; col++) {
				String colName = columns.get(col);
				String val = model.decorateColumnName(colName);
				int len = val == null ? 1 : val.toString().trim().length();
				if (len > size[col]) {
					size[col] = len;
				}
			}
		}		
		return size;
	}	
	
	/**
	 * Treats each row's trimmed string length as one sample and counts null cells as 0, which
	 * lowers the minimum and the average; no numeric or currency allowance and no cap apply. With
	 * includeHeader, the header length is added as one more sample, so getCount() becomes rows +
	 * 1.
	 */
	public static IntSummaryStatistics calculateFieldSize(DataSet model, boolean includeHeader, String column) {
		IntSummaryStatistics out = DataSetStream.collect(model, (ds, r) -> {
			Object val = model.getValueAt(r, column);
			if (val != null) {
				return val.toString().trim().length();
			}
			return 0;
		}, Collectors.summarizingInt(i -> i));
		
		if (includeHeader) {
			int len = Strings.length(model.decorateColumnName(column));
			out.accept(len);
		}		
		return out;		
	}
	
	
	/**
	 * Gives the plain maximum trimmed length per column in getColumnsList order, with no header,
	 * no separator allowance and no cap; the array length comes from getColumnCount, which must
	 * match the list size.
	 */
	public static int[] calculateMaxFieldWidth(DataSet model) {
		int[] size = new int[model.getColumnCount()];
		List<String> cols = model.getMetaData().getColumnsList();
		Arrays.fill(size, 0);

		int rows = model.getRowCount();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < size.length; col++) {
				
				Object val = model.getValueAt(row, cols.get(col));
				if (val != null) {
					int len = val.toString().trim().length();
					if (len > size[col]) {
						size[col] = len;
					}
				}
			}
		}
		return size;		
	}
	
	/**
	 * Several column types share one Java class: CURRENCY, BIGDECIMAL and PERCENT_BIG_DECIMAL map
	 * to BigDecimal, and DATE, TIME and TIMESTAMP map to java.util.Date. A type with no case, such
	 * as INTERVAL or LENGTH_MM, fails the assertion when assertions are enabled and otherwise maps
	 * to String.
	 */
	public static Class<?> getColumnClass(ColType type) {
		if (type == null) {
			throw new NullPointerException("argument cannot be null");
		}
		
		switch (type) {
		case CHAR:
			return Character.class;
		case BOOLEAN:
			return Boolean.class;			
		case BIGDECIMAL:
			return BigDecimal.class;
		case CURRENCY:
			return BigDecimal.class;
		case DATE:
			return Date.class;
		case DOUBLE:
			return Double.class;
		case FLOAT:
			return Float.class;
		case INTEGER:
			return Integer.class;
		case LONG:
			return Long.class;
		case SHORT:
			return Short.class;
		case STRING:
			return String.class;
		case PASSWORD:
			return String.class;
		case TIME:
			return Date.class;
		case TIMEINTERVAL:
			return Integer.class;
		case TIMESTAMP:
			return Date.class;
		case VOLUME:
			return Integer.class;
		case WEIGHT:
			return Integer.class;
		case ARRAY:
			return Object[].class;
		case IMAGE:
			return byte[].class;
		case COLOR:
			return String.class;
		case PERCENT_DOUBLE:
			return Double.class;
		case PERCENT_BIG_DECIMAL:
			return BigDecimal.class;
		default:
			assert false : "Unknown type " + type.toString();
			return String.class;
		}		
	}
	
	/**
	 * Return a human readable String representation of the object based on the
	 * {@link ColType}
	 * 
	 * @see #parse(ColType, String, Currency)
	 * @param type
	 * @param data
	 * @return
	 */
	public static String toString(ColType type, Object data) {
		// Null data returns null before the type is examined. ARRAY and IMAGE also produce null,
		// and any type without a case throws UnsupportedOperationException.
		String result = null;
		if (data != null) {
			switch (type) {
			case CHAR:
				result = data.toString();
				break;
			case BOOLEAN:
				result = data.toString();
				break;
			case BIGDECIMAL:
				result = Format.number2String((Number) data);
				break;
			case CURRENCY:
				result = MCurrency.valueToString(data);
				break;
			case DATE:
				// %<t reuses the previous argument, so one value fills the day, month and year
				// fields: a two-digit day, the default locale's abbreviated month name and a
				// two-digit year.
				result = String.format("%td-%<tb-%<ty", data);
				break;
			case DOUBLE:
				result = data.toString();
				break;
			case FLOAT:
				result = data.toString();
				break;
			case INTEGER:
				result = data.toString();
				break;
			case LONG:
				result = data.toString();
				break;
			case SHORT:
				result = data.toString();
				break;
			case STRING:
				result = data.toString();
				break;
			case TIME:
				// %tT renders 24-hour hours, minutes and seconds without fractions; the argument
				// must be a type Formatter accepts for date conversions, such as Date, Calendar,
				// Long or a TemporalAccessor.
				result = String.format("%tT", data);
				break;
			case TIMEINTERVAL:
				// The number is narrowed with longValue before formatting, so any fractional part
				// is dropped.
				result = HumanTime.exactly(((Number) data).longValue());
				break;
			case TIMESTAMP:
				result = String.format("%td-%<tb-%<ty %<tT", data);
				break;
			case VOLUME:
				result = Format.volumeToString((Number) data);
				break;
			case WEIGHT:
				result = Format.weightToString((Number) data);
				break;
			case ARRAY:
				break;
			case IMAGE:
				result = null;
				break;
			case COLOR:
				result = data.toString();
				break;
			case PERCENT_DOUBLE:
				// Both percent types format through the same helper with the same argument 3.
				result = Format.formatPercent((Number) data, 3);
				break;
			case PERCENT_BIG_DECIMAL:
				result = Format.formatPercent((Number) data, 3);
				break;
			case INTERVAL:
				result = data.toString();
				break;
			case LENGTH_MM:
				result = data.toString();
				break;
			default:
				throw new UnsupportedOperationException("The type " + type
						+ " is not supported by DataUtils.parse");
			}
		}
		return result;
	}
	
	/**
	 * Return a String representation of the object for export based on the
	 * {@link ColType}
	 * 
	 * @see #parse(ColType, String, Currency)
	 * @param type
	 * @param data
	 * @return
	 */
	public static String toExportString(ColType type, Object data) {
		// Starts from the empty string, so null data exports as "" rather than null, and ARRAY
		// also leaves "". IMAGE is the only case that returns null.
		String result = "";
		if (data != null) {
			switch (type) {
			case CHAR:
				result = data.toString();
				break;
			case BOOLEAN:
				result = data.toString();
				break;
			case BIGDECIMAL:
				// %f prints six decimal places, so 12.5 becomes "12.500000"; String.format without
				// a locale uses the default locale, so the decimal separator can vary by locale.
				result = data == null ? "0" : String.format("%f", data);
				break;
			case CURRENCY:
				result = data.toString();
				break;
			case DATE:
				// %tF gives the ISO year-month-day form with four-digit year and zero-padded month
				// and day.
				result = String.format("%tF", data);
				break;
			case DOUBLE:
				// The explicit casts mean a non-Double value in a DOUBLE column, or a non-Float
				// value in a FLOAT column, throws ClassCastException.
				result = Double.toString(((Double) data));
				break;
			case FLOAT:
				result = Float.toString(((Float) data));
				break;
			case INTEGER:
				result = data.toString();
				break;
			case LONG:
				result = data.toString();
				break;
			case SHORT:
				result = data.toString();
				break;
			case STRING:
				result = data.toString();
				break;
			case TIME:
				result = String.format("%tT", data);
				break;
			case TIMEINTERVAL:
				result = data.toString();
				break;
			case TIMESTAMP:
				// A TemporalAccessor goes straight to ISO_DATE_TIME, and java.sql.Timestamp is
				// converted to LocalDateTime first so that its nanoseconds survive. Any other
				// value, such as java.util.Date, is formatted as date, a literal T, and time with
				// whole seconds only.
				if (data instanceof TemporalAccessor) {
					result = DateTimeFormatter.ISO_DATE_TIME.format((TemporalAccessor) data);
				} else if (data instanceof Timestamp) {
					result = ((Timestamp) data).toLocalDateTime().format(DateTimeFormatter.ISO_DATE_TIME);
				} else {
					result = String.format("%tFT%<tT", data);
				}
				break;
			case VOLUME:
				result = data == null ? "0" : data.toString();
				break;
			case WEIGHT:
				result = data == null ? "0" : data.toString();
				break;
			case ARRAY:
				break;
			case IMAGE:
				result = null;
				break;
			case COLOR:
				// The cast requires COLOR values to be Strings; anything else throws
				// ClassCastException.
				result = (String) data;
				break;
			case PERCENT_DOUBLE:
				result = data == null ? "0" : String.format("%f", data);
				break;
			case PERCENT_BIG_DECIMAL:
				result = data == null ? "0" : String.format("%f", data);
				break;
			case INTERVAL:
				result = data.toString();
				break;
			case LENGTH_MM:
				result = data == null ? "0" : data.toString();
				break;
				
			default:
				throw new UnsupportedOperationException("The type " + type
						+ " is not supported by DataUtils.parse");
			}
		}
		return result;
	}
	
	/**
	 * Null or whitespace-only input returns null for every type. INTEGER, LONG and SHORT parse
	 * through Double and then narrow, so "3.0" and "1e3" are accepted, "2.9" becomes 2, and
	 * "70000" as SHORT wraps to 4464. TIMEINTERVAL and VOLUME use Integer.parseInt, which rejects
	 * surrounding spaces, while Double.valueOf ignores them. LENGTH_MM has no case and throws
	 * UnsupportedOperationException.
	 */
	public static Object parseForImport(ColType type, String data, Currency currency) throws ParseException {
		Object result = null;
		if (data != null && !data.isBlank()) {
			try {
				switch (type) {
				case CHAR:
					result = data.length() == 0 ? null : Character.valueOf(data
							.charAt(0));
					break;
				case BOOLEAN:
					// Boolean.valueOf yields true only for "true" in any letter case; every other
					// text becomes false without an error.
					result = Boolean.valueOf(data);
					break;				
				case BIGDECIMAL:
					result = BigDecimals.parse(data);
					break;
				case CURRENCY:
					result = MCurrency.stringToValue(currency, data);
					break;
				case DATE:
					result = SQL.toDate(data);
					break;
				case DOUBLE:
					result = Double.valueOf(data);
					break;
				case FLOAT:
					result = Double.valueOf(data).floatValue();
					break;
				case INTEGER:
					result = Double.valueOf(data).intValue();
					break;
				case LONG:
					result = Double.valueOf(data).longValue();
					break;
				case SHORT:
					result = Double.valueOf(data).shortValue();
					break;
				case STRING:
					result = data;
					break;
				case TIME:
					result = SQL.toTime(data);
					break;
				case TIMEINTERVAL:
					result = Integer.parseInt(data);
					break;
				case TIMESTAMP:
					result = SQL.toTimestamp(data);
					break;
				case VOLUME:
					result = Integer.parseInt(data);
					break;
				case WEIGHT:
					result = Format.weightInGrams(data);
					break;
				case ARRAY:
					break;
				case IMAGE:
					result = null;
					break;
				case COLOR:
					result = data;
					break;
				case PERCENT_DOUBLE:
					result = Format.parsePercent(data).doubleValue();
					break;
				case PERCENT_BIG_DECIMAL:
					result = Format.parsePercent(data);
					break;
				case INTERVAL:
					result = data;
					break;
				default:
					throw new UnsupportedOperationException("The type " + type
							+ " is not supported by DataUtils.parse");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				ParseException pe = new ParseException(data + " AS "
						+ type.toString(), 0);
				pe.initCause(e);
				throw pe;
			}
		}
		return result;
	}	
	
	/**
	 * Differs from parseForImport in strictness. Only null or zero-length input returns null, so
	 * whitespace reaches the parsers, and " " parses as STRING to " ". Integers must be plain
	 * integers, so "3.0" fails for INTEGER. Percent types parse as plain numbers rather than
	 * through Format.parsePercent.
	 */
	public static Object parse(ColType type, String data, Currency currency) throws ParseException {
		
		Object result = null;
		if (data != null && data.length() > 0) {
			try {
				switch (type) {
				case CHAR:
					result = data.length() == 0 ? null : Character.valueOf(data
							.charAt(0));
					break;
				case BOOLEAN:
					result = Boolean.valueOf(data);
					break;				
				case BIGDECIMAL:
					result = new BigDecimal(data);
					break;
				case CURRENCY:
					result = MCurrency.stringToValue(currency, data);
					break;
				case DATE:
					result = SQL.toDate(data);
					break;
				case DOUBLE:
					result = Double.parseDouble(data);
					break;
				case FLOAT:
					result = Float.parseFloat(data);
					break;
				case INTEGER:
					result = Integer.parseInt(data);
					break;
				case LONG:
					result = Long.parseLong(data);
					break;
				case SHORT:
					result = Short.parseShort(data);
					break;
				case STRING:
					result = data;
					break;
				case TIME:
					result = SQL.toTime(data);
					break;
				case TIMEINTERVAL:
					result = Integer.parseInt(data);
					break;
				case TIMESTAMP:
					result = SQL.toTimestamp(data);
					break;
				case VOLUME:
					result = Integer.parseInt(data);
					break;
				case WEIGHT:
					result = Format.weightInGrams(data);
					break;
				case ARRAY:
					break;
				case IMAGE:
					result = null;
					break;
				case COLOR:
					result = data;
					break;
				case PERCENT_DOUBLE:
					result = Double.parseDouble(data);
					break;
				case PERCENT_BIG_DECIMAL:
					result = new BigDecimal(data);
					break;
				case INTERVAL:
					result = data;
					break;
				case LENGTH_MM:
					result = Integer.parseInt(data);
					break;					
				default:
					throw new UnsupportedOperationException("The type " + type
							+ " is not supported by DataUtils.parse");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ParseException pe = new ParseException(data + " AS "
						+ type.toString(), 0);
				pe.initCause(e);
				throw pe;
			}
		}
		return result;
	}	
	
	/**
	 * Only null returns null, so an empty string still reaches the parsers: as STRING it stays "",
	 * as CHAR it becomes null, and as INTEGER it fails with a ParseException. LENGTH_MM has no
	 * case and throws UnsupportedOperationException.
	 */
	public static Object parse(ColType type, String data, Currency currency,
			int width, int scale) throws ParseException {
		
		Object result = null;
		if (data != null) {
			try {
				switch (type) {
				case CHAR:
					result = data.length() == 0 ? null : Character.valueOf(data
							.charAt(0));
					break;
				case BOOLEAN:
					result = Boolean.valueOf(data);
					break;				
				case BIGDECIMAL:
					// width is used as a MathContext precision in significant digits, with the
					// default HALF_UP rounding; for example, width 4 turns "123.456" into 123.5,
					// and width 0 means unlimited precision.
					result = new BigDecimal(data, new MathContext(width));
					break;
				case CURRENCY:
					result = MCurrency.stringToValue(currency, data);
					break;
				case DATE:
					result = SQL.toDate(data);
					break;
				case DOUBLE:
					result = Double.parseDouble(data);
					break;
				case FLOAT:
					result = Float.parseFloat(data);
					break;
				case INTEGER:
					result = Integer.parseInt(data);
					break;
				case LONG:
					result = Long.parseLong(data);
					break;
				case SHORT:
					result = Short.parseShort(data);
					break;
				case STRING:
					// Strings longer than width are cut to their first width characters, so
					// "abcdef" with width 4 becomes "abcd".
					result = truncate(data, width);
					break;
				case TIME:
					result = SQL.toTime(data);
					break;
				case TIMEINTERVAL:
					result = Integer.parseInt(data);
					break;
				case TIMESTAMP:
					result = SQL.toTimestamp(data);
					break;
				case VOLUME:
					result = Integer.parseInt(data);
					break;
				case WEIGHT:
					result = Format.weightInGrams(data);
					break;
				case ARRAY:
					break;
				case IMAGE:
					result = null;
					break;
				case COLOR:
					result = data;
					break;
				case PERCENT_DOUBLE:
					result = Double.parseDouble(data);
					break;
				case PERCENT_BIG_DECIMAL:
					result = new BigDecimal(data, new MathContext(width));
					break;
				case INTERVAL:
					result = data;
					break;
				default:
					throw new UnsupportedOperationException("The type " + type
							+ " is not supported by DataUtils.parse");
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				ParseException pe = new ParseException(e.getMessage(), 0);
				pe.initCause(e);
				throw pe;
			}
		}
		return result;
	}	
	
	/**
	 * Keeps the first i UTF-16 code units, so a surrogate pair can be split. A longer s with a
	 * negative i throws StringIndexOutOfBoundsException, and a null s throws NullPointerException.
	 */
	public static String truncate(String s, int i) {
		if (s.length() > i) {
			return s.substring(0, i);
		}
		return s;
	}
	
	/**
	 * Dispatches on exact class identity, so subclasses and primitive classes such as int.class
	 * are unsupported, and java.util.Date is not accepted, only java.sql.Date.
	 * Boolean.parseBoolean never fails, and an empty string for Character gives null.
	 */
	public static Object parse(Class<?> type, String data) throws ParseException {
		try {
			Object result;
			if (data == null) {
				result = null;
			} else if (type == Boolean.class) {
				result = Boolean.parseBoolean(data);
			} else if (type == Integer.class) {
				result = Integer.parseInt(data);
			} else if (type == Long.class) {
				result = Long.parseLong(data);
			} else if (type == java.sql.Date.class) {
				result = SQL.toDate(data);
			} else if (type == Time.class) {
				result = SQL.toTime(data);
			} else if (type == Timestamp.class) {
				result = SQL.toTimestamp(data);
			} else if (type == Float.class) {
				result = Float.parseFloat(data);
			} else if (type == String.class) {
				result = data;
			} else if (type == Character.class) {
				result = data.length() == 0 ? null : data.charAt(0);
			} else if (type == Double.class) {
				result = Double.parseDouble(data);
			} else if (type == BigDecimal.class) {
				result = new BigDecimal(data);
			} else {
				throw new UnsupportedOperationException("The type " + type.getName()
						+ " is not supported by parse operation");
			}
			return result;
		} catch (NumberFormatException e) {
			// The original NumberFormatException is not attached as the cause; only its message is
			// kept.
			throw new ParseException(e.getMessage(), 0);
		}
	}
	
	public static DataSet getImmutable(DataSet ds) {
		// Each call returns a new ImmutableDataSet built around ds.
		return new ImmutableDataSet(ds);
	}
	
	/**
	 * The first pass checks that every source has the key column and gathers distinct key values
	 * in first-seen order. The linear ArrayList.contains check makes this quadratic in the number
	 * of keys. The output width is 1 plus each source's column count minus its key column. With no
	 * sources, the result has the key column only and no rows.
	 */
	public static ArrayDataSet join(String column, DataSet... sources) {
		ArrayList<Object> keys = new ArrayList<>();
		int columnCount = 1;
		for (DataSet ds : sources) {
			if (! ds.getMetaData().columnExists(column)) {
				throw new IllegalArgumentException(ds.getClass() + " is missing the key column " + column);
			}
			columnCount += ds.getColumnCount() - 1;
			
			int rows = ds.getRowCount();
			for (int row = 0; row < rows; row++) {
				Object value = ds.getValueAt(row, column);

				if (! keys.contains(value)) {
					keys.add(value);
				}
			}
		}

        // Cells stay null where a source has no row for a key.
        Object[][] data = new Object[keys.size()][columnCount];
        String[] columnNames = new String[columnCount];
		ColType[] types = new ColType[columnCount];
		Set<String> seenColumns = new HashSet<>();
		
		for (int i = 0; i < keys.size(); i++) {
			data[i][0] = keys.get(i);
		}	
		
		int dataCol = 1;
		columnNames[0] = column;
		// The key column is typed STRING whatever its type in the sources.
		types[0] = ColType.STRING;
		for (DataSet ds : sources) {
			columnCount += ds.getColumnCount() - 1;
			
			int rows = ds.getRowCount();
			int cols = ds.getColumnCount();
			int keyCol = ds.getMetaData().getColumnIndex(column);
			
			for (int col = 0; col < cols; col++) {
				if (col != keyCol) {
					String colName = ds.getMetaData().getColumnName(col);
					// A repeated column name gets "_" plus its index in its own source: if two
					// sources both have "qty" at index 2, the second becomes "qty_2".
					if (seenColumns.contains(colName)) {
						columnNames[dataCol] = colName + "_" + col;
					} else {
						columnNames[dataCol] = colName;
					}
					seenColumns.add(colName);
					types[dataCol] = ds.getMetaData().getColumnType(col);
					
					for (int row = 0; row < rows; row++) {
						Object keyValue = ds.getValueAt(row, column);
						// If a source repeats a key value, the later row overwrites the earlier
						// one in the same output row.
						data[keys.indexOf(keyValue)][dataCol] = ds.getValueAt(row, colName);						
					}
					dataCol++;
				}				
			}
		}
		
		return new ArrayDataSet(data, columnNames, types, new String[] { column });
	}
	
	
	/**
	 * Columns are merged by name into a union in first-seen order, with the key first. Each cell
	 * takes the first non-null value in source order: if A has price null for key 1 and B has 5,
	 * the result is 5, but if A has 3 it stays 3. A merged column's type comes from the last
	 * source containing it, and the key column is typed STRING.
	 */
	public static ArrayDataSet joinWithCoalesce(String keyName, DataSet... sources) {
		ArrayList<Object> keys = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		columns.add(keyName);
		for (DataSet ds : sources) {
			int rows = ds.getRowCount();
			
			for (String col : ds.getMetaData().getColumnsList()) {
				if (! columns.contains(col)) {
					columns.add(col);
				}
			}
			
			for (int row = 0; row < rows; row++) {
				Object value = ds.getValueAt(row, keyName);
				if (! keys.contains(value)) {
					keys.add(value);
				}
			}
		}
		
		int columnCount = columns.size();
		Object[][] data = new Object[keys.size()][columnCount];
		String[] columnNames = columns.toArray(new String[columnCount]);
		ColType[] types = new ColType[columnCount];
		
		for (int i = 0; i < keys.size(); i++) {
			data[i][0] = keys.get(i);
		}	
		
		columnNames[0] = keyName;
		types[0] = ColType.STRING;
		
		for (DataSet ds : sources) {
			DataSetMetaData md = ds.getMetaData();
			columnCount += ds.getColumnCount() - 1;
			
			int rows = ds.getRowCount();
			
			for (String colName : md.getColumns()) {
				int outCol = columns.indexOf(colName);
				// The key column is skipped because the first pass already filled column 0 with
				// the distinct key values.
				if (Strings.equals(colName, keyName) || outCol < 0) {
					continue;
				}
				
				types[outCol] = md.getColumnType(colName);

				for (int row = 0; row < rows; row++) {
					Object keyValue = ds.getValueAt(row, keyName);
					int outRow = keys.indexOf(keyValue);
					if (data[outRow][outCol] == null) {
						data[outRow][outCol] = ds.getValueAt(row, colName);
					}
				}
			}
		}
		return new ArrayDataSet(data, columnNames, types, new String[] { keyName });
	}	
	
	/**
	 * Join two or more {@link DataSet}s with a unique key which can span columns. The new {@link DataSet} 
	 * is constructed in memory and is not synchronised with any of the source {@link DataSet}s.
	 * 
	 * @param sources
	 * @return
	 */
	public static ArrayDataSet join(DataSet... sources) {
		// The key may span several columns, taken from the first source's getKeyColumns, and every
		// source must declare an equal key array with the same names in the same order. At least
		// one source is required because sources[0] is read before any check. Key types also come
		// from the first source.
		Map<List<Object>, Integer> keys = new HashMap<List<Object>, Integer>();
		String[] keyColumns = sources[0].getMetaData().getKeyColumns();
		int columnCount = keyColumns.length; // start number of columns at key columns length
		
		for (DataSet ds : sources) {
			if (! Arrays.equals(keyColumns, ds.getMetaData().getKeyColumns())) {
				throw new IllegalArgumentException("DataSources must share the same key");
			}
			columnCount += ds.getColumnCount() - keyColumns.length;
			
			int rows = ds.getRowCount();
			for (int row = 0; row < rows; row++) {
                // Arrays.asList gives a List whose equals and hashCode compare element by element,
                // so the key [1, "A"] from different sources lands on the same HashMap entry; the
                // stored value is its output row, assigned in first-seen order.
                List<Object> keyValues = Arrays.asList(ds.getKey(row));

				if (! keys.containsKey(keyValues)) {
					keys.put(keyValues, keys.size());
				}
			}
		}

        Object[][] data = new Object[keys.size()][columnCount];
        String[] columnNames = new String[columnCount];
		ColType[] types = new ColType[columnCount];

		//	copy in the key columns
		System.arraycopy(keyColumns, 0, columnNames, 0, keyColumns.length);
		for (int i = 0; i < keyColumns.length; i++) {
			types[i] = sources[0].getMetaData().getColumnType(sources[0].getMetaData().getColumnIndex(keyColumns[i]));
		}	
		// add keys to collection
		for (List<Object> key : keys.keySet()) {
			int i = keys.get(key);
			System.arraycopy(key.toArray(), 0, data[i], 0, keyColumns.length);
		}
		// this is the current output column
		int dataCol = keyColumns.length;
		for (DataSet ds : sources) {
			int rows = ds.getRowCount();
			int cols = ds.getColumnCount();
			
			// loop through columns in the input DataSet
			for (int col = 0; col < cols; col++) {
				
				// if the column is not a key column (which are already in the collection
				String colName = ds.getMetaData().getColumnName(col);
				if (! MArrays.contains(colName, keyColumns)) {
					
					columnNames[dataCol] = colName;
					types[dataCol] = ds.getMetaData().getColumnType(colName);
					
					// copy each row value to the new data structure
					for (int row = 0; row < rows; row++) {
						List<Object> keyValue = Arrays.asList(ds.getKey(row));
						int outRow = keys.get(keyValue);
						data[outRow][dataCol] = ds.getValueAt(row, colName);						
					}
					// increment data column
					dataCol++;
				}				
			}
		}
		return new ArrayDataSet(data, columnNames, types, keyColumns);
	}
	
	/**
	 * Merge two {@link DataSet}s based on a common {@link DataSet} key. The named columns in
	 * the right {@link DataSet} are copied into the matching rows of a copy of
	 * the left {@link DataSet}, into columns of the same name
	 * 
	 * @param left the {@link DataSet} receiving the additional fields, this instance is not modified
	 * @param right The {@link DataSet} providing the additional fields
	 * @param columns the columns to copy from the right {@link DataSet}
	 * @return a new {@link ArrayDataSet} containing the merged {@link DataSet}
	 */
	public static ArrayDataSet addColumns(DataSet left, DataSet right, String... columns) {
		// Copies left through ArrayDataSet.of and requires both sides to declare equal key column
		// arrays. For each row of the copy, it finds the matching index in the gathered right keys
		// and writes each named right column into that row, adding the column with the right
		// side's type if it is missing.
		ArrayDataSet ads = ArrayDataSet.of(left);
		MArrayList<Object> keys = new MArrayList<>();
		String[] keyColumns = left.getMetaData().getKeyColumns();
		
		
		if (! Arrays.equals(keyColumns, right.getMetaData().getKeyColumns())) {
			throw new IllegalArgumentException("DataSources must share the same key");
		}
		int rows = right.getRowCount();
		
		for (int row = 0; row < rows; row++) {
			Object[] keyValues = right.getKey(row);
			//TODO: this needs checking
			if (! keys.contains(keyValues)) { 
				keys.add(keyValues);
			}
		}
	
		int adsRows = ads.getRowCount();
		for (int i = 0; i < adsRows; i++) {
			Object[] keyValue = ads.getKey(i);
			int j = keys.indexOf(keyValue);
			
			for (String colName : columns) {
				// Column checks run inside the row loop, so when the copy has no rows, neither the
				// missing-column check nor column creation happens.
				if (! right.getMetaData().columnExists(colName)) {
					throw new IllegalArgumentException("Column " + colName + " does not exist in right data set");
				}
				
				if (! ads.getMetaData().columnExists(colName)) {
					ads.addColumn(colName, right.getMetaData().getColumnType(colName));
				}
				ads.setValueAt(right.getValueAt(j, colName), i, colName, false);
			}			
		}
		return ads;
	}
	
	
	
	/**
	 * Merge two {@link DataSet}s based on the values of a common column. The named columns in
	 * the right {@link DataSet} are copied into the matching rows of a copy of
	 * the left {@link DataSet}, into columns of the same name
	 * 
	 * 
	 * @param matchCol the common field to merge on
	 * @param left the {@link DataSet} receiving the additional fields, this instance is not modified
	 * @param right The {@link DataSet} providing the additional fields
	 * @param columns the columns to copy from the right {@link DataSet}
	 * @return a new {@link ArrayDataSet} containing the merged {@link DataSet}
	 */
	public static ArrayDataSet addColumns(String matchCol, DataSet left, DataSet right, String... columns) {
		// Matches rows by the value in matchCol using HashMap equality, so an Integer 7 and a Long
		// 7 do not match, while null matches null. For duplicate match values the first right row
		// wins: right rows (k=7, a=1) and (k=7, a=2) give a=1 to a left row with k=7. Left rows
		// without a match get null.
		ArrayDataSet ads = ArrayDataSet.of(left);
		Map<Object, Integer> keys = new HashMap<>();
		
		// loop through the source DataSet (right) get the keys for the new data
		int rows = right.getRowCount();
		for (int row = 0; row < rows; row++) {
			Object keyValue = right.getValueAt(row, matchCol);
			if (! keys.containsKey(keyValue)) {
				keys.put(keyValue, row);
			}
		}
	
		// need rows that were before the insert
		int adsRows = ads.getRowCount();
		for (int i = 0; i < adsRows; i++) {
			Object keyValue = ads.getValueAt(i, matchCol);
			Integer j = keys.get(keyValue);
			
			for (String colName : columns) {
				if (! right.getMetaData().columnExists(colName)) {
					throw new IllegalArgumentException("Column " + colName + " does not exist in right data set");
				}
				
				// New columns take the right side's type; with an empty left side no columns are
				// added and no missing-column error is raised.
				if (! ads.getMetaData().columnExists(colName)) {
					ads.addColumn(colName, right.getMetaData().getColumnType(colName));
				}
				ads.setValueAt(j == null ? null : right.getValueAt(j, colName), i, colName, false);
			}			
		}
		return ads;
	}	


	/**
	 * Append the sum of the field values for each row in <code>ds</code> to a column names totalName
	 */
	public static void calculateRowTotals(String totalName, ArrayDataSet ds, String... sumCols) {

		// The new column is CURRENCY with size 11 and scale 2 in its metadata only; totals are
		// stored unrounded.
		int i = ds.addColumn(totalName, ColType.CURRENCY);
		ds.getMetaData().setColumnSize(i, 11);
		ds.getMetaData().setColumnScale(i, 2);

		// Holds the last row index, so the inclusive loop covers every row, and an empty data set
		// gives -1 and no iterations.
		int rows = ds.getRowCount() - 1;
		
		for (int row = 0; row <= rows; row++) {
			BigDecimal total = BigDecimal.ZERO;

			for (String col : ds.getMetaData().getColumns()) {
				// With no sumCols every column is considered. Only cells holding BigDecimal are
				// added, so Integer or Double cells are ignored: a=1.50, b=2.25 and c="x" total
				// 3.75. A row with no BigDecimal cells gets ZERO.
				if (sumCols.length == 0 || MArrays.contains(col, sumCols)) {
					if (ds.getValueAt(row, col) instanceof BigDecimal) {
						BigDecimal value = (BigDecimal) ds.getValueAt(row, col);
						if (value != null) {
							total = total.add(value);
						}
					}
				}
			}
			ds.setValueAt(total, row, totalName, false);
		}
	}
	
	
	/**
	 * Append the sum of the field values for each row in <code>ds</code> to a column names total_c
	 * @param ds
	 * @param sumCols
	 */
	public static void calculateRowTotals(ArrayDataSet ds, String... sumCols) {
		calculateRowTotals("total_c", ds, sumCols);
	}
	
	
	/**
	 * Add a difference column between two columns in the same {@link DataSet}
	 * @param ds
	 */
	public static void calculateRowDifference(ArrayDataSet ds, ColType totalType, String aCol, String bCol, String totalName) {

		// Column size 11 and scale 2 are set whatever totalType is passed.
		int i = ds.addColumn(totalName, totalType);
		ds.getMetaData().setColumnSize(i, 11);
		ds.getMetaData().setColumnScale(i, 2);

		int rows = ds.getRowCount() - 1;
		
		for (int row = 0; row <= rows; row++) {
			// Cells must be Numbers or null, otherwise ClassCastException; null counts as zero.
			Number a = (Number) ds.getValueAt(row, aCol);
			Number b = (Number) ds.getValueAt(row, bCol);
			BigDecimal abd, bbd;
			if (a == null) {
				abd = BigDecimal.ZERO;
			} else if (a instanceof BigDecimal) {
				abd = (BigDecimal) a;
			} else {
				// Going through toString makes a Double 0.1 become exactly 0.1 rather than its
				// binary expansion; NaN or Infinity make the BigDecimal constructor throw
				// NumberFormatException. For example, a = 10 (Integer) and b = 2.5 give 7.5.
				abd = new BigDecimal(a.toString());
			}
			
			if (b == null) {
				bbd = BigDecimal.ZERO;
			} else if (b instanceof BigDecimal) {
				bbd = (BigDecimal) b;
			} else {
				bbd = new BigDecimal(b.toString());
			}
			
			 ds.setValueAt(abd.subtract(bbd), row, totalName, false);
		}
	}	
	
	
	/**
	 * Adds a summary row at the end of the DataSet. Labels the first column 
	 * as 'Total' and sums the <code>BigDecimal</code> values of each column in sumCols 
	 * (or of every column but the first if sumCols is empty). 
	 * <p>Note - This method modifies the supplied DataSet by adding a new row at 
	 * the end.</p>
	 * <p>See also {@link #calculateColumnTotal(DataSet, String)}
	 * 
	 * @param ds
	 * @param sumCols - a list of columns to display a summary in. Any other columns are ignored
	 */
	public static void calculateColumnTotals(ArrayDataSet ds, String... sumCols) {
		// The row is added first, so the index of the new row equals the original row count, and
		// the summing loop below never includes the total row itself.
		ds.addRow();
		
		int rows = ds.getRowCount() - 1;
		List<String> cols = ds.getMetaData().getColumnsList();
		
		// set label
		ds.setValueAt("Total", rows, cols.get(0), false);
		
		// for each column
		for (String col : cols) {
			// this field is to be summed
			
			if ((sumCols.length == 0 && ! Strings.equals(cols.get(0), col)) || MArrays.contains(col, sumCols)) {
				BigDecimal total = BigDecimal.ZERO;			
				for (int row = 0; row < rows; row++) { 
					if (ds.getValueAt(row, col) instanceof BigDecimal) {
						BigDecimal value = ((BigDecimal) ds.getValueAt(row, col));
						if (value != null) {
							total = total.add(value);
						} 
					} 
				}
				ds.setValueAt(total, rows, col, false);
			}
		}
	}
	
	/**
	 * Calculate the sum of the specified column.
	 * <p>If the column holds <code>BigDecimal</code> values, a <code>BigDecimal</code> is returned. 
	 * For other numeric columns a <code>Double</code> is returned</p>
	 * 
	 * @param <code>DataSet</code> to query
	 * @param colName - the column name to calculate the total from
	 * 
	 * @return A <code>Number</code> containing the sum of the column
	 * 
	 */
	public static Number calculateColumnTotal(DataSet ds, String colName) {
		// The arithmetic is chosen from the column's mapped class. BigDecimal columns (BIGDECIMAL,
		// CURRENCY, PERCENT_BIG_DECIMAL) sum exactly. Other Number classes sum as double and
		// return a Double, so long values above 2^53 can lose precision. String, Date, Boolean and
		// Character columns throw IllegalArgumentException. An empty data set returns ZERO or 0.0.
		int rows = ds.getRowCount();
		
		Class<?> cls = getColumnClass(ds.getMetaData().getColumnType(colName));
		if (cls == BigDecimal.class) {
			BigDecimal total = BigDecimal.ZERO;			
			for (int row = 0; row < rows; row++) { 
				if (ds.getValueAt(row, colName) instanceof BigDecimal) {
					BigDecimal value = ((BigDecimal) ds.getValueAt(row, colName));
					if (value != null) {
						total = total.add(value);
					} 
				} 
			}
			return total;
		} else if (Number.class.isAssignableFrom(cls)) {
			double total = 0d;			
			for (int row = 0; row < rows; row++) { 
				if (ds.getValueAt(row, colName) instanceof Number) {
					Number value = ((Number) ds.getValueAt(row, colName));
					if (value != null) {
						total += value.doubleValue();
					} 
				} 
			}
			return total;			
		} else {
			throw new IllegalArgumentException("Incompatible column type");
		}
	}
	
	/**
	 * Only columns mapping to BigDecimal are accepted, and the type check runs before any change.
	 * Each BigDecimal cell is replaced by its negation while null and other cells are left
	 * untouched, so two calls restore the original values.
	 */
	public static void negateValues(DataSet ds, String colName) {
		int rows = ds.getRowCount();
		
		Class<?> cls = getColumnClass(ds.getMetaData().getColumnType(colName));
		if (cls == BigDecimal.class) {			
			for (int row = 0; row < rows; row++) { 
				if (ds.getValueAt(row, colName) instanceof BigDecimal) {
					BigDecimal value = ((BigDecimal) ds.getValueAt(row, colName));
					if (value != null) {
						value = value.negate();
					}
					ds.setValueAt(value, row, colName, true);
				}
			}
		} else {
			throw new IllegalArgumentException("Incompatible column type");
		}
	}	
	
	/**
	 * Returns the shared empty {@link DataSet} instance.
	 * 
	 * @return
	 */
	public static DataSet getEmptyDataSet() {
		return EmptyDataSet.INSTANCE;
	}	
	
	//****************** DataSet load and save methods *****************
	
	@Worker
	public static void load(DataSet ds) throws DataSetException {
		// Calls prepare directly with no lock and no initialisation check; lockAndLoad is the
		// synchronized path.
		ds.prepare();
	}
	
	
	@Worker	
	public static void load(Connection con, DataSet ds) throws DataSetException, SQLException {
		// The adapter is found through wrappers and then cast without a check: an adapter of
		// another class throws ClassCastException, and a missing adapter gives a
		// NullPointerException at setConnection. The connection is set before prepare runs.
		DataAdapter da = getDataAdapter(ds);
		((PgSQLDataAdapterBase) da).setConnection(con);
		ds.prepare();
	}	
	
	
	@Worker
	public static void save(DataSet ds) throws DataSetException {
		// The persistent data set may sit under any depth of DataSetWrapper; without one,
		// IllegalArgumentException is thrown. If it has no adapter, the method returns without
		// saving anything.
		PersistentDataSet<?> pds = getPersistantDataSet(ds);
		if (pds == null) {
			throw new IllegalArgumentException("The data set does not support save");
		}
		DataAdapter da = pds.getDataAdapter();
		if (da != null) {
			da.saveAll(pds);
		}
	}
	
	
	@Worker
    public static void save(Connection con, DataSet ds) throws DataSetException, SQLException {
		PersistentDataSet<?> pds = getPersistantDataSet(ds);
		if (pds == null) {
			throw new IllegalArgumentException("The data set does not support save");
		}
		DataAdapter da = pds.getDataAdapter();
		// Unlike load(Connection, DataSet), a different adapter class is not rejected: it simply
		// saves without receiving con.
		if (da instanceof PgSQLDataAdapterBase) {
			((PgSQLDataAdapterBase) da).setConnection(con);
		}
		if (da != null) {
			da.saveAll(pds);
		}
	}	
	
	
	/**
	 * Locks the {@link DataSet} ensuring that only one thread loads the data at any time, and reloads
	 * the data. Only persistent data sets are reloaded; an {@link EmptyDataSet} is returned unchanged.
	 * @see #lockAndLoad(DataSet, boolean)
	 * @param ds - the DataSet
	 * @throws DataSetException if the DataSet cannot be refreshed
	 */
	@Worker
	public static <D extends DataSet> D refresh(D ds) throws DataSetException {
		// A persistent data set, found directly or through wrappers, is force-reloaded. The lock
		// and prepare call use ds itself, the outer wrapper, not the unwrapped set. An
		// EmptyDataSet comes back unchanged, and anything else throws DataSetException.
		PersistentDataSet<?> pds = getPersistantDataSet(ds);
		if (pds != null) {
			lockAndLoad(ds);
			return ds;
		} 
		if (ds instanceof EmptyDataSet) {
			return ds;
		}
		throw new DataSetException("Unable to refresh data model "
				+ ds.getClass().getName());
	}
	
	
	/**
	 * 
	 * DataSet is reloaded regardless of {@link DataSet#isInitialised()}
	 * 
	 * @param ds - the DataSet
	 * @throws DataSetException
	 */
	
	@Worker
	public static <D extends DataSet> D refreshUnSafe(D ds) throws DataSetException {
		// Unlike refresh, any data set is force-reloaded under its loading lock, and
		// non-persistent sets never cause an exception.
		PersistentDataSet<?> pds = getPersistantDataSet(ds);
		if (pds != null) {
			lockAndLoad(ds);
		} else {
			lockAndLoad(ds);
		}
		return ds;
	}
	
	/**
	 * locks the DataSet and loads the DataSet if {@link DataSet#isInitialised()} is false or force = true
	 * @param ds
	 * @param force
	 * @throws DataSetException
	 */
	@Worker
	public static void lockAndLoad(DataSet ds, boolean force) throws DataSetException {
		// Synchronizing on the metadata's loading lock serializes loads of the same data set.
		// Because isInitialised is tested inside the lock, a second thread that waited with force
		// false finds the set already initialised and skips the reload.
		synchronized (ds.getMetaData().getLoadingLock()) {
			if (force || !ds.isInitialised()) {
				load(ds);
			}
		}
	}
	
	@Worker
	public static void lockAndLoad(Connection con,  DataSet ds) throws SQLException, DataSetException {
		// Always reloads through the given connection, with no isInitialised check.
		synchronized (ds.getMetaData().getLoadingLock()) {
			load(con, ds);
		}
	}
	
	@Worker
	public static <DS extends DataSet> DS lockAndLoad(DS ds) throws DataSetException {
		// Always forces the reload and returns the same instance so calls can be chained.
		lockAndLoad(ds, true);
		return ds;
	}
	
	public static <DS extends DataSet> DS loadNew(DS ds) throws DataSetException {
		// After a forced load, an empty data set gets one row inserted from getDefaultValues, so
		// callers editing a new record start from a row of defaults.
		lockAndLoad(ds, true);
		if (ds.getRowCount() <= 0) {
			ds.insert(ds.getDefaultValues());
		}
		return ds;
	}
	
	public static <DS extends DataSet> DS loadNew(Connection con, DS ds) throws DataSetException, SQLException {
		// Same as loadNew(DS), but the load goes through the given connection.
		lockAndLoad(con, ds);
		if (ds.getRowCount() <= 0) {
			ds.insert(ds.getDefaultValues());
		}
		return ds;
	}	
	
	@Worker
	public static  <R extends PRow, T extends PersistentDataSet<R>> T saveAndRefresh(T ds) throws DataSetException {
		// Saves through the set's own adapter when one exists, then force-reloads; with no adapter
		// only the reload happens.
		DataAdapter da = ds.getDataAdapter();
		if (da != null) {
			da.saveAll(ds);
		}
		lockAndLoad(ds);
		return ds;
	}
	
	@Worker
	public static  <T extends DataSet> T saveAndRefresh(T ds) throws DataSetException {
		// Requires a persistent data set somewhere in the wrapper chain. The unwrapped set is
		// saved, then ds as passed, wrapper included, is force-reloaded.
		PersistentDataSet<?> pds = getPersistantDataSet(ds);
		if (pds != null) {
		} else {
			throw new IllegalArgumentException("The data set does not support save");
		}
		save(pds);
		lockAndLoad(ds);
		return ds;
	}	
	
	//****************** DataSet discovery methods *******************
	
	public static Sortable getSortable(Object obj) {
		// Walks the wrapper chain from the outside in and returns the first layer that is
		// Sortable; null or a chain without one gives null.
		if (obj instanceof Sortable) {
			return (Sortable) obj;
		} 
		if (obj instanceof DataSetWrapper) {
			return getSortable(((DataSetWrapper) obj).getDataSet());
		}
		return null;		
	}
	
	public static Projector getProjector(Object obj) {
		// Same outside-in search as getSortable, looking for a Projector.
		if (obj instanceof Projector) {
			return (Projector) obj;
		}
		if (obj instanceof DataSetWrapper) {
			return getProjector(((DataSetWrapper) obj).getDataSet());
		}
		return null;
	}
	
	public static PersistentDataSet<?> getPersistantDataSet(Object obj) {
		// Returns the outermost PersistentDataSet in the wrapper chain, or null when there is
		// none.
		if (obj instanceof PersistentDataSet) {
			return (PersistentDataSet<?>) obj;
		}
		if (obj instanceof DataSetWrapper) {
			return getPersistantDataSet(((DataSetWrapper) obj).getDataSet());
		}		
		return null;
	}	
	
	public static DataAdapter getDataAdapter(Object obj) {
		// Checks three cases in order: obj as an adapter, obj as a persistent set, then obj as a
		// wrapper whose chain contains a persistent set. A wrapper with no persistent set
		// underneath gives null.
		if (obj instanceof DataAdapter) {
			return (DataAdapter) obj;
		} 
		if (obj instanceof PersistentDataSet) {
			return ((PersistentDataSet<?>) obj).getDataAdapter();
		}
		if (obj instanceof DataSetWrapper) {
			PersistentDataSet<?> pds = getPersistantDataSet(((DataSetWrapper) obj).getDataSet());
			if (pds != null) {
				return pds.getDataAdapter();
			}
			return null;
		}
		return null;
	}

	public static <T extends DataSet> T getDataSetOfType(Object obj, Class<T> type) {
		// isInstance is tested before unwrapping, so a wrapper that is itself of the requested
		// type is returned rather than anything inside it; null gives null.
		if (type.isInstance(obj)) {
			return (T) obj;
		} 
		if (obj instanceof DataSetWrapper) {
			return getDataSetOfType(((DataSetWrapper) obj).getDataSet(), type);
		}
		return null;
	}
	
	
	//-------------------------------------------------------------------------
	
	public static void tableToSTDOUT(TableModel model) {
		
		// Prints one header line and one line per row, each field followed by a comma including
		// the last. Values are not quoted, and null cells print as "null" through
		// StringBuilder.append.
		StringBuilder sbh = new StringBuilder();
		
		for (int j = 0; j < model.getColumnCount(); j++) {
			sbh.append(model.getColumnName(j));
			sbh.append(",");
		}
		System.out.println(sbh.toString());
		for (int i = 0; i < model.getRowCount(); i++) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < model.getColumnCount(); j++) {
				sb.append(model.getValueAt(i, j));
				sb.append(",");
			}
			System.out.println(sb.toString());
		}
	}

	public static void copyRow(DataSet from, int fromRow, DataSet to, int toRow, String... skip) {
		// Walks the source's columns, so every column not listed in skip must also exist in the
		// target; values go to the same column name in toRow.
		for (String colName :  from.getMetaData().getColumnsList()) {
			if (! MArrays.contains(colName, skip)) {
				to.setValueAt(from.getValueAt(fromRow, colName), toRow, colName, true);
			}
		}
	}


	@Deprecated
	public static Number calculateTotalLong(DataSet model, int[] rows, int column) {
		// Each value is truncated to long before adding, so 1.9 and 2.9 total 3; null counts as 0,
		// and a non-Number cell throws ClassCastException.
		Long total = 0l;
		
		for (int row : rows) {
			Number value = (Number) model.getValueAt(row, column);
			
			if (value == null) {
				value = 0.0;
			}
			total += value.longValue();
		}
		return total;
	}
	
	@Deprecated
	public static Number calculateTotalDouble(DataSet model, int[] rows, int column) {
		// Adds each value's doubleValue, with null counted as 0.0.
		Double total = 0d;
		
		for (int row : rows) {
			Number value = (Number) model.getValueAt(row, column);
			
			if (value == null) {
				value = 0.0;
			}
			total += value.doubleValue();
		}
		return total;
	}
	
	@Deprecated
	public static BigDecimal calculateTotalBigDecimal(DataSet model, int[] rows, int column) {
		// Cells must be BigDecimal or null, otherwise ClassCastException; a repeated row index is
		// counted twice.
		BigDecimal total = BigDecimal.ZERO;
		
		for (int row : rows) {
			BigDecimal value = (BigDecimal) model.getValueAt(row, column);
			
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			total = total.add(value);
		}
		return total;
	}
	
	
	/**
	 * Sums every row by column name, with the same null and type rules as the index-based version.
	 */
	public static BigDecimal calculateTotalBigDecimal(DataSet model, String column) {
		BigDecimal total = BigDecimal.ZERO;
		
		int rows = model.getRowCount();
		for (int row = 0; row < rows; row++) {
			BigDecimal value = (BigDecimal) model.getValueAt(row, column);
			
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			total = total.add(value);
		}
		return total;
	}
	
	/**
	 * Sums only the listed rows, so a repeated index is added twice.
	 */
	public static BigDecimal calculateTotalBigDecimal(DataSet model, int[] rows, String column) {
		BigDecimal total = BigDecimal.ZERO;
		
		for (int row : rows) {
			BigDecimal value = (BigDecimal) model.getValueAt(row, column);
			
			if (value == null) {
				value = BigDecimal.ZERO;
			}
			total = total.add(value);
		}
		return total;
	}	
		
	//-------------------------------------------------------------------------
	public static String toString(DataSet ds, ColumnFormatter format, String...columns) {
		// An empty column list means all columns. Widths come from calculateMaxFieldSize over the
		// whole data set, raised to at least 1 and at least the column name length; a name missing
		// from the metadata gets its own length. Two format strings are built, one for the header
		// and one for the data rows.
		DataSetMetaData md = ds.getMetaData();
		
		if (columns.length == 0) {
			columns = md.getColumnsList().toArray(new String[0]);
		}
		
		// calculate table dimensions	
		int cols = columns.length;
		int[] sizes = DataUtils.calculateMaxFieldSize(ds);
		int[] tableSizes = new int[cols];
		for (int i = 0; i < cols; i++) {
			int colIndex = md.getColumnIndex(columns[i]);
			if (colIndex >= 0) {
				tableSizes[i] = sizes[colIndex];
			} else {
				tableSizes[i] = columns[i].length();
			}
			if (tableSizes[i] <= 0) {
				tableSizes[i] = 1;
			}
			tableSizes[i] = Math.max(tableSizes[i], columns[i].length());
			
		}
		
		// build the formater sting
		StringBuilder fb = new StringBuilder();
		StringBuilder fbt = new StringBuilder();
		for (int i = 0; i < cols; i++) {
			int colIndex = md.getColumnIndex(columns[i]);
			// For DOUBLE with width 8 and scale 2 the data pattern is "%8.2f ", right-aligned with
			// the column scale. Other non-numeric types become "%-W.Ws", left-aligned and cut to W
			// characters. Percent types add a literal % after the value.
			switch (md.getColumnType(colIndex)) {
			case BIGDECIMAL:
			case DOUBLE:
			case FLOAT:
				fb.append('%').append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('f').append(' ');
				fbt.append("%-").append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('s').append(' ');
				break;
			case CURRENCY:
				// Currency cells get a fixed currency symbol before the number, and the header
				// pattern gets a leading space to match.
				fb.append("\u00a3").append('%').append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('f').append(' ');
				fbt.append(" ").append("%-").append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('s').append(" ");
				break;
			case PERCENT_DOUBLE:
			case PERCENT_BIG_DECIMAL:
				fb.append('%').append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('f').append("%% ");
				fbt.append("%-").append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('s').append("%% ");
				break;
			default:
				fb.append("%-").append(tableSizes[i]).append('.').append(tableSizes[i]).append('s').append(' ');
				fbt.append("%-").append(tableSizes[i]).append('.').append(md.getColumnScale(colIndex)).append('s').append(" ");
			}
		}
		fb.append('\n');
		fbt.append('\n');

		String formatStr = fb.toString();
		StringBuilder table = new StringBuilder();
		System.out.println(formatStr);
		
		// build table
		table.append(String.format(fbt.toString(), (Object[]) columns));
		for (int i = 0; i < ds.getRowCount(); i++) {
			Object[] values = new Object[cols];
				for (int j = 0; j < cols; j++) {
					values[j] = ds.getValueAt(i, columns[j]);
					if (values[j] == null && values[j] instanceof String) {
						values[j] = "--";
					}
				}
			// Each row is formatted with the data pattern, so a cell whose class does not fit its
			// conversion, such as an Integer under %f, throws IllegalFormatConversionException;
			// null cells print as "null".
			table.append(String.format(formatStr, values));
		}
		return table.toString();
	}

	/**
	 * 
	 * @param ds
	 * @param columns
	 * @param p
	 * @throws IOException 
	 * @deprecated - use {@link DataSetExportUtils.exportCSV} instead
	 * 
	 */
	@Deprecated
	public static File exportCSV(DataSet ds, File file, List<String> columns, IProgress p) throws IOException {
		
		// FileWriter truncates an existing file and uses the platform default charset. If the
		// constructor throws, the finally block never runs. Once writing begins, the file is
		// closed and progress is set to 100 of 100 even when an exception escapes.
		int rows = ds.getRowCount();
		p.updateMessage("Opening File");
		FileWriter writer = new FileWriter(file);

		try {
			p.updateMessage("Writing data, Please wait...");
			writer.write(CSVParser.getPrettyHeader(ds, columns));
			writer.write("\n");
			
			for (int row = 0; row < rows; row++) {
				p.updateProgress(row + 1, rows);
				writer.write(CSVParser.toString(ds, row, columns));
				writer.write("\n");
			}	
			return file;
		} finally {
			p.updateMessage("Closing file");
			writer.close();
			p.updateProgress(100L, 100L);
		}
	}
	
	@Deprecated
	public static void exportCSV(DataSet ds, Writer writer, List<String> columns, IProgress p) throws IOException {
		// Wraps writer in a CSVWriter; no close or flush is called here, so the caller keeps
		// ownership of writer.
		exportCSV(ds, new CSVWriter(writer), columns, p);
	}

	@Deprecated
	public static void exportCSV(DataSet ds, CSVWriter writer, List<String> columns, IProgress p) throws IOException {
		// Writes one header record, then one record per row, reporting row + 1 of the row count as
		// progress.
		p.updateMessage("Writing data, Please wait...");
		writer.writeNext(DataSetExportUtils.getHeader(ds, columns));
		
		int rows = ds.getRowCount();
		for (int row = 0; row < rows; row++) {
			p.updateProgress(row + 1, rows);
			writer.writeNext(DataSetExportUtils.toStrings(ds, row, columns));
		}
	}
	
	/**
	 * @deprecated use {@link DataSetExportUtils#exportCSV(IProgress, File, DataSetExportUtils.ExportDataSet)} instead
	 * @param ds
	 * @param file
	 * @param columns
	 * @param columnNames
	 * @param p
	 * @return file
	 * @throws IOException
	 */	
	@Deprecated
	public static File exportCSV(DataSet ds, File file, List<String> columns, List<String> columnNames, IProgress p)
			throws IOException {
		// Uses DataSetStringConverter.Default to turn values into text.
		return exportCSV(ds, file, columns, columnNames, new DataSetStringConverter.Default(), p);
	}		

	/**
	 * @deprecated use {@link DataSetExportUtils#exportCSV(IProgress, File, DataSetExportUtils.ExportDataSet)} instead
	 * @param ds
	 * @param file
	 * @param columns
	 * @param columnNames
	 * @param conv
	 * @param p
	 * @return
	 * @throws IOException
	 */
	@Deprecated
	public static File exportCSV(DataSet ds, File file, List<String> columns, List<String> columnNames, DataSetStringConverter conv,  IProgress p) throws IOException {
		// Bundles the data set, columns, names and converter into an ExportDataSet for
		// DataSetExportUtils.exportCSV, which produces the returned file.
		return DataSetExportUtils.exportCSV(p, file, new DataSetExportUtils.ExportDataSet(ds, columns, columnNames, conv));
	}	
	
	/**
	 * Compare the keys for ds[i] and ds[j]. This method returns a negative value if the key i
	 * is smaller, a positive value if it is larger and 0 if it the same. 
	 * 
	 * <p>
	 * This uses comparable, if the object keys are not instances of Comparable 
	 * then the toString value is used.
	 * 
	 * 
	 * @param ds the data set to get the keys from
	 * @param i row index to compare
	 * @param j row index to compare
	 * @return
	 */
	public static int compareKeys(DataSet ds, int i, int j) {
		// Compares keys element by element, and the first difference decides the result: [1, "B"]
		// against [1, "A"] ties on 1 and returns "B".compareTo("A"), a positive value. Iteration
		// follows i's key length, so a shorter j key throws ArrayIndexOutOfBoundsException. A
		// Comparable element given an element of another class may throw ClassCastException.
		Object[] ikeys = ds.getKey(i);
		Object[] jkeys = ds.getKey(j);
		
		for (int x = 0; x < ikeys.length; x++) {
			Object ei = ikeys[x];
			Object ej = jkeys[x];
			
			Objects.requireNonNull(ei, "Cannot compare null keys");
			Objects.requireNonNull(ej, "Cannot compare null keys");
			
			int comp;
			if (ei instanceof Comparable) {
				comp = ((Comparable) ei).compareTo(ej);
			} else {
				// Elements that are not Comparable are ordered by their toString text.
				comp = Objects.toString(ei).compareTo(Objects.toString(ej));
			}
			if (comp != 0) {
				return comp;
			}
		}
		return 0;
	}
	
	public static Object getLock(DataSet ds) {
		// A wrapper supplies its own lock, and a plain data set serves as its own lock; this is a
		// different object from the metadata loading lock used by lockAndLoad.
		return ds instanceof DataSetWrapper ? ((DataSetWrapper) ds).getLock() : ds;
	}

	
	public static ArrayDataSet union(DataSet base, DataSet... sets) {
		// The output copies base's metadata and receives rows from base first, then from each set
		// in argument order, with no removal of duplicates; every row streamed by
		// DataSetStream.forEach is passed to addRow.
		ArrayDataSet out = ArrayDataSet.of(base.getMetaData());
		DataSetStream.forEach(base, r -> out.addRow(r));
		for (DataSet d : sets) {
			DataSetStream.forEach(d, r -> out.addRow(r));
		}
		return out;
	}	
	
	/**
	 * Builds a new instance of cls and fills each field annotated with Column from the given row.
	 * The column name is chosen by Strings.coalesce of as() and value(). Every annotated field
	 * needs a matching column, otherwise IllegalArgumentException is thrown and the partly filled
	 * object is discarded.
	 */
	public static <T> T asPojo(Class<T> cls, DataSet dataSet, int row) {
		DataSetMetaData md = dataSet.getMetaData();
		List<Field> fields = ReflectUtils.annotatedFields(cls, Column.class);
		T o = ReflectUtils.newInstanceOrThrowRuntime(cls);
		for (Field f : fields) {
			Column annot = f.getAnnotation(Column.class);
			String colName = Strings.coalesce(annot.as(), annot.value());
			Class<?> type = f.getType();
			// setAccessible lets private fields be assigned.
			f.setAccessible(true);
			if (md.columnExists(colName)) {
				Object v = dataSet.getValueAt(row, colName);
				// Only LocalDate and LocalDateTime fields are converted, from java.sql.Date and
				// Timestamp cells; a cell of any other class for those fields throws
				// ClassCastException.
				if (type == LocalDate.class) {
					v = v == null ? null : ((java.sql.Date) v).toLocalDate();
				} else if (type == LocalDateTime.class) {
					v = v == null ? null : ((Timestamp) v).toLocalDateTime();
				}
				try {
					// Other field types take the cell as is, so an Integer cell for a Long field,
					// or null for a primitive field, makes Field.set fail and is rethrown with the
					// column name.
					f.set(o, v);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new IllegalArgumentException("While setting " + colName, e);
				}
			} else {
				throw new IllegalArgumentException("Missing column " + colName + " in data set " + dataSet.getClass().getName());
			}
		}		
		return o;
	}
	
}

/*
 * Holds a table in memory as a list of Object[] rows, one array slot per column in the metadata's
 * column order, and serves it through the DataSet operations of its parent class. Cell edits go
 * through setValueAt, which sets a bit in a BitSet at row * columnCount + column and fires a
 * cell-updated event. Row and column insertions and removals rebuild that bit set through
 * moveUpdated so the flags stay with their cells. Rows given as a fixed-size list are copied into
 * an ArrayList the first time an add or remove is refused. Static factories build empty sets,
 * copies and sets over given rows, and the nested KeyMap classes index rows by their key values.
 */
package uk.wellarix.mediamagic.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * This is an example of an non-persisting DataSet
 */
public class ArrayDataSet extends AbstractDataSet {

	/**
	 * Static so that the static copyRow can also log missing destination columns.
	 */
	private static final Logger log = MLogger.log(ArrayDataSet.class);

	/**
	 * Rows in display order, each with one slot per column at the metadata's column index; arrays
	 * given to addRow are stored as they are, not copied, so the caller shares the cells.
	 */
	private List<Object[]> data;

	/**
	 * One bit per cell at row * columnCount + column; with 4 columns, the cell at row 2, column 1
	 * is bit 9.
	 */
	private BitSet updated;

	/**
	 * Column name mapped to the label that decorateColumnName returns instead of the prettified
	 * name.
	 */
	private Map<String,String> displayNames;

	/**
	 * 
	 * @param data
	 *            the data as an array, not null
	 * @param colNames
	 * @param type
	 * @param key
	 */
	public ArrayDataSet(Object[][] data, String[] colNames, ColType[] type, String[] key) {
		DataSetMetaData md = getMetaData();
		// setData takes the same lock again; Java monitors are reentrant, so the nested lock does
		// not block.
		synchronized (md.getLoadingLock()) {
			setData(data,  colNames,  type,  key);
		}
	}

	/**
	 * create a data set backed by the given list of rows
	 * 
	 * @param data
	 * @param colNames
	 * @param type
	 * @param key
	 */
	public ArrayDataSet(List<Object[]> data, String[] colNames, ColType[] type, String[] key) {
		// The list is kept, not copied, so later changes the caller makes to it show in this set.
		DataSetMetaData md = getMetaData();
		synchronized (md.getLoadingLock()) {
			setData(data,  colNames,  type,  key);
		}
		setInitialised(true);
	}

	/**
	 * Leaves data, updated and displayNames null; each of factory assigns them before it returns.
	 */
	protected ArrayDataSet() {
		setInitialised(true);
	}

	public <T extends Enum<T>> ArrayDataSet(Class<T> key) {
		data = new ArrayList<>();
		updated = new BitSet();
		displayNames = new HashMap<>();
		// Key column names are the enum constant names in declaration order.
		getMetaData().setKeyColumns(toColumnNames(key));
		setInitialised(true);
	}

	/**
	 * create an empty data set
	 * 
	 * @param key
	 */
	public ArrayDataSet(String[] key) {
		data = new ArrayList<>();
		updated = new BitSet();
		displayNames = new HashMap<>();
		getMetaData().setKeyColumns(key);
		setInitialised(true);
	}

	/**
	 * create an empty data set with given meta data
	 * 
	 * @param mdIn
	 */
	protected ArrayDataSet(DataSetMetaData mdIn) {
		super(mdIn);
		data = new ArrayList<>();
		updated = new BitSet();
		displayNames = new HashMap<>();
		setInitialised(true);
	}

	/**
	 * create a copy of the given data set
	 * 
	 * @param ds
	 */
	protected ArrayDataSet(ArrayDataSet ds) {
		// Rows are cloned one level deep, so the copy has its own arrays but shares the cell
		// objects.
		copy(ds);
		setInitialised(true);
	}

	/**
	 * sort this dataset on the given column using the given comparator
	 * 
	 * @param column
	 * @param comp
	 */
	public <T> void sort(String column, Comparator<T> comp) {
		// An unknown column gives a negative index, which is reported with the list of known
		// columns.
		int columnIndex = getMetaData().getColumnIndex(column);
		if (columnIndex < 0)
			throw new ArrayIndexOutOfBoundsException(
					"Column " + column + " not in " + getMetaData().getColumnsList().toString());
		// The cast to T is unchecked, so a cell of another type fails with ClassCastException
		// inside the comparator during the sort.
		Comparator<Object[]> c = Comparator.comparing(a -> (T) a[columnIndex], comp);
		data.sort(c);
	}

	/**
	 * comparators[k] orders the k-th key column, so the array needs at least as many entries as
	 * there are key columns; extra entries are ignored.
	 */
	public void sortByKey(Comparator... comparators) {
		DataSetMetaData md = getMetaData();
		String[] keys = md.getKeyColumns();
		// The per-column comparators are chained with thenComparing, so the first key decides and
		// later keys only break ties: with keys {A, B}, rows compare on A, then on B where A is
		// equal.
		Comparator<Object[]> c = IntStream.range(0, keys.length)
		.mapToObj(k -> {
			int i = md.getColumnIndex(keys[k]);
			return Comparator.<Object[], Object>comparing(a -> a[i], comparators[k]);
		})
		.reduce(Comparator::thenComparing)
		.orElse(null);
		// reduce is empty only when there are no key columns, and the order is then left as it is.
		if (c == null)
			return; // no keys present
		data.sort(c);
	}

	@SuppressWarnings("unchecked")
	public void sortByKey(Comparator<String> comparator) {
		DataSetMetaData md = getMetaData();
		// Every key column is compared by its string form, so numbers order as text: "10" sorts
		// before "9" under natural order. Null cells reach the comparator as null.
		Comparator<Object[]> c = Arrays.stream(md.getKeyColumns())
		.mapToInt(md::getColumnIndex)
		.mapToObj(i -> {
			return Comparator.<Object[], String>comparing(a -> a[i] == null ? null : a[i].toString(), comparator);
		})
		.reduce(Comparator::thenComparing)
		.orElse(null);
		if (c == null)
			return; // no keys present
		data.sort(c);


	}
	
	public void clearData() {
		int oldRows = data.size();
		data.clear();
		updated.clear();
		// Fires even for an empty set, with the range (0, 0).
		fireRowsDeleted(0, oldRows);
	}


	/**
	 * rowIndex must lie in 0..rowCount-1; otherwise the list removal throws before any flag or
	 * event changes.
	 */
	public void removeRow(int rowIndex) {
		try {
			data.remove(rowIndex);
		} catch (UnsupportedOperationException uoe) {
			// A fixed-size list from Arrays.asList refuses removal, so it is copied into an
			// ArrayList once and the removal is retried.
			data = new ArrayList<>(data);
			data.remove(rowIndex);
		}
		int columns = getColumnCount();
		// Drops the removed row's flags and moves later rows up one row: with 3 columns and
		// rowIndex 1, bit 4 is dropped, bit 7 becomes 4 and bit 2 stays.
		moveUpdated(i -> i / columns == rowIndex ? -1 : i / columns > rowIndex ? i - columns : i);
		fireRowsDeleted(rowIndex, rowIndex);
	}


	/**
	 * override this method to get other data
	 * 
	 * @param data
	 */
	protected void setData(List<Object[]> data) {
	}


	protected void setData(Object[][] data, String[] colNames, ColType[] type, String[] key) {
		// Arrays.asList keeps the caller's array as backing store, so until an add or remove
		// replaces the list, sorting writes through to that array.
		setData(Arrays.asList(data), colNames, type, key);
	}
	public static ArrayDataSet of(Collection<Object[]> data, DataSetMetaData md) {
		ArrayDataSet ds = new ArrayDataSet();
		ds.getMetaData().copy(md);

		// A null collection gives an empty set; otherwise the rows are copied into a new list
		// while the row arrays themselves are shared.
		if (data == null)
			ds.data = new ArrayList<>();
		else
			ds.data = new ArrayList<>(data);
		ds.updated = new BitSet();
		ds.displayNames = new HashMap<>();

		ds.setInitialised(true);
		return ds;
	}
	
	protected void setData(List<Object[]> data, String[] colNames, ColType[] type, String[] key) {
		synchronized (getMetaData().getLoadingLock()) {
			// Keeps the given list itself and drops any earlier update flags and display names.
			if (data == null)
				this.data = new ArrayList<>();
			else
				this.data = data;
			updated = new BitSet();
			displayNames = new HashMap<>();

			int[] columnScale = new int[colNames.length];
			int[] columnSize = new int[colNames.length];

			boolean[] writable = new boolean[colNames.length];
			// Every column starts writable with size Integer.MAX_VALUE / 2 and scale 2, whatever
			// its type.
			Arrays.fill(writable, true);

			Arrays.fill(columnSize, Integer.MAX_VALUE / 2);
			Arrays.fill(columnScale, 2);

			getMetaData().init(colNames, writable, type, columnSize, columnScale);

			getMetaData().setKeyColumns(key);

			setInitialised(true);
		}
	}


	protected void copy(ArrayDataSet ds) {
		this.data = new ArrayList<>(ds.data.size());
		for (Object[] row : ds.data)
			this.data.add(row.clone());
		// The flags are cloned so that later edits on either set do not mark the other; display
		// names are not carried over.
		this.updated = (BitSet) ds.updated.clone();
		this.displayNames = new HashMap<>();
		getMetaData().copy(ds.getMetaData());
	}




	/**
	 * Create a copy of the given data set
	 * 
	 * @param ds
	 * @return
	 */
	public static ArrayDataSet of(DataSet ds) {
		// Starts from an empty Object[0][], so the first addRow meets the fixed-size list,
		// replaces it with an ArrayList and then appends.
		ArrayDataSet ads = new ArrayDataSet(new Object[0][], ds.getMetaData().getColumns(), ds.getMetaData().columnType, ds.getMetaData().getKeyColumns());
		DataSetMetaData md = ads.getMetaData();
		DataSetMetaData cmd = ds.getMetaData();
		// The constructor gave every column size Integer.MAX_VALUE / 2 and scale 2, so the
		// source's size, scale and capitalisation are copied column by column.
		for (String col : md.getColumnsList()) {
			md.setColumnSize(col, cmd.getColumnSize(col));
			md.setColumnScale(col, cmd.getColumnScale(col));
			if (cmd.isCapitalised(col))
				md.setCapitalised(col);
		}
		// Each cell is copied through setValueAt with userUpdate true, so every cell of the copy
		// is flagged updated and fires a cell-updated event.
		for (int i = 0; i < ds.getRowCount(); i++) {
			int j = ads.addRow();
			copyRow(ds, i, ads, j);
		}

		return ads;
	}

	/**
	 * Create an empty data set
	 * 
	 * @param md
	 * @return
	 */
	public static ArrayDataSet of(DataSetMetaData md) {
		ArrayDataSet ds = new ArrayDataSet();
		ds.getMetaData().copy(md);
		ds.updated = new BitSet();
		ds.displayNames = new HashMap<>();
		ds.data = new ArrayList<>();
		ds.setInitialised(true);
		return ds;
	}


	@Override
	public synchronized Object[] getDefaultValues() {
		// All null, one slot per column.
		return new Object[getColumnCount()];
	}

	/**
	 * Add a new row with default values at the end of the data set
	 * 
	 * @return tge index of the new row
	 */
	public int addRow() {
		return addRow(new Object[getColumnCount()]);
	}

	public int addRowAt(int rowIndex) {
		return addRow(rowIndex, new Object[getColumnCount()]);		
	}

	/**
	 * Add a new row as a copy of a row from another DataSet
	 * 
	 * @param ds
	 * @param r
	 * @return the index of the row
	 */
	public int addRow(DataSet ds, int r) {
		// copyRow logs and skips columns of ds that this set lacks; columns found only here stay
		// null.
		int rx = addRow(new Object[getColumnCount()]);
		copyRow(ds, r, this, rx);
		return rx;
	}

	public int addRow(Map<String, Object> values) {
		Object[] row = getDefaultValues();

		// Map keys that are not column names are ignored rather than rejected.
		for (Map.Entry<String, Object> e : values.entrySet()) {
			int col = getMetaData().getColumnIndex(e.getKey());
			if (col >= 0) {
				row[col] = e.getValue();
			}
		}
		return addRow(row);
	}


	public int addRow(DataSetRow r) {
		Object[] row = getDefaultValues();

		// Columns the row does not contain keep their null default.
		for (String col : getMetaData().getColumnsList()) {
			if (r.containsColumn(col)) {
				int colIndex = getMetaData().getColumnIndex(col);
				if (colIndex >= 0) {
					row[colIndex] = r.get(col);
				}
			}
		}
		return addRow(row);
	}

	public int addRow(Object[] values) {
		// The array is stored as given, so it must have exactly one slot per column; any other
		// length is rejected before anything changes.
		if (values.length != getColumnCount())
			throw new IllegalArgumentException("Column size mismatch");
		int oldRows = data.size();
		try {
			data.add(values);
		} catch (UnsupportedOperationException uoe) {
			data = new ArrayList<>(data);
			data.add(values);
		}
		fireRowsInserted(oldRows, oldRows);

		// oldRows is both the event range and the index of the appended row: on a set of 5 rows it
		// returns 5.
		return oldRows;
	}

	public int addRow(int rowIndex, Object[] values) {
		if (values.length != getColumnCount())
			throw new IllegalArgumentException("Column size mismatch");
		try {
			// rowIndex may run from 0 to rowCount; rowCount appends.
			data.add(rowIndex, values);
		} catch (UnsupportedOperationException uoe) {
			data = new ArrayList<>(data);
			data.add(rowIndex, values);
		}
		int columns = getColumnCount();
		// Flags of rows at or after rowIndex move down one row: with 3 columns and rowIndex 1, bit
		// 4 becomes 7 and bit 2 stays.
		moveUpdated(i -> i / columns >= rowIndex ? i + columns : i);
		fireRowsInserted(rowIndex, rowIndex);

		return rowIndex;
	}

	public int addColumn(String name, DataSet.ColType colType, int size, int scale) {
		int col = addColumn(name, colType);
		// Size and scale replace the Integer.MAX_VALUE and 0 that addColumnAt gives the new
		// column.
		getMetaData().setColumnSize(name, size);
		getMetaData().setColumnScale(name, scale);
		return col;
	}

	public int addColumn(String name, DataSet.ColType colType) {
		Objects.requireNonNull(name);
		Objects.requireNonNull(colType);
		// Appending makes the returned old column count equal to the new column's index.
		return addColumnAt(getColumnCount(), name, colType, Integer.MAX_VALUE, 0);
	}

	public int addColumnAt(int index, String name, DataSet.ColType colType, int size, int scale) {
		int col = addColumnAt(index, name, colType);
		getMetaData().setColumnSize(name, size);
		getMetaData().setColumnScale(name, scale);
		return col;
	}
	@Override
	public int addColumnAt(int index, String name, DataSet.ColType colType) {
		Objects.requireNonNull(name);
		Objects.requireNonNull(colType);
		
		int oldRows = data.size();
		// The old width is read before the metadata gains the column; both the row copy and the
		// flag remap need it.
		int oldColumns = getColumnCount();
		
		getMetaData().addColumnAt(index, name, colType, Integer.MAX_VALUE, 0);
		
		for (int rowIndex = 0; rowIndex < oldRows; rowIndex++) {
			Object[] original = data.get(rowIndex);
			// Each row gets a new array one slot wider with null at index: index 1 turns [a, b, c]
			// into [a, null, b, c].
			Object[] copy = new Object[oldColumns + 1];
			// Copy elements before the index
			System.arraycopy(original, 0, copy, 0, index);
			// Copy elements after the index
			System.arraycopy(original, index, copy, index + 1, oldColumns - index);
			data.set(rowIndex, copy);
		}
		// Lays each flag out again over the wider rows: with 3 old columns and index 1, bit 5 (row
		// 1, column 2) becomes 1*4 + 2 + 1 = 7, and bit 3 (row 1, column 0) becomes 4.
		moveUpdated(i -> i / oldColumns * (oldColumns + 1) + i % oldColumns + (i % oldColumns < index ? 0 : 1));
		fireDataStructureChanged(getRowCount());
		return oldColumns;
	}



	/**
	 * moves each update flag to the bit the position function gives, dropping it where that is negative
	 */
	private void moveUpdated(IntUnaryOperator position) {
		// Builds a fresh set instead of moving bits in place, so a moved flag cannot overwrite a
		// bit that has not been read yet.
		BitSet old = updated;
		updated = new BitSet();
		old.stream().map(position).filter(i -> i >= 0).forEach(updated::set);
	}

	@Override
	public boolean isUpdated(int rowIndex, String col) {
		int colIndex = getMetaData().getColumnIndex(col);
		// The bit position depends on the current column count: row * columnCount + column index.
		return updated.get(rowIndex * getColumnCount() + colIndex);
	}

	@Override
	public void setUpdated(int rowIndex, String col, boolean up) {
		int colIndex = getMetaData().getColumnIndex(col);
		updated.set(rowIndex * getColumnCount() + colIndex, up);
	}

	@Override
	public void setUpdated(boolean up) {
		// Sets or clears the flag of every existing cell; bits past the last row are left as they
		// are.
		for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
			for (int colIndex = 0; colIndex < getColumnCount(); colIndex++) {

				updated.set(rowIndex * getColumnCount() + colIndex, up);
			}
		}
	}

	/**
	 * set the display name if the code supplied name is not acceptable. to the
	 * end user.
	 * 
	 * @param colName
	 * @param displayName
	 */
	public void setDisplayName(String colName, String displayName) {
		// A later call for the same column replaces the label.
		displayNames.put(colName, displayName);
	}

	@Override
	public Object[] getKey(int row) {
		String[] keyCols = getMetaData().getKeyColumns();
		Object[] key = new Object[keyCols.length];
		for (int i = 0; i < key.length; i++) {
			// Read through getValueAt, so enum columns give enum constants and a row out of range
			// gives an all-null key.
			key[i] = getValueAt(row, keyCols[i]);
		}
		return key;
		
	}

	

	@Override
	public int getRowCount() {
		return data.size();
	}

	public static int getDefaultScale(ColType type) {
		// CURRENCY gives 2, DOUBLE and FLOAT 10, the BigDecimal types Integer.MAX_VALUE; any type
		// not listed throws.
		switch (type) {
		case CURRENCY:
			return 2;
		case DOUBLE:
			return 10;
		case FLOAT:
			return 10;
		case PERCENT_BIG_DECIMAL:
			return Integer.MAX_VALUE;
		case BIGDECIMAL:
			return Integer.MAX_VALUE;
		case ARRAY:
		case BOOLEAN:
		case CHAR:
		case DATE:
		case IMAGE:
		case INTEGER:
		case LONG:
		case SHORT:
		case STRING:
		case TIME:
		case INTERVAL:
		case TIMEINTERVAL:
		case TIMESTAMP:
		case VOLUME:
		case WEIGHT:
			return 0;
		default:
			throw new UnsupportedOperationException(type + " is not supported by scale");
		}
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public<T> T getValueAt(int rowIndex, String columnName) {
		int columnIndex = getMetaData().getColumnIndex(columnName);
		// A row outside 0..rowCount-1, or an unknown or too-wide column, returns null rather than
		// throwing.
		if (0 <= rowIndex && rowIndex < data.size()) {
			Object[] row = data.get(rowIndex);
			if (columnIndex >= 0 && columnIndex < row.length){
				// Enum columns hold a column-type value that is turned back into the enum on each
				// read, the reverse of enumToColumnType in setValueAt.
				if (getMetaData().isEnum(columnName))
					return (T) columnTypeToEnum(columnName, row[columnIndex]);
				return (T) row[columnIndex];
			}
		}
		return null;
	}

@Override
public void init() throws DataSetException {
	super.init();
}

@Override
public void delete(int index) throws DataSetException {
	throw new UnsupportedOperationException("This data sources does not support delete");
}

	@Override
	public int insert(Object[] values) {
		throw new UnsupportedOperationException("This data sources does not support insert");
	}

	@SuppressWarnings("resource")
	@Override
	public synchronized boolean isFlagSet(int row, Object flag) {
		// Only logs when debugging is on for the flag; the result is false in every case.
		if (isDebugOn(flag)) {
			log.atTrace().addArgument(row).addArgument(flag).log("entry isFlagSet({},{})");
			if (isDebugOn(STACK_TRACE))
				log.error(MLogger.formatStachTrace());
		}

		return false;
	}

	@Override
	public boolean saveRequired() {
		return false;
	}

	@Override
	public void setValueAt(Object newValue, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException {
		int columnIndex = getMetaData().getColumnIndex(columnName);
		// Unlike getValueAt, a bad row or an unknown column throws here, from the list lookup or
		// the array index.
		Object[] row = data.get(rowIndex);
		assert row != null;
		Object oldValue = row[columnIndex];
		if (isDebugOn(columnName)) {
			log.atTrace().addKeyValue("oldValie", oldValue)
			.addKeyValue("newValue", newValue)
			.addKeyValue("rowIndex",rowIndex)
			.addKeyValue("columnName",columnName)
			.addKeyValue("userUpdate",userUpdate)
			.log("entry setValueAt");
			if (isDebugOn(STACK_TRACE))
				log.error(MLogger.formatStachTrace());
		}
		// Enum values are converted to the stored column type, while the event still reports
		// newValue as given.
		if (getMetaData().isEnum(columnName))
			row[columnIndex] = enumToColumnType(columnName, newValue);
		else
			row[columnIndex] = newValue;
		// Marks the cell even when the new value equals the old one.
		setUpdated(rowIndex, columnName, true);
		fireCellUpdated(rowIndex, columnName, userUpdate, oldValue,newValue);

	}

	@Override
	public synchronized String decorateColumnName(String colName) {
		// A custom display name takes precedence over the prettified column name.
		if (displayNames.containsKey(colName))
			return displayNames.get(colName);
		return Strings.prettyString(colName);
	}

	public Iterator<Object[]> iterator() {
		// Iterates the live row list; changing the rows of an ArrayList while iterating can make
		// the iterator throw ConcurrentModificationException.
		return data.iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NAMES : ").append(getMetaData().getColumnsList().toString()).append("\n");
		sb.append("TYPES : ").append(Arrays.deepToString(getMetaData().columnType)).append("\n");

		sb.append("DATA  : ");
		for (Object[] s : data) {
			sb.append(Arrays.toString(s)).append("\n");
		}
		sb.append("\n");

		return sb.toString();
	}

	public <T,U,R> void setValueAt(int row, String name, String aCol, String bCol, BiFunction<T, U, R> func) {
		T a = getValueAt(row, aCol);
		U b = getValueAt(row, bCol);
		R value;
		// If either source cell is null the target gets null without calling func: a = 2, b = null
		// stores null. userUpdate is false, but the cell is still flagged updated.
		if (a == null)
			value = null;
		else if (b == null)
			value = null;
		else
			value = func.apply(a, b);
		setValueAt(value, row, name, false);
	}

	/**
	 * Copy the contents of a row from one DataSet to another
	 * 
	 * @param from
	 * @param fromRow
	 * @param to
	 * @param toRow
	 * @param skip
	 */
	public static void copyRow(DataSet from, int fromRow, DataSet to, int toRow, String... skip) {
		// Columns are matched by name, so the two sets may order their columns differently.
		for (String colName : from.getMetaData().getColumnsList()) {
			// Columns named in skip are left untouched in the destination row.
			if (MArrays.contains(colName, skip))
				continue;
			if (!to.getMetaData().columnExists(colName))
				log.info("Column {} does not exist in destination", colName);
			else
				to.setValueAt(from.getValueAt(fromRow, colName), toRow, colName, true);
		}
	}

	/**
	 * Order the data set by columns
	 * 
	 * @param nullsFirst
	 * @param columns
	 */
	public void orderBy(boolean nullsFirst, String... columns) {
		// With no columns the order is left unchanged.
		if (columns.length == 0)
			return;
		// An unknown column gives a negative index, which fails with
		// ArrayIndexOutOfBoundsException once two rows are compared.
		final int[] colIndex = new int[columns.length];
		for (int i = 0; i < colIndex.length; i++) {
			colIndex[i] = getMetaData().getColumnIndex(columns[i]);
		}
		data.sort(new Comparator<Object[]>() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(Object[] o1, Object[] o2) {
				for (int i = 0; i < colIndex.length; i++) {
					Object v1 = o1[colIndex[i]];
					Object v2 = o2[colIndex[i]];
					// One null and one non-null value decide at once through nullsFirst: with
					// nullsFirst true, a row holding null sorts before one holding 5.
					if (v1 == null && v2 != null) {
						return (nullsFirst ? -1 : 1);
					}
					if (v1 != null && v2 == null) {
						return (nullsFirst ? 1 : -1);
					}
					// Two nulls, or a value that is not Comparable, count as equal here, so the
					// next column decides.
					if (v1 instanceof Comparable) {
						int c = ((Comparable)v1).compareTo(v2);
						if (c != 0)
							return c;
					}
				}
				return 0;
			}

		});
	}

	public static <T extends Enum<T>> String[] toColumnNames(Class<T> e) {
		// Enum {ID, NAME} gives the column names [ID, NAME].
		T[] ens = e.getEnumConstants();
		String[] str = new String[ens.length];
		for (int i = 0; i < str.length; i++) {
			str[i] = ens[i].name();
		}
		return str;
	}

	/**
	 * Maps whole key tuples to row indexes in a TreeMap ordered by compareUnsafe, so keys match by
	 * value rather than by array identity. The map is a snapshot: rows added, removed or reordered
	 * later need add, remove or rebuildRowIndex to keep it in step.
	 */
	public static class KeyMap {

		private final TreeMap<Object[],Integer> indexes;

		
		public KeyMap(ArrayDataSet ds) {			
			// Arrays have no value equality, so a comparator is needed; key values at the same
			// position must be mutually Comparable or lookups throw ClassCastException.
			indexes = new TreeMap<>((Object[] a, Object[] b) ->{return compareUnsafe(a,b);});
			rebuildRowIndex(ds);
		}


		/**
		 * return the index from the key
		 * 
		 * @param key the full key
		 * @return the row index, or -1 if the key is not present
		 */
		public int getRowIndex(Object[] key) {
			// The key needs one value per key column, in key-column order.
			Integer i = indexes.get(key);
			return (i == null) ? -1 : i ;
		}

		/**
		 * compare two keys element by element, nulls sorting first
		 * 
		 * @param a
		 * @param b
		 * @return zero if a == b, a positive number if a > b or a a negative number if a < b
		 * @throws ClassCastException
		 */
		private static int compareUnsafe(Object[] a, Object[] b) {
			// Only a's length is walked, so both keys are expected to be equally long.
			int len = a.length;
			for (int i = 0; i < len; i++) {
				// A null sorts before any non-null value.
				if (a[i] == null){
					return (b[i] == null) ? 0 : -1;
				} else if (b[i] == null){
					return 1;
				} else {
					@SuppressWarnings("unchecked")
					Comparable<Object> c = (Comparable<Object>) a[i];
					int r = c.compareTo(b[i]);
					if (r != 0)
						return r;
				}
			}
			return 0;
		}
		

		public void add(Object[] key, int row) {
			// An entry for an equal key is replaced, so each key keeps one row.
			indexes.put(key, row);


		}


		public void remove(Object[] key) {
			indexes.remove(key);
		}


		public void rebuildRowIndex(ArrayDataSet ds) {
			// Holds the data set's own monitor, the one its synchronized methods use, while
			// reading every row's key.
			synchronized (ds) {
				indexes.clear();
				int rows = ds.getRowCount();
				for (int r = 0; r < rows; r++) {
					// When rows share a key, the last row's index is the one left in the map.
					indexes.put(ds.getKey(r),r);
				}

			}
		}


	}
	
	
	/**
	 * Does the same job as KeyMap but keys on the Arrays.toString text of the key, so values need
	 * not be Comparable; values with the same text, such as Integer 1 and String "1", share one
	 * entry.
	 */
	public static class KeyMapX {
		private final TreeMap<String,Integer> indexes;

		public KeyMapX(ArrayDataSet ds) {			
			indexes = new TreeMap<>();
			rebuildRowIndex(ds);
		}


		/**
		 * return the index from the key
		 * 
		 * @param key the full key
		 * @return the row index, or -1 if the key is not present
		 */
		public int getRowIndex(Object[] key) {
			// The key {1, "a"} becomes "[1, a]"; each lookup is also printed to standard output.
			String k = Arrays.toString(key);
			Integer i = indexes.get(k);
			System.out.println("**** "+k+" -> "+i );
			return (i == null) ? -1 : i ;
		}

		public void add(Object[] key, int row) {
			indexes.put(Arrays.toString(key), row);
		}


		public void remove(Object[] key) {
			indexes.remove(Arrays.toString(key));			
		}


		public void rebuildRowIndex(ArrayDataSet ds) {
			synchronized (ds) {
				// Each rebuild prints a banner line to standard output.
				System.out.println("************************ REBUILDING INDEX ****************************************");
				indexes.clear();
				int rows = ds.getRowCount();
				for (int r = 0; r < rows; r++) {
					indexes.put(Arrays.toString(ds.getKey(r)), r);
				}

			}
		}
	}

}

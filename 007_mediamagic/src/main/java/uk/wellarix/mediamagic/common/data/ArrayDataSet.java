/*
 * Holds a table in memory as a list of Object[] rows, one slot per column in the order kept by the
 * inherited metadata, together with a BitSet of changed cells and a map of column display names.
 * Constructors, setData and the two of factories fill the rows and the metadata. Row additions,
 * column additions, value writes and clears change the list and then fire the matching data set
 * events. The row list may be fixed size (for example from Arrays.asList), so the methods that
 * grow or empty it fall back to a fresh ArrayList when the list refuses the change. Insert and
 * delete through the DataSet interface always throw, so rows are added only through addRow.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.BiFunction;

import uk.wellarix.mediamagic.common.utils.MArrays;
import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;

public class ArrayDataSet extends AbstractDataSet {

	/**
	 * Every row array must be as long as the column count: addRow checks this and addColumn widens
	 * each stored row.
	 */
	private List<Object[]> data;
	/**
	 * Cell (row, col) is bit row * getColumnCount() + col, so with 3 columns row 2, column 1 is
	 * bit 7; the position depends on the column count at the time of the call.
	 */
	private BitSet updated;
	/**
	 * Per-column labels that decorateColumnName returns in place of the prettified column name.
	 */
	private Map<String, String> displayNames;

	/**
	 * Creates a fully initialised Array data source
	 */
	public ArrayDataSet(Object[][] data, String[] colNames, DataSet.ColType[] type, String[] key) {
		// setInitialised(true) is reached inside setData, so this constructor does not call it
		// itself.
		DataSetMetaData md = getMetaData();
		synchronized (md.getLoadingLock()) {
			setData(data, colNames, type, key);
		}
	}

	/**
	 * Creates a fully initialised Array data source
	 */
	public ArrayDataSet(List<Object[]> data, String[] colNames, DataSet.ColType[] type, String[] key) {
		DataSetMetaData md = getMetaData();
		synchronized (md.getLoadingLock()) {
			setData(data, colNames, type, key);
		}
		setInitialised(true);
	}

	/**
	 * The row list, the BitSet and the display name map stay null here, so the of(Collection,
	 * DataSetMetaData) factory assigns all three before returning.
	 */
	protected ArrayDataSet() {
		setInitialised(true);
	}

	/**
	 * Creates an empty array data set This is a raw data set which must be manually loaded
	 */
	public ArrayDataSet(String[] key) {
		// The metadata gets only the key columns here, so there are no columns until addColumn is
		// called.
		data = new ArrayList<Object[]>();
		updated = new BitSet();
		displayNames = new HashMap<String, String>();

		DataSetMetaData dataSetMetaData = getMetaData();
		dataSetMetaData.setKeyColumns(key);
		setInitialised(true);
	}

	protected ArrayDataSet(DataSetMetaData mdIn) {
		super(mdIn);
		setInitialised(true);
	}

	/**
	 * Creates a new ArrayDataSet from an old ArrayDataSet
	 */
	protected ArrayDataSet(ArrayDataSet ds) {
		// copy gives this set its own row arrays, so later writes here do not reach the source
		// rows.
		copy(ds);
		setInitialised(true);
	}

	/**
	 * The row count is read before clearing so the delete event can span every removed row; with
	 * no rows the event is fired for 0 to 0.
	 */
	public void clearData() {
		int oldRows = data.size();
		try {
			data.clear();
		} catch (UnsupportedOperationException e) {
			// fixed size backing list, e.g. from Arrays.asList
			data = new ArrayList<Object[]>();
		}
		fireRowsDeleted(0, oldRows);
	}

	protected void setData(List<Object[]> data) {
	}

	protected void setData(Object[][] data, String[] colNames, DataSet.ColType[] type, String[] key) {
		// Arrays.asList gives a fixed-size list backed by the caller's array, which is why addRow
		// and clearData catch UnsupportedOperationException.
		setData(Arrays.asList(data), colNames, type, key);
	}

	/**
	 * The row list is copied, but each Object[] is shared with the caller's collection, so a cell
	 * written here shows in the caller's arrays; a null collection gives an empty set.
	 */
	public static ArrayDataSet of(Collection<Object[]> data, DataSetMetaData md) {
		ArrayDataSet ds = new ArrayDataSet();
		ds.getMetaData().copy(md);
		if (data == null) {
			ds.data = new ArrayList<Object[]>();
		} else {
			ds.data = new ArrayList<Object[]>(data);
		}

		ds.updated = new BitSet();
		ds.displayNames = new HashMap<String, String>();
		ds.setInitialised(true);
		return ds;
	}

	/**
	 * The given list is kept as is, not copied. Every column starts writable with size
	 * Integer.MAX_VALUE / 2 and scale 2 whatever its type, and the column count comes from
	 * colNames.length.
	 */
	protected void setData(List<Object[]> data, String[] colNames, DataSet.ColType[] type, String[] key) {
		synchronized (getMetaData().getLoadingLock()) {
			if (data == null) {
				this.data = new ArrayList<Object[]>();
			} else {
				this.data = data;
			}
			updated = new BitSet();
			displayNames = new HashMap<String, String>();
			int[] columnScale = new int[colNames.length];
			int[] columnSize = new int[colNames.length];
			boolean[] writable = new boolean[colNames.length];
			Arrays.fill(writable, true);
			Arrays.fill(columnSize, Integer.MAX_VALUE / 2);
			Arrays.fill(columnScale, 2);
			getMetaData().init(colNames, writable, type, columnSize, columnScale);
			getMetaData().setKeyColumns(key);
			setInitialised(true);
		}
	}

	/**
	 * Each row array is cloned, but the cell objects are shared; changed-cell bits are cloned,
	 * while display names start empty rather than copied.
	 */
	protected void copy(ArrayDataSet ds) {
		data = new ArrayList<Object[]>(ds.data.size());
		for (Object[] row : ds.data)
			data.add(row.clone());

		updated = (BitSet) ds.updated.clone();
		displayNames = new HashMap<String, String>();

		getMetaData().copy(ds.getMetaData());

	}

	/**
	 * Builds an empty set with the source's columns, types and keys, copies each column's size,
	 * scale and capitalised flag, then appends rows one by one. copyRow writes with userUpdate
	 * true, so every copied cell is marked updated and fires a cell event.
	 */
	public static ArrayDataSet of(DataSet ds) {
		ArrayDataSet ads = new ArrayDataSet(new Object[0][], ds.getMetaData().getColumns(), ds.getMetaData().columnType,
				ds.getMetaData().getKeyColumns());

		DataSetMetaData md = ads.getMetaData();
		DataSetMetaData cmd = ds.getMetaData();

		for (String col : md.getColumns()) {
			md.setColumnSize(col, cmd.getColumnSize(col));
			md.setColumnScale(col, cmd.getColumnScale(col));
			if (cmd.isCapitalised(col)) {
				md.setCapitalised(col);
			}
		}

		for (int i = 0; i < ds.getRowCount(); i++) {
			int j = ads.addRow();
			copyRow(ds, i, ads, j);
		}
		return ads;
	}

	public int addRow() {
		return addRow(new Object[getColumnCount()]);
	}

	public int addRowAt(int rowIndex) {
		return addRow(rowIndex, new Object[getColumnCount()]);
	}

	/**
	 * Appends a row of nulls and fills it by column name from row r of ds.
	 */
	public int addRow(DataSet ds, int r) {
		int rx = addRow(new Object[getColumnCount()]);
		copyRow(ds, r, this, rx);
		return rx;
	}

	/**
	 * Starts from getDefaultValues so unnamed columns keep their defaults; map keys with no
	 * matching column (index below zero) are ignored.
	 */
	public int addRow(Map<String, Object> values) throws DataSetException {
		Object[] row = getDefaultValues(); // need all columns
		for (Entry<String, Object> e : values.entrySet()) {
			int col = getMetaData().getColumnIndex(e.getKey());
			if (col >= 0) {
				row[col] = e.getValue();
			}
		}

		return addRow(row);
	}

	/**
	 * Copies only the columns this set and r both have; the rest keep their defaults.
	 */
	public int addRow(DataSetRow r) throws DataSetException {
		Object[] row = getDefaultValues(); // need all columns
		for (String col : getMetaData().getColumns()) {
			if (r.containsColumn(col)) {
				int colIndex = getMetaData().getColumnIndex(col);
				if (colIndex >= 0) {
					row[colIndex] = r.get(col);
				}
			}
		}

		return addRow(row);
	}

	/**
	 * The new row's index is the old size: with 4 rows the row goes to index 4, an insert event
	 * for 4 to 4 fires and 4 is returned.
	 */
	public int addRow(Object[] values) {
		if (values.length != getColumnCount()) {
			throw new IllegalArgumentException("Column size mismatch");
		}
		int oldRows = data.size();

		try {
			data.add(values);
		} catch (UnsupportedOperationException e) {
			// A fixed-size list refuses add, so its rows are moved into a growable ArrayList and
			// the add is retried.
			data = new ArrayList<Object[]>(data);
			data.add(values);
		}
		fireRowsInserted(oldRows, oldRows);
		return oldRows;
	}

	/**
	 * List.add shifts later rows down by one and throws IndexOutOfBoundsException when rowIndex is
	 * negative or past the row count.
	 */
	public int addRow(int rowIndex, Object[] values) {
		if (values.length != getColumnCount()) {
			throw new IllegalArgumentException("Column size mismatch");
		}
		try {

			data.add(rowIndex, values);
		} catch (UnsupportedOperationException e) {
			data = new ArrayList<Object[]>(data);
			data.add(rowIndex, values);
		}
		fireRowsInserted(rowIndex, rowIndex);
		return rowIndex;
	}

	public int addColumn(String name, ColType colType, int size, int scale) {
		int col = addColumn(name, colType);
		getMetaData().setColumnSize(name, size);
		getMetaData().setColumnScale(name, scale);
		return col;
	}

	/**
	 * This resizes the array, which could be costly
	 */
	public int addColumn(String name, ColType colType) {
		// The old column count is read before the metadata grows, then each row is replaced by a
		// copy one slot longer with null in the new slot. Arrays obtained earlier through iterator
		// are no longer the stored rows. The returned index equals the old count.
		Objects.requireNonNull(name);
		Objects.requireNonNull(colType);
		int oldRows = data.size();
		int oldColumns = getColumnCount();

		getMetaData().addColumn(name, colType);

		for (int row = 0; row < oldRows; row++) {
			data.set(row, Arrays.copyOf(data.get(row), oldColumns + 1));
		}
		fireDataStructureChanged(getRowCount());
		return oldColumns;
	}

	@Override
	public boolean isUpdated(int rowIndex, String col) {
		int colIndex = getMetaData().getColumnIndex(col);
		return updated.get(rowIndex * getColumnCount() + colIndex);
	}

	@Override
	public void setUpdated(int rowIndex, String col, boolean up) {
		int colIndex = getMetaData().getColumnIndex(col);
		updated.set(rowIndex * getColumnCount() + colIndex, up);
	}

	@Override
	public void setUpdated(boolean up) {
		// Sets or clears the bit for every cell of the current rows.
		for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
			for (int colIndex = 0; colIndex < getColumnCount(); colIndex++) {
				updated.set(rowIndex * getColumnCount() + colIndex, up);
			}
		}
	}

	public void setDisplayName(String colName, String displayName) {
		displayNames.put(colName, displayName);
	}

	@Override
	public Object[] getKey(int row) {
		// Values follow the order of the metadata's key columns.
		String[] keyCols = getMetaData().getKeyColumns();
		Object[] key = new Object[keyCols.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = getValueAt(row, keyCols[i]);
		}
		return key;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	/**
	 * CURRENCY gives 2, DOUBLE and FLOAT give 10, BIGDECIMAL and PERCENT_BIG_DECIMAL give
	 * Integer.MAX_VALUE, and the other listed types give 0. PASSWORD, COLOR, PERCENT_DOUBLE,
	 * LENGTH_MM and SPECIAL reach the default branch and throw.
	 */
	static public int getDefaultScale(DataSet.ColType type) {
		switch (type) {
		case ARRAY:
			return 0;
		case BOOLEAN:
			return 0;
		case CHAR:
			return 0;
		case DATE:
			return 0;
		case IMAGE:
			return 0;
		case INTEGER:
			return 0;
		case LONG:
			return 0;
		case SHORT:
			return 0;
		case STRING:
			return 0;
		case TIME:
			return 0;
		case INTERVAL:
			return 0;
		case TIMEINTERVAL:
			return 0;
		case TIMESTAMP:
			return 0;
		case VOLUME:
			return 0;
		case WEIGHT:
			return 0;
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
		default:
			throw new UnsupportedOperationException(type + " is not supported by scale");
		}
	}

	@Override
	/** 
	 * If the column is an enum column it will be converted back into 
	 * an enum
	 * @see #setValueAt(Object, int, String, boolean)
	 */
	public <T> T getValueAt(int rowIndex, String columnName) {
		// A row index outside the list or a column index outside the row gives null rather than an
		// exception.
		int columnIndex = getMetaData().getColumnIndex(columnName);
		if (0 <= rowIndex && rowIndex < data.size()) {
			Object[] row = data.get(rowIndex);
			if (columnIndex >= 0 && columnIndex < row.length) {
				if (getMetaData().isEnum(columnName)) {
					return (T) columnTypeToEnum(columnName, row[columnIndex]);
				}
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
	public void delete(int rowIndex) throws DataSetException {
		throw new UnsupportedOperationException("This data sources does not support delete");
	}

	@Override
	public int insert(Object[] values) {
		throw new UnsupportedOperationException("This data sources does not support insert");
	}

	@Override
	public synchronized boolean isFlagSet(int row, Object flag) {

		// Only logs the call when debugging is on for this flag; no flag is ever reported as set.
		if (isDegugOn(flag)) {
			MLogger.log(this).entering(getClass().getName(), "isFlagSet", new Object[] { row, flag });
			if (isDegugOn(STACK_TRACE)) {
				MLogger.log(this).severe(MLogger.formatStachTrace());
			}

		}

		return false;
	}

	@Override
	public boolean saveRequired() {
		return false;
	}

	@Override
	/** 
	 * Enum values are converted to the column type when stored
	 * @see #getValueAt(int, String)
	 */
	public void setValueAt(Object newValue, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException {
		// Unlike getValueAt, nothing here is range checked: a row index outside the list throws
		// from List.get.
		int columnIndex = getMetaData().getColumnIndex(columnName);

		Object[] row = data.get(rowIndex);
		// The old value is taken before the write so the cell event can carry both values.
		Object oldValue = row[columnIndex];

		if (isDegugOn(columnName)) {
			MLogger.log(this).entering(getClass().getName(), "setValueAt", new Object[] { oldValue, newValue, rowIndex, columnName, userUpdate }); //$NON-NLS-1$
			if (isDegugOn(STACK_TRACE)) {
				MLogger.log(this).severe(MLogger.formatStachTrace());
			}
		}
		if (getMetaData().isEnum(columnName)) {
			row[columnIndex] = enumToColumnType(columnName, newValue);
		} else {
			row[columnIndex] = newValue;
		}
		// The cell is marked updated whatever userUpdate is; the event carries the caller's
		// newValue, not the converted value stored for enum columns.
		setUpdated(rowIndex, columnName, true);
		fireCellUpdated(rowIndex, columnName, userUpdate, oldValue, newValue);
	}

	@Override
	public synchronized String decorateColumnName(String colName) {
		// A display name set through setDisplayName wins; otherwise Strings.prettyString builds
		// one from the column name.
		if (displayNames.containsKey(colName)) {
			return displayNames.get(colName);
		} else {
			return Strings.prettyString(colName);

		}
	}

	/**
	 * This is an unsafe and fast way of accessing the row data
	 */
	public Iterator<Object[]> iterator() {
		// Yields the stored row arrays themselves, so writing into them skips the changed-cell
		// bits and the events.
		return data.iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NAMES : ").append(Arrays.deepToString(getMetaData().getColumns())).append("\n"); // $NON-NLS-1$ $NON-NLS-1$
		sb.append("TYPES : ").append(Arrays.deepToString(getMetaData().columnType)).append("\n"); // $NON-NLS-1$ $NON-NLS-1$
		sb.append("DATA  : "); // $NON-NLS-1$
		for (Object[] s : data) {
			sb.append(Arrays.toString(s)).append("\n");; //$NON-NLS-1$
		}
		sb.append("\n"); //$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * Stores func(a, b) in column name, or null when either input is null, without calling func;
	 * for example a = 3 and b = 2 with multiplication store 6. The write uses userUpdate false.
	 */
	public <T, U, R> void setValueAt(int row, String name, String aCol, String bCol, BiFunction<T, U, R> func) {
		T a = getValueAt(row, aCol);
		U b = getValueAt(row, bCol);
		R value;
		if ( a == null ) {
			value = null;
		} else if ( b == null ) {
			value = null;
		} else {
			value = func.apply(a, b);
		}
		setValueAt(value, row, name, false);
	}

	/**
	 * Column names come from the source, and names in skip are left untouched in the target; each
	 * write goes through setValueAt with userUpdate true.
	 */
	public static void copyRow(DataSet from, int fromRow, DataSet to, int toRow, String... skip) {
		for (String colName : from.getMetaData().getColumns()) {
			if (!MArrays.contains(colName, skip)) {
				to.setValueAt(from.getValueAt(fromRow, colName), toRow, colName, true);
			}
		}
	}

}

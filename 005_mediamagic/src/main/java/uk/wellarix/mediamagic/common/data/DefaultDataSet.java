/*
 * Holds an in-memory list of rows loaded through a DataAdapter, and tracks each row's RowState and
 * per-column updated marks so that a save can tell what changed. prepare clears the rows, asks the
 * adapter for metadata and then for data, passing this data set so the adapter can fill it, and
 * then hands off to the superclass. Row access goes through getRow, which demands that the caller
 * holds this object's monitor, so nearly every accessor is synchronized. Edits and loads raise the
 * superclass's fire events so that listeners track inserts, deletes and cell changes.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Objects;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.DataUtils;

/**
 * Rows are typed as RowType. The key columns are fixed at construction and are also written into
 * the metadata.
 */
public class DefaultDataSet extends AbstractDataSet implements PersistentDataSet<RowType> {
	private static final Logger log = MLogger.log(DefaultDataSet.class);

	
	/**
	 * Guarded by this object's monitor, and getRow enforces that at run time.
	 */
	private final ArrayList<RowType> rows = new ArrayList<RowType>();
	/**
	 * The same array that the constructor stores as the metadata's key columns.
	 */
	public final String[] KEY_COLUMNS;
	
	public final DataAdapter DATA_ADAPTER;
	
	/**
	 * When true, setValueAt cuts strings longer than the column size and rejects strings for
	 * writeable columns whose size is negative.
	 */
	public boolean stringRangeCheck = true;
	/**
	 * When true, every INSERT row counts as needing a save, and the flag is also passed to
	 * RowType.isUpdated when columns are checked.
	 */
	public boolean forceSaveInserts = true;
	public boolean newData = false;
	
	/**
	 * The public constructors set -1. The value is handed unchanged to the adapter's getData as
	 * the row limit by prepare().
	 */
	private final int INITIAL_LOAD_LIMIT;
	
	public DefaultDataSet(String[] keyColumns, DataAdapter da) {
		this(-1, keyColumns,da,null);
	}
	
	public DefaultDataSet(String[] keyColumns, DataAdapter da, Object[] debugOn) {
		this(-1, keyColumns,da,debugOn);
	}

	public <T extends Enum<T>> DefaultDataSet(Class<T> key, DataAdapter da, Object[] debugOn) {
		this(-1, key, da,debugOn);
	}

	public <T extends Enum<T>> DefaultDataSet(Class<T> key, DataAdapter da) {
		this(-1, key, da,null);
	}

	/**
	 * The enum key class is turned into key column names by toColumnNames before delegating.
	 */
	protected <T extends Enum<T>> DefaultDataSet(int limit, Class<T> key, DataAdapter da, Object[] debugOn) {
		this(limit, toColumnNames(key),da,debugOn);
	}

	protected DefaultDataSet(int limit, String[] keyColumns, DataAdapter da, Object[] debugOn) {
		super(debugOn);
		getMetaData().setKeyColumns(keyColumns);
		
		this.KEY_COLUMNS = keyColumns;
		this.DATA_ADAPTER = da;
		this.INITIAL_LOAD_LIMIT = limit;
	}
	
	

	/**
	 * Registers the column with size Integer.MAX_VALUE and scale 0, then fires a structure change
	 * carrying the current row count. It returns the column count from before the add, not the
	 * index argument.
	 */
	@Override
	public int addColumnAt(int index, String name, ColType colType) {
		Objects.requireNonNull(name);
		Objects.requireNonNull(colType);
		int oldRows = getRowCount();
		int oldColumns = getColumnCount();
		getMetaData().addColumnAt(index, name, colType, Integer.MAX_VALUE, 0);
		fireDataStructureChanged(getRowCount());
		return oldColumns;
	}
	
	@Override
	public void prepare() throws DataSetException {
		prepare(INITIAL_LOAD_LIMIT);
	}
	
	/**
	 * Listeners see a delete event for the old rows before the reload and a structure change after
	 * it, but only if rows existed. On a first load with no rows, neither event fires. Metadata is
	 * fetched before data.
	 */
	protected void prepare(int rowLimit) throws DataSetException {
		int oldRowCount = getRowCount();
		// Only the clear holds this monitor. The adapter calls and the events that follow run
		// without it.
		synchronized (this) {
			rows.clear();
		}
		
		if ( oldRowCount!= 0) {
			fireRowsDeleted(0, oldRowCount);
		}
		
		getDataAdapter().getMetaData(this);
		
		getDataAdapter().getData(this, 0, rowLimit);
		
		if ( oldRowCount!= 0) {
			fireDataStructureChanged(0);
		}
		
		super.prepare();
	}
	
	@Override
	public void init() throws DataSetException {
		super.init();
	}
	
	
	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#getDataAdapter()
	 */
	@Override
	public DataAdapter getDataAdapter() {
		return DATA_ADAPTER;
	}
	
	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#createNewRow()
	 */
	@Override
	public RowType createNewRow() {
		return new RowType(RowState.UPDATE);
	}

	/**
	 * The four row-state flags are answered from the row's RowState, and any other flag goes to
	 * the superclass. An index at or past the row count gives false. Example: a row added by
	 * insert has state INSERT, so Flags.INSERT gives true and Flags.UPDATE gives false.
	 */
	@Override
	public synchronized boolean isFlagSet(int rowIndex, Object flag) {
		boolean debug = isDebugOn(flag);
		if ( debug ) {
			log.atTrace().addArgument(rowIndex).addArgument(flag).log("entry isFlagSet({},{})");
			if (isDebugOn(STACK_TRACE)) {
				log.error(MLogger.formatStachTrace());
			}
		}
		
		if (rowIndex >= getRowCount()) {
			return false;
		}
		boolean result;
		if (flag.equals(Flags.DELETED)) {
			RowType r = getRow(rowIndex);
			if (r == null) {
				return false;
			}
			result = r.getState() == RowState.DELETE;
		} else if (flag.equals(Flags.UPDATE_DELETED)) {
			RowType r = getRow(rowIndex);
			if (r == null) {
				return false;
			}
			result = r.getState() == RowState.UPDATE_THEN_DELETE;
		} else if (flag.equals(Flags.INSERT)) {
			RowType r = getRow(rowIndex);
			if (r == null) {
				return false;
			}
			result = r.getState() == RowState.INSERT;
		} else if (flag.equals(Flags.UPDATE)) {
			RowType r = getRow(rowIndex);
			if (r == null) {
				return false;
			}
			result = r.getState() == RowState.UPDATE;
		} else {
			result = super.isFlagSet(rowIndex, flag);
		}
		if (debug) {
			log.trace("exit isFlagSet = {}", result);
			if (isDebugOn(STACK_TRACE)) {
				log.error(MLogger.formatStachTrace());
			}
		}
		return result;
	}

	
	@Override
	public synchronized Object[] getKey(int row) {
		if (row >= getRowCount()) {
			return null;
		}
		return getRow(row).getOriginalKeys();
	}
	
	@Override
	public synchronized void delete(int rowIndex) throws DataSetException {
		if (rowIndex >= getRowCount()) {
			throw new DataSetException("Unable to delete row " + rowIndex + " of " + getRowCount());
		}
		getRow(rowIndex).setState(RowState.DELETE);
		fireRowsUpdated(rowIndex, rowIndex, DataSetEvent.Type.PROPERTY_UPDATE);
	}


	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> T getValueAt(int rowIndex, String columnName) {
		boolean debug = isDebugOn(columnName);
		if ( debug ) {
			log.atTrace().addArgument(rowIndex).addArgument(columnName).log("entry getValueAt({},{})");
			if (isDebugOn(STACK_TRACE)) {
				log.error(MLogger.formatStachTrace());
			}
		}
		Object obj = null;
		
		if (rowIndex >= getRowCount()) {
			return null;
		}
		RowType row = getRow(rowIndex);
		obj = row.getValue(columnName);
		
		if ( getMetaData().isEnum(columnName) ) {
			obj = (T)columnTypeToEnum(columnName, obj);
		} 

		if ( debug ) {
			log.trace("exit getValueAt = {}", obj);
		}
		return (T)obj;
	}

	@Override
	public synchronized boolean isUpdated(int rowIndex, String columnIndex) {
		if (rowIndex >= getRowCount()) {
			return false;
		}
		
		RowType row = getRow(rowIndex);
		return row.isUpdated(columnIndex);
	}

	@Override
	public synchronized void setUpdated(int rowIndex, String columnName, boolean updated) {
		boolean debug = isDebugOn(columnName);
		if ( debug ) {
			log.atTrace().addArgument(rowIndex).addArgument(columnName).addArgument(updated).log("entry setUpdate({},{},{})");
			if (isDebugOn(STACK_TRACE)) {
				log.error(MLogger.formatStachTrace());
			}
		}
		if (rowIndex >= getRowCount()) {
			return;
		}
		getRow(rowIndex).setUpdated(columnName, updated);
	}

	
	@Override
	public void refresh() throws DataSetException {
		synchronized (getMetaData().getLoadingLock()) {
			prepare();
		}
	}

	@Override
	public synchronized void setUpdated(boolean updated) {
		for (int rowIndex=0; rowIndex<getRowCount(); rowIndex++) {
			RowType row = getRow(rowIndex);
			for ( String i : getMetaData().getColumnsList() ) {
				row.setUpdated(i, updated);
			}
		}
	}
	
	/**
	 * Throws IllegalMonitorStateException unless the calling thread holds this object's monitor.
	 * The synchronized methods here satisfy that, and outside callers must synchronize on the data
	 * set.
	 */
	public RowType getRow(int rowIndex) {
		if ( !Thread.holdsLock(this) ) {
			throw new IllegalMonitorStateException("Object is not locked.");
		}
		return rows.get(rowIndex);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void setValueAt(Object newValue, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException {
		if ( !isInitialised() ) {
			throw new IllegalStateException("DataSet not initialised " + columnName + " --> " + newValue);
		}
		
		if (rowIndex >= getRowCount()) {
			return;
		}
		
		RowType row = getRow(rowIndex);
		
		Object oldValue = row.getValue(columnName);
		
		if ( isDebugOn(columnName) ) {
			log.atTrace()
			.addKeyValue("oldValue", oldValue)
			.addKeyValue("newValue", newValue)
			.addKeyValue("rowIndex", rowIndex)
			.addKeyValue("columnName", columnName)
			.addKeyValue("userUpdate", userUpdate)
			.log("entry setValueAt");

			if (isDebugOn(STACK_TRACE)) {
				log.error(MLogger.formatStachTrace());
			}
		}
		
		DataSetMetaData md = getMetaData();
		if (row != null && columnName != null) {
			// Storing null fires an event only when the old value was non-null.
			if (newValue == null) {
				row.setValue(columnName, null);
				if ( oldValue != null ) {
					fireCellUpdated(rowIndex, columnName, userUpdate, oldValue, newValue);
				}
			} else {

				// A type mismatch throws before the row is changed.
				if (!checkType(columnName, newValue)) {
					log.info("Failed to match type {}", getMetaData().getColumnType(columnName));
					throw new IllegalArgumentException("Attempt to overwrite " + columnName + " with a " + newValue.getClass().getName());
				}

				if (getMetaData().isEnum(columnName)) {
					newValue = enumToColumnType(columnName, newValue);
				} else if (newValue instanceof String) {
					int max = md.getColumnSize(columnName);
					if (isStringRangeCheck()) {
						if (max < 0 && md.isWriteable(columnName)) {
							throw new StringIndexOutOfBoundsException("String index out of range: " + max + " in column " + columnName);
						} else if (max > 0 && ((String) newValue).length() > max) {
							newValue = ((String) newValue).substring(0, max);
						}
					}
				}

				
				row.setValue(columnName, newValue);
				
				// Compares after truncation and enum conversion, so a cut string equal to the old
				// value fires nothing.
				if ( !DataUtils.isSame(oldValue, newValue) ) {
					fireCellUpdated(rowIndex, columnName, userUpdate, oldValue, newValue);
				}
			}
		}
	}

	@Override
	public synchronized int getRowCount() {
		return rows.size();
	}

	@Override
	public synchronized Object[] getDefaultValues() throws DataSetException {
		// The adapter supplies the raw defaults, which the superclass's createDefaultValues then
		// processes.
		return createDefaultValues(getDataAdapter().getDefaultValues(this));
	}
	
	/**
	 * values must be in column order, and each key is taken from the position of its key column.
	 * The new row is appended with state INSERT, and its index from indexOf is returned after
	 * firing the insert event.
	 */
	@Override
	public synchronized int insert(Object[] values) throws DataSetException {
		// Checked only when assertions are enabled.
		assert values.length == getColumnCount();

		String[] keyColumns = getMetaData().getKeyColumns();
		
		Object[] keys = new Object[keyColumns.length];
		for ( int i=0; i< keyColumns.length; i++ ) {
			keys[i] = values[getMetaData().getColumnIndex(keyColumns[i])];
		}
		
		RowType rt = new RowType(getMetaData().getColumnsList(), keys,  values, RowState.INSERT);
		rows.add(rt);

		int index = rows.indexOf(rt);
		fireRowsInserted(index, index);
		return index;

	}

	@Override
	public boolean saveRequired() {
		synchronized (this) {
			if (rows == null) return false;
			for ( RowType r : rows ) {
				if (saveRequired(r)) {
					return true;
				}
			}
		}
		for ( String name : getAllChildren() ) {
			DataSet child = getChild(name);
			if (child.saveRequired()) {
				return true;
			}
		}
		return false;
	}
	
	
	
	
	/**
	 * The checks run in order: DELETE, UPDATE_THEN_DELETE, INSERT when forced, then any writeable
	 * column marked updated. Example: with forceSaveInserts off, an INSERT row with no updated
	 * writeable column gives false.
	 */
	protected synchronized boolean saveRequired(RowType r) {
		if ( r != null ) {
			if ( r.getState() == RowState.DELETE ) {
				return true;
			} if ( r.getState() == RowState.UPDATE_THEN_DELETE ) {
				return true;
			} else if ( isForceSaveInserts() && r.getState() == RowState.INSERT) {
				return true;
			} else {
				for ( String i : getMetaData().getColumnsList() ) {
					if ( getMetaData().isWriteable(i) ) {
						if ( r.isUpdated(i, isForceSaveInserts()) )  {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	
	@Override
	public void clear() {
		int oldRows;
		synchronized (this) {
			oldRows = getRowCount();
			rows.clear();
		}
		fireDataChanged(oldRows);
	}

	/**
	 * Snapshots the row's current key column values as its original keys, which getKey returns
	 * later. This does nothing if the metadata has no key columns.
	 */
	public synchronized void setKeys(RowType row) {
		String[] keyColumns = getMetaData().getKeyColumns();
		if ( keyColumns != null ) {
			Object[] originalKeys = new Object[keyColumns.length];
			for ( int i=0; i< keyColumns.length; i++ ) {
				originalKeys[i] = row.getValue(keyColumns[i]);
			}
			row.setOriginalKeys(originalKeys);
		}
	}
	
	@Override
	public synchronized int addRow(int rowIndex, RowType row) {
		row.updateKey(getMetaData());
		setKeys(row);
		if ( rowIndex>= 0 && rowIndex < rows.size()) {
			rows.add(rowIndex, row);
			return rowIndex;
		} else {
			rows.add(row);
			return rows.size() - 1;
		}
	}
	

	@Override
	public synchronized ListIterator<RowType> getRows() {
		return rows.listIterator();
	}

	public synchronized boolean isStringRangeCheck() {
		return stringRangeCheck;
	}

	public synchronized void setStringRangeCheck(boolean stringRangeCheck) {
		this.stringRangeCheck = stringRangeCheck;
	}

	public synchronized boolean isForceSaveInserts() {
		return forceSaveInserts;
	}

	public synchronized void setForceSaveInserts(boolean forceSaveInserts) {
		this.forceSaveInserts = forceSaveInserts;
	}

	
	@Override
	public void fireRowsLoaded(int start, int count, int requestCount) {
		int rows = getRowCount();
		if ( start + count > rows ) {
			fireRowsInserted(rows,start+count);
		}
		fireRowsUpdated(start, start + count);
	}
	
	@Override
	public synchronized String decorateColumnName(String columnName) {
		return getDataAdapter().decorateColumnName(columnName);
	}

}

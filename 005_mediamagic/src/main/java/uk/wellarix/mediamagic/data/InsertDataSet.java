/*
 * Holds rows that are waiting to be inserted into a parent data set, each kept as a RowType in
 * INSERT state. Metadata, default values, column-name decoration and the initialised state are all
 * read from the parent. Edits go through setValueAt, which fires cell events. Nothing reaches the
 * parent until the inner adapter's save walks the held rows and calls parent.insert for each one,
 * then clears saveRequired. saveAll does the same and then saves persistent children. Row loading
 * and iteration from the PersistentDataSet interface (addRow, createNewRow, getRows,
 * fireRowsLoaded) throw UnsupportedOperationException.
 */
package uk.wellarix.mediamagic.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import uk.wellarix.mediamagic.common.data.AbstractDataAdapter;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.RowType;
import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

/**
 * Allows a single row to be modified before inserting it into a PersistentDataSet
 * 
 */
public class InsertDataSet extends AbstractDataSet implements PersistentDataSet<RowType> {

	/**
	 * Supplies the metadata and default values for this data set, and is the data set that save
	 * inserts into.
	 */
	private final DataSet parentDataSet;
	/**
	 * Held rows in row-index order; getRowCount is its size, so it is 1 after construction and 0
	 * after clear.
	 */
	private final ArrayList<RowType> values = new ArrayList<>();
	private final InsertDataAdapter dataAdapter = new InsertDataAdapter();
	/**
	 * Starts true, so a new instance reports that a save is needed; only a successful save sets it
	 * to false.
	 */
	private boolean saveRequired = true;

	/**
	 * Seeds the single initial row with the parent's default values; a DataSetException from
	 * getDefaultValues propagates out of the constructor.
	 */
	public InsertDataSet(DataSet tm) throws DataSetException {
		this(tm, tm.getDefaultValues());
	}

	public InsertDataSet(DataSet tm, Object[] values) {
		// Must be assigned before the next line, because getMetaData reads its key columns from
		// parentDataSet.
		this.parentDataSet = tm;
		this.values.add(new RowType(tm.getMetaData().getColumns(), getMetaData().getKeyColumns(), values, RowState.INSERT));
		setInitialised(true);
	}

	public boolean isNew() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#getDataAdapter()
	 */
	@Override
	public DataAdapter getDataAdapter() {
		return dataAdapter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#addRow(int, java.lang.Object)
	 */
	@Override
	public int addRow(int rowIndex, RowType row) {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#createNewRow()
	 */
	@Override
	public RowType createNewRow() {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#setUpdated(boolean)
	 */
	@Override
	public void setUpdated(boolean updated) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#clear()
	 */
	@Override
	public void clear() {
		values.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#fireRowsLoaded(int, int, int)
	 */
	@Override
	public void fireRowsLoaded(int start, int count, int requestCount) {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.common.data.PersistentDataSet#getRows()
	 */
	@Override
	public Iterator<RowType> getRows() {
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.DataSet#delete(int)
	 */
	@Override
	public void delete(int rowIndex) throws DataSetException {
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.DataSet#getDefaultValues()
	 */
	@Override
	public synchronized Object[] getDefaultValues() throws DataSetException {
		// Defaults are always the parent's, so new rows here start like new rows in the parent.
		return parentDataSet.getDefaultValues();
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.DataSet#getKey(int)
	 */
	@Override
	public Object[] getKey(int row) {
		// Builds the key from the row's current key-column values; for key columns {"id","kind"}
		// the result is [value of id, value of kind].
		String[] keyCols = getMetaData().getKeyColumns();
		Object[] key = new Object[keyCols.length];
		for (int i = 0; i < key.length; i++) {
			key[i] = getValueAt(row, keyCols[i]);
		}
		return key;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.DataSet#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return values.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.DataSet#insert(java.lang.Object[])
	 */
	@Override
	public int insert(Object[] values) {
		this.values.add(new RowType(parentDataSet.getMetaData().getColumns(), values, parentDataSet.getMetaData().getKeyColumns(),
				RowState.INSERT));
		// Returns the new row's index; after the constructor's row, the first insert returns 1.
		return this.values.size() - 1;
	}

	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return true;
	}

	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
	}

	@Override
	public synchronized DataSetMetaData getMetaData() {
		return parentDataSet.getMetaData();
	}

	public DataSet getDataSet() {
		return parentDataSet;
	}

	public Object[] getPrimaryKey() {
		return null;
	}

	@Override
	public <T> T getValueAt(int row, String column) {
		return values.get(row).getValue(column);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.DataSet#refresh()
	 */
	@Override
	public void refresh() throws DataSetException {
	}

	@Override
	public synchronized boolean isInitialised() {
		// Reports the parent's initialised state rather than the flag set in the constructor.
		return parentDataSet.isInitialised();
	}

	@Override
	public boolean saveRequired() {
		return saveRequired;
	}

	private void setSaveRequired(boolean value) {
		this.saveRequired = value;
	}

	@Override
	public void setValueAt(Object newValue, int row, String column, boolean userUpdate) {
		// The old value is read before enum conversion, so the fired event carries the stored
		// value and the converted new one.
		Object oldValue = values.get(row).getValue(column);
		if (getMetaData().isEnum(column)) {
			// Enum columns are converted to the column's stored type before storing, so the row
			// never holds the raw enum passed in.
			newValue = enumToColumnType(column, newValue);
		}
		values.get(row).setValue(column, newValue);
		// Listeners are told after the row has changed, so they read the new value through
		// getValueAt.
		fireCellUpdated(row, column, userUpdate, oldValue, newValue);
	}

	@Override
	public synchronized String decorateColumnName(String columnName) {
		return parentDataSet.decorateColumnName(columnName);
	}

	private class InsertDataAdapter extends AbstractDataAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#getData(uk.wellarix.mediamagic.common.data.PersistentDataSet)
		 */
		@Override
		public <Row extends PRow> void getData(PersistentDataSet<Row> ds, int offset, int limit) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#getMetaData(uk.wellarix.mediamagic.common.data.PersistentDataSet)
		 */
		@Override
		public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#getRowCountEstimate()
		 */
		@Override
		public <Row extends PRow> int getRowCountEstimate(PersistentDataSet<Row> ds) throws DataSetException {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#nextValue(java.lang.String)
		 */
		@Override
		public int nextValue(String columnName) throws IllegalArgumentException, DataSetException {
			// Sequences come from the persistent data set behind the parent; without one, no
			// sequence can be found and an IllegalArgumentException is thrown.
			PersistentDataSet<?> pds = DataUtils.getPersistantDataSet(parentDataSet);
			if (pds == null)
				throw new IllegalArgumentException("unknown sequence name");
			else
				return pds.getDataAdapter().nextValue(columnName);
		}

		/*
		 * (non-Javadoc)
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#getCurrentTime()
		 */
		@Override
		public Date getCurrentTime() throws DataSetException {
			PersistentDataSet<?> pds = DataUtils.getPersistantDataSet(parentDataSet);
			// Without a persistent data set behind the parent, the local clock is used instead of
			// the adapter's time.
			if (pds == null)
				return new Date();
			else
				return pds.getDataAdapter().getCurrentTime();
		}

		/**
		 * Inserts all rows held by this data set into the parent data set.
		 */
		public void save(PersistentDataSet<?> ds) throws DataSetException {
			DataSet parent = parentDataSet;
			// Each row is flattened in the parent's column order so the arrays match what
			// parent.insert expects.
			String[] cols = parent.getMetaData().getColumns();
			for (RowType row : values) {
				// If an insert throws partway, the rows before it stay in the parent and
				// saveRequired stays true.
				parent.insert(row.getValues(cols));
			}
			setSaveRequired(false);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#setParameters(java.lang.Object[])
		 */
		@Override
		public synchronized void setParameters(Object[] key) {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see uk.wellarix.mediamagic.common.data.DataAdapter#saveAll()
		 */
		@Override
		public <Row extends PRow> void saveAll(PersistentDataSet<Row> ds) throws DataSetException {
			save(ds);
			// Clears the updated flag on the data set that was passed in, which may differ from
			// this instance.
			ds.setUpdated(false);
			// Children are saved only when they resolve to a persistent data set and report
			// saveRequired, so a read-only child is skipped.
			for (String name : ds.getAllChildren()) {
				DataSet child = ds.getChild(name);
				PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
				if (pChild != null && child.saveRequired())
					pChild.getDataAdapter().saveAll(pChild);
			}
		}

	}

}

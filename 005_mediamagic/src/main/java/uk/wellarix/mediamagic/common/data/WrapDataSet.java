package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Currency;
import java.util.concurrent.atomic.AtomicReference;

import uk.wellarix.mediamagic.core.data.BaseDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.data.PrintMetaData;

/**
 * Utility class that builds on the {@link BaseDataSet} class and provides an
 * implementation for accessing an underlying {@link DataSet}.
 */
public class WrapDataSet extends BaseDataSet implements DataSetWrapper {

	/**
	 * Lets setDataSet swap sources and get the previous one in a single step.
	 */
	private final AtomicReference<DataSet> _source = new AtomicReference<>();

	/**
	 * Re-fires every source event with this wrapper as its origin, carrying the original event.
	 */
	DataSetListener relay = new DataSetListener() {

		@Override
		public void dataChanged(DataSetEvent e) {
			fireDataSetEvent(new DataSetEvent(WrapDataSet.this, e));
		}

	};

	/**
	 * Copies each source property change onto this wrapper through setProperty. That is how a
	 * READ_ONLY set on the source reaches isCellEditable.
	 */
	PropertyChangeListener propertyRelay = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			setProperty(evt.getPropertyName(), evt.getNewValue());
		}

	};

	/**
	 * @param source
	 *            the underlying source
	 */
	public WrapDataSet(DataSet source) {
		// The source must not be null. The relays stay registered on it until setDataSet replaces
		// it.
		_source.set(source);
		source.addDataSetListener(relay);
		source.addPropertyChangeListener(propertyRelay);
	}

	/**
	 * Creates an instance wrapping an {@link EmptyDataSet}.
	 */
	public WrapDataSet() {
		this(new EmptyDataSet());
	}

	@Override
	public DataSet getDataSet() {
		return this._source.get();
	}

	@Override
	public DataSetMetaData getMetaData() {
		return this._source.get().getMetaData();
	}

	public void setDataSet(DataSet source) {
		// The old row count is read before the swap so the structure-change event can report it.
		// This needs a current source, and the new source must not be null.
		int oldRowCount = this._source.get().getRowCount();
		DataSet old = this._source.getAndSet(source);
		if (old != null) {
			// The relays are detached before being attached to the new source. Passing the current
			// source again therefore still leaves a single registration.
			old.removeDataSetListener(relay);
			old.removePropertyChangeListener(propertyRelay);
		}
		source.addDataSetListener(relay);
		source.addPropertyChangeListener(propertyRelay);
		// Fired after the swap, so listeners reading the wrapper see the new source.
		fireDataStructureChanged(oldRowCount);
	}

	@Override
	public String decorateColumnName(String colName) {
		return getDataSet().decorateColumnName(colName);
	}

	@Override
	public void delete(int rowIndex) throws DataSetException {
		getDataSet().delete(rowIndex);
	}

	@Override
	public DataSet getChild(String name) {
		return getDataSet().getChild(name);
	}

	@Override
	public int getColumnCount() {
		return getDataSet().getColumnCount();
	}

	/**
	 * returns the key for row <code>row</code>
	 * 
	 * @param row
	 * @return the key for row <code>row</code>.
	 */
	@Override
	public Object[] getKey(int row) {
		return getDataSet().getKey(row);
	}

	/**
	 * Projects a method call to get the row count for this object
	 * 
	 * @return the row count of the wrapped object
	 */
	@Override
	public int getRowCount() {
		return getDataSet().getRowCount();
	}

	/**
	 * Reads a value from the source using a cache and as such should be quicker
	 * for repeated calls.
	 * 
	 * @param <T>
	 *            the expected class of the response
	 * @param rowIndex
	 *            the rowIndex, starting at zero runnign to
	 *            {@link #getRowCount()}-1
	 * @param columnName
	 *            the column name
	 * @return the value of the cell requested
	 * @throws ClassCastException
	 *             if the object returned is not of the requested type
	 * @throws IndexOutOfBoundsException
	 *             if <code>rowIndex</code> lies outside the expected range.
	 */
	@Override
	public final <T> T getCachedValueAt(int rowIndex, String columnName) {
		// Any caching is done by the source. This wrapper keeps no cache of its own.
		return getDataSet().getCachedValueAt(rowIndex, columnName);
	}

	/**
	 * Projects a method call to get the value at <code>row</code>,
	 * <code>col</code> to the wrapped object
	 * 
	 * @param <T>
	 *            the expected class of the response
	 * @param rowIndex
	 *            the row
	 * @param columnName
	 *            the column name
	 * @return the value of the cell at <code>row</code>, <code>col</code>. The
	 *         formatting will depend upon the formatting of the cell itself.
	 *         This method only returns a simple object.
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 */
	@Override
	public final <T> T getValueAt(int rowIndex, String columnName) {
		return getDataSet().getValueAt(rowIndex, columnName);
	}

	/**
	 * Projects a method call to get the value at <code>row</code>,
	 * <code>col</code> to the wrapped object
	 *
	 * @param row
	 *            the row
	 * @param col
	 *            the col
	 * @return the value of the cell at <code>row</code>, <code>col</code>. The
	 *         formatting will depend upon the formatting of the cell itself.
	 *         This method only returns a simple object.
	 * @deprecated as this is based on positional parameters and makes having
	 *             non-linear columns very difficult.
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 */
	@Deprecated
	@Override
	public <T> T getValueAt(int rowIndex, int columnIndex) {
		return getDataSet().getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void init() throws DataSetException {
		getDataSet().init();
	}

	/**
	 * Projects a method call to insert to the wrapped object
	 * 
	 * @param values
	 *            the values to be added. An array of objects in column order.
	 * @return The index of row added.
	 * @throws AssertionError
	 *             unless <code>values.length == getColumnCount()</code>
	 * @throws DataSetException
	 *             uses the <code>Exception</code> type since the subclasses will
	 *             be returning a broad range of exception types.
	 */
	@Override
	public int insert(Object[] values) throws DataSetException {
		// This check runs only with assertions enabled. Otherwise the length goes unchecked to the
		// source.
		assert values.length == getColumnCount();
		return getDataSet().insert(values);
	}

	/**
	 * Projects a method call to query whether a given cell is editable or not.
	 * 
	 * @param rowIndex
	 *            the row
	 * @param columnIndex
	 *            the column
	 * @return true if the cell at <code>row</code>, <code>col</code> is
	 *         editable.
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) {
		// A true READ_ONLY property, set on this wrapper or relayed from the source, blocks
		// editing of every cell. Null or false leaves the decision to the source.
		Boolean ro = (Boolean) getProperty("uk.wellarix.mediamagic.data.DataSource.READ_ONLY");
		if (ro != null && ro)
			return false;
		return getDataSet().isCellEditable(rowIndex, columnIndex);
	}

	/**
	 * Projects a method call to determine whether a given row is flagged or not
	 * to the wrapped object
	 * 
	 * @param row
	 *            the row
	 * @param flag
	 *            the row
	 * @return true if the row is flagged in some way.
	 * @throws IndexOutOfBoundsException
	 *             if <code>row</code> lies outside the expected range.
	 */
	@Override
	public boolean isFlagSet(int row, Object flag) {
		return getDataSet().isFlagSet(row, flag);
	}

	/**
	 * Projects a method call to determine whether this object has been
	 * initialised to the wrapped object
	 * 
	 * @return whether this object has been initialised
	 */
	@Override
	public boolean isInitialised() {
		return getDataSet().isInitialised();
	}

	/**
	 * Projects a method call to determine whether this can be lazy loaded to
	 * the wrapped object
	 * 
	 * @return whether this can be lazy loaded.
	 */
	@Override
	public boolean isReadOnDemand() {
		return getDataSet().isReadOnDemand();
	}

	/**
	 * Projects a method call to determine whether a given cell is flagged or not
	 * to the wrapped object
	 * 
	 * @param rowIndex
	 *            the row
	 * @param colIndex
	 *            the col
	 * @return true if the cell is flagged in some way.
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 */
	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return getDataSet().isUpdated(rowIndex, colIndex);
	}

	/**
	 * Projects a method call to prepare this object for reading to the wrapped
	 * object
	 * 
	 * @throws DataSetException
	 */
	@Override
	public void prepare() throws DataSetException {
		getDataSet().prepare();
	}

	@Override
	public void putChild(String name, DataSet dataSource) {
		getDataSet().putChild(name, dataSource);
	}

	@Override
	public void removeChild(String name) {
		getDataSet().removeChild(name);
	}

	/**
	 * Projects a method call to the wrapped object to determine whether any
	 * changes have been made which need saving. If a call to {@link #save()}
	 * returns without exception then this should return false until such time as
	 * edits have been made to the current data. This allows clients to use
	 * {@link #saveRequired()} in calculations and display to see whether there
	 * is anything to be saved without actually having to call {@link #save()} to
	 * see if anything is changed.
	 * 
	 * @return true if edits have been made since the last call to
	 *         {@link #save()} without exception.
	 * @see #save()
	 */
	@Override
	public boolean saveRequired() {
		return getDataSet().saveRequired();
	}

	/**
	 * Called before save so that the parent Dataset has a chance to edit the
	 * save itself
	 */
	@Override
	public void beforeSave() throws DataSetException {
		getDataSet().beforeSave();
	}

	/**
	 * Projects a method call to set the "updated" property of a given cell to
	 * the wrapped object
	 * 
	 * @param rowIndex
	 *            the row
	 * @param colIndex
	 *            the col
	 * @param updated
	 *            the value to set.
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 */
	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
		getDataSet().setUpdated(rowIndex, colIndex, updated);
	}

	/**
	 * Projects a method call to sets the "updated" property of ALL cells to the
	 * wrapped object
	 * 
	 * @param updated
	 *            the value to set.
	 */
	@Override
	public void setUpdated(boolean updated) {
		getDataSet().setUpdated(updated);
	}

	/**
	 * Projecteds a method call to set the value at <code>row</code>,
	 * <code>col</code> to the wrapped object
	 * 
	 * @param aValue
	 *            the new value to be entered. This can be either the expected
	 *            data type or a String representation of the expected data type
	 *            e.g. BigDecimals etc.
	 * @param rowIndex
	 *            the row
	 * @param columnName
	 *            the col
	 * @param userUpdate
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 * @throws IllegalStateException
	 *             if the value is set and this <code>DataSet</code> is not
	 *             editable or <code>aValue</code> does not match the expected
	 *             data type.
	 */
	@Override
	public final void setValueAt(
			Object aValue,
			int rowIndex,
			String columnName,
			boolean userUpdate) throws IllegalStateException {
		getDataSet().setValueAt(aValue, rowIndex, columnName, userUpdate);
	}

	/**
	 * Projecteds a method call to set the value at <code>row</code>,
	 * <code>col</code> to the wrapped object
	 *
	 * @param aValue
	 *            the new value to be entered. This can be either the expected
	 *            data type or a String representation of the expected data type
	 *            e.g. BigDecimals etc.
	 * @param rowIndex
	 *            the row
	 * @param columnIndex
	 *            the col
	 * @param userUpdate
	 * @deprecated as this is based on positional parameters and makes having
	 *             non-linear columns very difficult.
	 * @throws IndexOutOfBoundsException
	 *             if either <code>row</code> or <code>col</code> lie outside the
	 *             expected range.
	 * @throws IllegalStateException
	 *             if the value is set and this <code>DataSet</code> is not
	 *             editable or <code>aValue</code> does not match the expected
	 *             data type.
	 */
	@Deprecated
	@Override
	public void setValueAt(
			Object aValue,
			int rowIndex,
			int columnIndex,
			boolean userUpdate) throws IllegalStateException {
		getDataSet().setValueAt(aValue, rowIndex, columnIndex, userUpdate);
	}

	/**
	 * Returns a list of default values that are automatically inserted into
	 * rows that are added. Assumes that there are enough values to cover the
	 * column count.
	 * 
	 * @return an array of objects representing default values for a new row.
	 *         This allows applications to create data rows and default values
	 *         to be inserted automatically.<br>
	 *         The returned array is in the same order as the columns of this
	 *         <code>DataSource</code>.
	 * 
	 * @throws DataSetException
	 *             or it's subclasses.
	 */
	@Override
	public Object[] getDefaultValues() throws DataSetException {
		return getDataSet().getDefaultValues();
	}

	@Override
	public String[] getAllChildren() {
		return getDataSet().getAllChildren();
	}

	@Override
	public boolean isChild(String name) {
		return getDataSet().isChild(name);
	}

	@Override
	public Currency getCurrency(int rowIndex) {

		return getDataSet().getCurrency(rowIndex);
	}

	@Override
	public Object getLock() {
		// A wrapped wrapper's lock is used, otherwise the source itself. Stacked WrapDataSets
		// therefore share one lock object.
		DataSet source = getDataSet();
		if (source instanceof DataSetWrapper) {
			return ((DataSetWrapper) source).getLock();
		} else {
			return source;
		}
	}

	@Override
	public PrintMetaData getPrintMetaData() {
		return getDataSet().getPrintMetaData();
	}

}

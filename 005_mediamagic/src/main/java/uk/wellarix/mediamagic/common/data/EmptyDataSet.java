/*
 * A DataSet with no rows and no columns. Queries answer empty arrays, zero, -1, null or false,
 * listener, child and sort methods do nothing, and the two setUpdated and two setValueAt methods
 * throw UnsupportedOperationException. One shared instance is exposed, and every instance reads
 * the same static metadata object. Only the init lock does real work: startInit locks a
 * ReentrantLock and endInit unlocks it, so the calls must pair up on the same thread.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.util.Currency;
import java.util.concurrent.locks.ReentrantLock;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.PrintMetaData;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.utils.MCurrency;
import uk.wellarix.mediamagic.core.utils.Strings;

public final class EmptyDataSet implements DataSet {

	public static final EmptyDataSet INSTANCE = new EmptyDataSet();
	/**
	 * Static, so it is shared by every instance. getColumnName and getColumnIndex answer from it
	 * rather than from fixed empty values.
	 */
	private static DataSetMetaData metaData = new DataSetMetaData();

	/**
	 * Per instance. isCurrentThread reports whether the calling thread holds it.
	 */
	private final ReentrantLock loadLock = new ReentrantLock();
	
	protected EmptyDataSet() {}

	@Override
	public PrintMetaData getPrintMetaData() {
		return null;
	}

	/**
	 * The lock is reentrant, so nested startInit calls on one thread each need a matching endInit.
	 */
	public void startInit() {
		loadLock.lock();
	}

	public void endInit() {
		// ReentrantLock.unlock throws IllegalMonitorStateException if the current thread does not
		// hold the lock.
		loadLock.unlock();
	}

	public boolean isCurrentThread() {
		return loadLock.isHeldByCurrentThread();
	}

	public String[] getSortColumns() {
		return new String[0];
	}

	public void addOrderField(String colName, Sortable.SortOrder order) {}

	public void clearOrderField(String colName) {}

	public void clearOrderFields() {}

	/**
	 * Returns -1 for any value, since there are no rows to search.
	 */
	public int findRowIndex(Object value) {
		return -1;
	}

	public String getOrderColumn(int pos) {
		return null;
	}

	public Sortable.SortOrder getOrderFieldDirection(String colName) {
		return Sortable.SortOrder.UNSORTED;
	}

	public int getOrderPosition(String colName) {
		return -1;
	}

	public RowCriterion<?>[] getProjectConstraint() {
		return null;
	}

	public void setProjectConstraint(RowCriterion<?>[] constraint) {}

	public void softRefresh() throws DataSetException {}

	public void fireSortEvent() {}

	public String getColumnName(int col) {
		return getMetaData().getColumnName(col);
	}

	public int getColumnIndex(String col) {
		return getMetaData().getColumnIndex(col);
	}

	@Override
	public DataSet getChild(String name) {
		return null;
	}

	@Override
	public void putChild(String name, DataSet dataSource) {}

	@Override
	public String[] getAllChildren() {
		return new String[0];
	}

	@Override
	public DataSetMetaData getMetaData() {
		return metaData;
	}

	@Override
	public void removeChild(String name) {}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {}

	@Override
	public void addDataSetListener(String columnName, DataSetListener l) {}

	@Override
	public void removeDataSetListener(String columnName, DataSetListener l) {}

	@Override
	public void addDataSetListener(DataSetListener l) {}

	@Override
	public String decorateColumnName(String colName) {
		return Strings.prettyString(colName);
	}

	@Override
	public void delete(int rowIndex) throws DataSetException {}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public Object[] getKey(int row) {
		return new Object[0];
	}

	@Override
	public int getRowIndex(Object[] key) {
		return -1;
	}

	@Override
	public Object getProperty(String key) {
		return null;
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public <T> T getValueAt(int rowIndex, int columnIndex) {
		return null;
	}

	@Override
	public void init() throws DataSetException {}

	@Override
	public int insert(Object[] values) {
		return -1;
	}

	@Override
	public boolean isChild(String name) {
		return false;
	}

	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) {
		return isColumnEditable(columnIndex);
	}

	public boolean isColumnEditable(String columnIndex) {
		return false;
	}

	@Override
	public boolean isFlagSet(int row, Object flag) {
		return false;
	}

	@Override
	public boolean isInitialised() {
		// Reports true, so callers see the set as ready without calling init.
		return true;
	}

	@Override
	public boolean isReadOnDemand() {
		return false;
	}

	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return false;
	}

	@Override
	public void removeDataSetListener(DataSetListener l) {}

	@Override
	public boolean saveRequired() {
		return false;
	}

	@Override
	public void beforeSave() throws DataSetException {}

	@Override
	public void setProperty(String key, Object value) {}

	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
		throw new UnsupportedOperationException("setUpdated is not a valid operation on EmptyDataSource");
	}

	@Override
	public void setUpdated(boolean updated) {
		throw new UnsupportedOperationException("setUpdated is not a valid operation on EmptyDataSource");
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex, boolean userUpdated) throws IllegalStateException {
		throw new UnsupportedOperationException("setValueAt is not a valid operation on EmptyDataSource");
	}

	@Override
	public void setValueAt(Object value, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException {
		throw new UnsupportedOperationException("setValueAt is not a valid operation on EmptyDataSource");
	}

	@Override
	public <T> T getCachedValueAt(int rowIndex, String columnName) {
		return null;
	}

	@Override
	public <T> T getValueAt(int rowIndex, String columnName) {
		return null;
	}

	@Override
	public void prepare() throws DataSetException {}

	@Override
	public Object[] getDefaultValues() {
		return new Object[0];
	}

	@Override
	public Currency getCurrency(int columnIndex) {
		return MCurrency.getDefaultCurrency();
	}

}

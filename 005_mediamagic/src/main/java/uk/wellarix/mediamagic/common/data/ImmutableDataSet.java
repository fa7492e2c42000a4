/*
 * Wraps another DataSet and forwards almost every call to it, but answers the editing questions
 * itself. insert returns -1 without reaching the source, every cell and column reports as not
 * editable, saveRequired is false, and save and beforeSave do nothing. Reads, listener
 * registration, child management and the setValueAt, delete and setProperty calls all pass
 * straight through to the wrapped set. A separate ReentrantLock lets one thread hold the wrapper
 * between startInit and endInit, and isCurrentThread reports whether the caller is that thread.
 * getLock hands out the wrapped object, not this wrapper, as the monitor.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.util.Currency;
import java.util.concurrent.locks.ReentrantLock;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;
import uk.wellarix.mediamagic.core.data.PrintMetaData;

public final class ImmutableDataSet implements DataSet,DataSetWrapper {
	
	/**
	 * The wrapped set, fixed at construction; every delegated call goes to it, and getDataSet
	 * returns it directly.
	 */
	private final DataSet dataSource;
	
	/**
	 * Held only between startInit and endInit; it is not the object returned by getLock, so
	 * synchronizing on getLock does not wait for it.
	 */
	private final ReentrantLock loadLock=new ReentrantLock();
	
	public ImmutableDataSet(DataSet ds) {
		dataSource=ds; 
	}

	@Override
	public PrintMetaData getPrintMetaData() {
		return dataSource.getPrintMetaData();
	}

	/**
	 * Acquires the load lock
	 */
    public void startInit(){
    	// Blocks until no other thread holds the lock. The lock is reentrant, so each startInit
    	// needs its own endInit on the same thread before another thread can get in.
    	loadLock.lock();
    }
    
	/**
	 * Releases the load lock
	 */
	public void endInit() {
		// ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not
		// hold the lock, so endInit must follow startInit on the same thread.
		loadLock.unlock();
	}
	
	public boolean isCurrentThread() {
		// True only while the calling thread is between startInit and a matching endInit.
		return loadLock.isHeldByCurrentThread();
	}
	
	@Override 
	public DataSet getDataSet() {
		// Gives out the wrapped set itself, whose own editing methods do not pass through this
		// wrapper.
		return dataSource;
	}
	
	@Override
    public DataSetMetaData getMetaData() {
        return dataSource.getMetaData();
    }
	
    @Override
	public String[] getAllChildren() {
		return dataSource.getAllChildren();
	}

	@Override
	public void prepare() throws DataSetException {
		dataSource.prepare();		
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
		dataSource.addPropertyChangeListener(l);		
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
		dataSource.removePropertyChangeListener(l);		
	}

	@Override
	public void addDataSetListener(DataSetListener l) {
		dataSource.addDataSetListener(l);		
	}

	@Override
	public void addDataSetListener(String columnName, DataSetListener l) {
		dataSource.addDataSetListener(columnName, l);		
	}

	@Override
	public void removeDataSetListener(String columnName, DataSetListener l) {
		dataSource.removeDataSetListener(columnName, l);		
	}

	@Override
	public void delete(int rowIndex) throws DataSetException {
		dataSource.delete(rowIndex);		
	}

	@Override
	public int getColumnCount() {
		return dataSource.getColumnCount();
	}

	@Override
	public Object[] getKey(int row) {
		return dataSource.getKey(row);
	}

	@Override
	public Object getProperty(String key) {
		return dataSource.getProperty(key);
	}

	@Override
	public int getRowCount() {
		return dataSource.getRowCount();
	}

	@Override
	@Deprecated
	public <T> T getValueAt(int rowIndex, int columnIndex) {
		return dataSource.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public int getRowIndex(Object[] key) {
		return dataSource.getRowIndex(key);
	}

	@Override
	public <T> T getValueAt(int rowIndex, String columnName) {
		return dataSource.getValueAt(rowIndex, columnName);
	}

	@Override
	public <T> T getCachedValueAt(int rowIndex, String columnName) {
		 return dataSource.getCachedValueAt(rowIndex,columnName);
	}

	@Override
	public void init() throws DataSetException {
		dataSource.init();		
	}

	@Override
	public int insert(Object[] values) {
		// Refuses the insert without calling the source; -1 stands in for a row index, so callers
		// must check for it.
		return -1;
	}

	@Override
	public boolean isChild(String name) {
		return dataSource.isChild(name);
	}

	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) {
		// Every cell reports read-only, whatever the wrapped set would say.
		return false;
	}

	public boolean isColumnEditable(int columnIndex) {
		return false;
	}

	@Override
	public boolean isFlagSet(int row, Object flag) {
		return dataSource.isFlagSet(row, flag);
	}

	@Override
	public boolean isInitialised() {
		return dataSource.isInitialised();
	}

	@Override
	public boolean isReadOnDemand() {
		return dataSource.isReadOnDemand();
	}

	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return dataSource.isUpdated(rowIndex, colIndex);
	}

	@Override
	public void removeDataSetListener(DataSetListener l) {
		dataSource.removeDataSetListener(l);		
	}

	/**
	 * This does nothing because this is an immutable dataset
	 */
	public void save() throws DataSetException {
	}

	@Override
	public boolean saveRequired() {
		// Always false, so a caller that checks this never finds pending changes here.
		return false;
	}

	@Override
	public void setProperty(String key, Object value) {
		dataSource.setProperty(key, value);		
	}

	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
		dataSource.setUpdated(rowIndex, colIndex, updated);		
	}

	@Override
	public void setUpdated(boolean updated) {
		dataSource.setUpdated(updated);
	}

	@Override
	@Deprecated
	public void setValueAt(Object aValue, int rowIndex, int columnIndex, boolean userUpdate) throws IllegalStateException {
		dataSource.setValueAt(aValue, rowIndex, columnIndex, userUpdate);		
	}

	@Override
	public void setValueAt(Object value, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException {
		dataSource.setValueAt(value, rowIndex, columnName, userUpdate);		
	}

	@Override
	public DataSet getChild(String name) {
		return dataSource.getChild(name);
	}

	@Override
	public void putChild(String name, DataSet dataSource) {
		// The parameter shadows the field, so this.dataSource is the wrapped set and the argument
		// is the child stored under name.
		this.dataSource.putChild(name, dataSource);			
	}

	@Override
	public void removeChild(String name) {
		dataSource.removeChild(name);			
	}

	@Override
	public Object[] getDefaultValues() throws DataSetException {
		return dataSource.getDefaultValues();
	}

	@Override
	public Currency getCurrency(int rowIndex) {
		return dataSource.getCurrency(rowIndex);
	}

	@Override
	public String decorateColumnName(String columnName) {
		return dataSource.decorateColumnName(columnName);
	}

	@Override
	public void beforeSave() throws DataSetException {
		// Do nothing		
	}

	@Override
	public Object getLock() {
		// Unwraps through nested wrappers so that they all share one monitor. For example, an
		// ImmutableDataSet over another ImmutableDataSet over X asks the inner wrapper, which
		// finds X is not a wrapper and returns X.
		if (dataSource instanceof DataSetWrapper) {
			return ((DataSetWrapper) dataSource).getLock();
		} else {
			return dataSource;
		}
	}

}

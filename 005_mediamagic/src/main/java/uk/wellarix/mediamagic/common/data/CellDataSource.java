/*
 * Exposes one read-only row of named values that are computed lazily and cached per column.
 * getValueAt returns a cached value at once, or hands the fetch to the executor and returns null.
 * The worker calls the subclass's getCellValue and stores the result through setValueAt, whose
 * cell-updated event lets listeners pick up the late value. Editing, inserting, deleting and
 * saving are disabled, and refresh empties the cache and reinitialises.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public abstract class CellDataSource extends AbstractDataSet {
  private final static Logger log = MLogger.log(CellDataSource.class);
  /**
   * Cache keyed by column name; a stored null still counts as cached, because lookups use
   * containsKey.
   */
  final Map<String, Object> values = new HashMap<String, Object>();
  final Executor exec;
  
  
  public CellDataSource(Executor exec) { 
	  // There is no load step, so the source is marked initialised as soon as it is built.
	  setInitialised(true); 
	  this.exec = exec;
  }
  
  public synchronized boolean isCellEditable(int rowIndex, String columnIndex) { return false; }
  
  /*
   * (non-Javadoc)
   * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#decorateColumnName(java.lang.String)
   */
  public synchronized String decorateColumnName(String colName) { 
	 // Keeps only the text after the last dot before prettifying, so "a.b.title" uses "title";
	 // with no dot, lastIndexOf gives -1 and the whole name is used.
	 return Strings.prettyString(colName.substring(colName.lastIndexOf(".")+1)); 
  }
  
  public synchronized void delete(int rowIndex) throws DataSetException {
      throw new DataSetException("Cannot delete from this datasource");
  }  
  
  public synchronized int getColumnSize(int col) { return Integer.MAX_VALUE; }
  
  /**
   * Each call builds a fresh Object, so keys from two calls never compare equal.
   */
  public synchronized Object[] getKey(int row) { return new Object[]{new Object()}; }
  
  public synchronized String[] getKeyColumns() {return new String[]{"*"};}

  public synchronized int getRowCount() { return 1; }
  
  @Worker
  public abstract Object getCellValue(String friendlyName) throws DataSetException;
  
  @Worker
  @SuppressWarnings("unchecked")
  protected <T > T getValueAt(String columnName) throws DataSetException {
    if(values.containsKey(columnName))
      return (T) values.get(columnName);
    Object result = getCellValue(columnName);
    setValueAt(result, 0, columnName, false);
    return (T) result;
  }
  
  @SuppressWarnings("unchecked")
  public synchronized <T > T getValueAt(int rowIndex, final String columnName) {
    if(columnName == null)
      return null;
    if(values.containsKey(columnName))
      return (T) values.get(columnName);
    // The fetch runs on the executor; a DataSetException is logged rather than thrown, which
    // leaves the column uncached.
    exec.execute( () -> {
      try {
        getValueAt(columnName);
      } catch(DataSetException e) {
        log.error("While fetching "+columnName, e);
      }
    });
    return null;
  }
  
    @SuppressWarnings("unchecked")
	public synchronized <T > T getCachedValueAt(int rowIndex, String columnName) {
      if(columnName == null)
        return null;
      if(values.containsKey(columnName))
        return (T) values.get(columnName);
      return null;
    }
  
  public synchronized int insert(Object[] values) { return -1; }
  
  public synchronized boolean isUpdated(int rowIndex, String colIndex) { return false; }
  
  /**
   * Refresh the properties. 
   *  Clears all the cached values and reinitialises the data source
   * 
   * @throws DataSetException
   */
  public synchronized void refresh() throws DataSetException {
    // The number of cached values is passed as the old row count to the change event.
    int oldRows = values.size();
    values.clear();
    init();
    fireDataChanged(oldRows);
  }  
  
  public synchronized boolean saveRequired() { return false; }
  
  public synchronized void beforeSave() throws DataSetException {}
  
  public synchronized void setParameters(Object[] key) {}
	
  public synchronized void setUpdated(int rowIndex, String colIndex, boolean updated) {}
	
  public synchronized void setValueAt(Object newValue, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException {

    Object oldValue = values.get(columnName);
    values.put(columnName, newValue);
    fireCellUpdated(rowIndex, columnName, userUpdate, oldValue, newValue);      
  }
  
  public synchronized void addColumn(String propName, DataSet.ColType type) {
	getMetaData().addColumn(propName, type);
	int col = getMetaData().getColumnIndex(propName);
	getMetaData().setColumnSize(col, 10);
	getMetaData().setColumnScale(col, 2);
  }
  
  public synchronized void setUpdated(boolean updated) {}
	
  @Worker
  public void loadAll() throws DataSetException {
	  // Fetches each column in turn on the current thread, skipping ones already cached, and
	  // returns only when all are stored.
	  for (String i : getMetaData().getColumnsList()) {
		  getValueAt(i);
	  }
  }	
}

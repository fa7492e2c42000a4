/*
 * Gives data adapters shared default behaviour. Properties and change listeners are handed to one
 * MPropertySupport, and the parameter array is held under the object lock. load takes a data set
 * through clearing, metadata, an optional full data fetch and initialisation, then loads each
 * child with that child's own adapter. getDefaultValues turns the stored parameters into
 * key-column defaults, so setParameters must come first for any defaults to appear.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.utils.MPropertySupport;

public abstract class AbstractDataAdapter implements DataAdapter {
	/**
	 * Holds every property and listener; the four property methods all forward here.
	 */
	private final MPropertySupport propertySupport =new MPropertySupport(this);
	private Object[] parameters;

	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#addPropertyChangeListener(java.beans.PropertyChangeListener)
	   */
	  public void addPropertyChangeListener(PropertyChangeListener l) {
		  propertySupport.addPropertyChangeListener(l);
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#removePropertyChangeListener(java.beans.PropertyChangeListener)
	   */
	  public void removePropertyChangeListener(PropertyChangeListener l) {
		  propertySupport.removePropertyChangeListener(l);
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#setProperty(java.lang.String, java.lang.Object)
	   */
	  public void setProperty(String name, Object value) {
		  propertySupport.setProperty(name, value);
	  }
	  
	  /**
	   * The unchecked cast returns the stored value as whatever type the caller assigns it to, so
	   * a mismatch shows up as a ClassCastException at the caller.
	   */
	  @SuppressWarnings("unchecked")
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#getProperty(java.lang.String)
	   */
	  public < T> T getProperty(String name) {
		  return (T)propertySupport.getProperty(name);
	  }
	  
	  
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#decorateColumnName(java.lang.String)
	   */
	  public String decorateColumnName(String columnName) {
		return columnName;
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#getRowCountEstimate(uk.wellarix.mediamagic.common.data.PersistentDataSet)
	   */
	  public <Row extends PRow> int getRowCountEstimate(PersistentDataSet<Row> ds) throws DataSetException {
		  return 0;
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#setParameters(java.lang.Object[])
	   */
	  public synchronized void setParameters(Object[] keyValues) { parameters = keyValues;}
	  
	  /**
	   * Returns the same array that was given to setParameters, so callers see its elements as
	   * stored.
	   */
	  public synchronized Object[] getParameters() { return parameters;} 

	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#load(uk.wellarix.mediamagic.common.data.PersistentDataSet)
	   */
	  public void load(PersistentDataSet<?> pds) throws DataSetException {
		  // The caller must already own the loader lock, tested through the metadata's
		  // current-thread check, or this throws before anything is cleared.
		  if (!pds.getMetaData().isCurrentThread()) throw new IllegalStateException("You must own the loader lock before calling this method");		  
		  int oldRowCount  =pds.getRowCount();
		  pds.clear();
		  getMetaData(pds);
		  // A set that held rows gets an extra structure-change notice right after clearing and
		  // the metadata reload; an empty set skips it.
		  if (oldRowCount !=0) pds.fireDataStructureChanged(0);
		  // Data sets that read on demand skip the full fetch here; the others get getData from
		  // row 0 with count -1.
		  if (!pds.isReadOnDemand()) getData(pds, 0, -1);
		  pds.init();
		  pds.setInitialised(true);
		  pds.fireDataStructureChanged(oldRowCount);
		  String[] allChildren = pds.getAllChildren();
		  // Each child is loaded by its own adapter while synchronized on its loading lock;
		  // children that are not PersistentDataSet instances are passed over.
		  for(String childName:allChildren) {			  
			  DataSet ds = pds.getChild(childName);
			  synchronized (ds.getMetaData().getLoadingLock()) {
				  if (ds instanceof PersistentDataSet) {
					  PersistentDataSet<?> pds1=(PersistentDataSet<?>)ds;
					  pds1.getDataAdapter().load(pds1);
				  }
			  }
		  }
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#getDefaultValues(uk.wellarix.mediamagic.common.data.PersistentDataSet)
	   */
	  public <Row extends PRow> Map<String, Object> getDefaultValues(PersistentDataSet<Row> pds) throws DataSetException {
		  Map<String, Object> values = new HashMap<String, Object>();
		  DataSetMetaData md = pds.getMetaData();
		  String[] keyColumns = md.getKeyColumns();
		  Object[] params = getParameters();
		  // Parameters line up by position with the key columns, and the IGNORE and NEXT_SEQ
		  // markers leave their column without a default. For key columns (id, seq) and parameters
		  // (7, NEXT_SEQ) the result is {id=7}; with no parameters set the map is empty.
		  if (params!=null) {
			  for(int i=0;i<keyColumns.length;i++) {
				  if (params[i]!= DataSet.IGNORE && params[i]!=NEXT_SEQ) {
					  values.put(keyColumns[i], params[i]);
				  }
			  }
		  }
		  return values;
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#nextValue(java.lang.String)
	   */
	  public int nextValue(String columnName) throws IllegalArgumentException, DataSetException {
		  // This base adapter generates no values, so every column is reported unknown here and in
		  // nextValueLong.
		  throw new IllegalArgumentException("Unknown column "+columnName);
	  }
	  
	  /*
	   * (non-Javadoc)
	   * @see uk.wellarix.mediamagic.common.data.DataAdapter#nextValueLong(java.lang.String)
	   */
	  public long nextValueLong(String columnName) throws IllegalArgumentException, DataSetException {
		  throw new IllegalArgumentException("Unknown column "+columnName);
	  }
	  
}

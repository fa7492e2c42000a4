package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Map;

import uk.wellarix.mediamagic.core.data.DataSetException;

/**
 * Contract between a persistent data set and its backing source. load is expected to clear the
 * set, fetch metadata and then fetch data through getData unless rows are read on demand.
 * getDefaultValues must return the same map when called twice. nextValue and nextValueLong throw
 * IllegalArgumentException for columns that cannot generate values. setParameters overwrites any
 * earlier values.
 */
public interface DataAdapter {
	/**
	 * Marker placed in the parameters to request a generated key. It is compared by identity, and
	 * AbstractDataAdapter leaves it out of default values.
	 */
	static final Object NEXT_SEQ = new Object();
	
	  /**
	   * Load the data
	   * @param ds
	   * @throws DataSetException
	   */
	  void load(PersistentDataSet<?> ds) throws DataSetException;
	  
	  /**
	   * Return a map of column names->default values. This can be used by the data adapter to help in
	   * generating keys for insert only columns. What ever the implementation it should return the same values if called twice
	   * @param <Row>
	   * @param ds
	   * @return
	   * @throws DataSetException
	   */
	  <Row extends PRow> Map<String, Object> getDefaultValues(PersistentDataSet<Row> ds) throws DataSetException;
	  
	  /**
	   * Set a property which may help in the getting the correct data for the data set 
	   * @param name
	   * @param value
	   */
	  void setProperty(String name, Object value);
	  
	  /**
	   * Get a property
	   * @param name
	   * @return
	   */
	  <T> T getProperty(String name);
	  
	  /**
	   * Register for property changes. Implementatios should call the property listeners when State changes occur
	   * @param l
	   */
	  void addPropertyChangeListener(PropertyChangeListener l);
	  
	  /**
	   * Remove property change listener
	   * @param l
	   */
	  void removePropertyChangeListener(PropertyChangeListener l);
	  
	  /**
	   * Return an estimated count for rows in the source. A fast query will be performed
	   * @param ds
	   * @return
	   */
	  <Row extends PRow> int getRowCountEstimate(PersistentDataSet<Row> ds) throws DataSetException;
	  
	 /**
	 * Return the current time on the data adapter
	 * @return
	 */
	public Date getCurrentTime() throws DataSetException;

	 /**
	   * Retrieve the data and store in the data set. The data set will contain no rows.
	   * The source data (And thereby the metadata) shall be decided by this method. That is the method can return load metadata from one dataset (such as a table) and data from another (such as a view)
	   * @param ds
	   * @throws DataSetException
	   */
	  <Row extends PRow> void getData(PersistentDataSet<Row> ds,int start, int count) throws DataSetException;
	  
	  /**
	   * Retrieve the metadata and store in the data set. The data set will contain no rows.
	   * @param ds
	   * @throws DataSetException
	   */
	  <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) throws DataSetException;
	  
	  /**
	   * Save all updates to the data source
	   * @param ds
	   * @throws DataSetException
	   */
	  <Row extends PRow> void saveAll(PersistentDataSet<Row> ds) throws DataSetException;

	/**
	 * Set the data adapter parameters. Previous parameter values are overwritten.
	 * @param keyValues
	 */
	public void setParameters(Object[] keyValues);
	
	/**
	 * Gets an extended version of the column name. This can be used to show more information about the column. This may save an 
	 * expensive lookup of metadsta information. This value should be displayable to the user and shouldn't include illegal characters
	 * @param columnName
	 * @return the column title
	 */
	public String decorateColumnName(String columnName);
	
	/**
	 * Get the next value of the column wanted.
	 * If a new value can be generated then return the new value else throw an IllegalArgumentException
	 * @param columnName
	 * @return new key or an IllegalArgumentException
	 */
	public int nextValue(final String columnName) throws IllegalArgumentException, DataSetException;

	/**
	 * Get the next value of the column wanted.
	 * If a new value can be generated then return the new value else throw an IllegalArgumentException
	 * @param columnName
	 * @return new key or an IllegalArgumentException
	 */
	public long nextValueLong(final String columnName) throws IllegalArgumentException, DataSetException;
	  
}

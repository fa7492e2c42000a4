package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Currency;

public interface DataSet {

	String READ_ONLY = "uk.wellarix.mediamagic.data.DataSource.READ_ONLY";
	String SUMMARY_DATA_SET = "SUMMARY";
	/**
	 * A distinct instance that equals only itself, so it can be told apart from any real cell
	 * value, including null.
	 */
	Object IGNORE = new Object();
	/**
	 * A single "*" entry standing for every column.
	 */
	String[] ALL_COLUMNS = new String[] { "*" };

	/**
	 * The state of the dataSource
	 */
	public enum State {
		EMPTY, LOADING, READY
	}

	/**
	 * The internal flags for each row
	 */
	public enum Flags {
		DELETED, UPDATE_DELETED, INSERT, UPDATE, EMPTY_ROW
	}

	/**
	 * Each type names the Java class its cell values use. Several types share a class: PASSWORD
	 * and COLOR hold String, TIMEINTERVAL holds Timestamp, and INTERVAL, WEIGHT, VOLUME and
	 * LENGTH_MM hold Integer. DATE and TIME use the java.sql classes.
	 */
	public enum ColType {
		CURRENCY(BigDecimal.class),
		INTEGER(Integer.class),
		LONG(Long.class),
		SHORT(Short.class),
		DOUBLE(Double.class), FLOAT(Float.class),
		STRING(String.class),
		PASSWORD(String.class),
		CHAR(Character.class),
		DATE(Date.class),
		TIME(Time.class),
		TIMESTAMP(Timestamp.class),
		TIMEINTERVAL(Timestamp.class), 
		INTERVAL(Integer.class),
		WEIGHT(Integer.class),
		VOLUME(Integer.class),
		COLOR(String.class),
		ARRAY(Object[].class),
		IMAGE(byte[].class),
		BOOLEAN(Boolean.class),
		
		BIGDECIMAL(BigDecimal.class),
		PERCENT_BIG_DECIMAL(BigDecimal.class),
		PERCENT_DOUBLE(Double.class),
		LENGTH_MM(Integer.class),
		
		/**
		 * Holds Object, so any value fits.
		 */
		SPECIAL(Object.class);
		
		Class<?> dataClazz;

		ColType(Class<?> clazz) {
			this.dataClazz = clazz;
		}
		
		public Class<?> getDataClass() {
			return dataClazz;
		}
	}

	/**
	 * This should only be called once when the DataSource is first used. When initialise has
	 * completed isInitialised() will return true
	 * 
	 * @throws DataSetException
	 */
	public void init() throws DataSetException;

	/**
	 * This should only be called immediately before the DataSource is used.
	 * 
	 * @throws DataSetException
	 */
	public void prepare() throws DataSetException;

	/**
	 * Whether init() has completed
	 */
	public boolean isInitialised();

	/** whether the data set uses read on demand */
	public boolean isReadOnDemand();

	/**
	 * @return the actual currency for the given cell, if null use the stores currency
	 */
	public Currency getCurrency(int columnIndex);

	/** return the cols */
	public int getColumnCount();

	/** return the rows */
	public int getRowCount();

	/**
	 * Sets or clears the updated flag of a single cell.
	 */
	public void setUpdated(int rowIndex, String col, boolean up);
	
	/**
	 * Applies the flag to every cell.
	 */
	public void setUpdated(boolean up);

	public boolean isUpdated(int rowIndex, String col);

	/**
	 * Index-based access; the column-name overload is the one to use.
	 */
	@Deprecated
	public <T> T getValueAt(int rowIndex, int columnIndex);

	public <T> T getValueAt(int rowIndex, String columnName);

	/**
	 * Peek wil return a value where the DataSet has already downloaded the data and has it in a
	 * cache If the value is not in the cache e.g. ReadOnDemandData set then the returned result may
	 * be null.
	 * 
	 * The Peek value may be out of date e.g. if the data is read on demand it will only be up to
	 * date if getValueAt has already been used once. If it is important that the value is updated
	 * always use getValueAt()
	 * 
	 * Dont assume this will cause a partial cache load from the database.
	 */
	public <T> T getCachedValueAt(int rowIndex, String columnName);

	/**
	 * Index-based access; the column-name overload is the one to use.
	 */
	@Deprecated
	public void setValueAt(Object newValue, int rowIndex, int columnIndex, boolean userUpdate) throws IllegalStateException;

	public <T> void setValueAt(T newValue, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException;

	/**
	 * Decorates a string.
	 */
	public String decorateColumnName(String colName);

	public boolean isCellEditable(int rowIndex, String columnName);

	public void removeDataSetListener(DataSetListener l);

	public void removeDataSetListener(String columnName, DataSetListener l);

	public void addDataSetListener(DataSetListener l);

	public void addDataSetListener(String columnName, DataSetListener l);

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);

	/** Returns an empty array of values for the insert. */
	public Object[] getDefaultValues() throws DataSetException;

	/** Whether this dataSource needs saving */
	public boolean saveRequired();

	/** Allows the dataSource to do something before it is saved */
	public void beforeSave() throws DataSetException;

	/**
	 * Insert values into the dataSource. If the values do not contain some of the required keys the
	 * missing values are filled with defaults.
	 * 
	 * @param values
	 */
	public int insert(Object[] values) throws DataSetException;

	/**
	 * Delete a row from the dataSource
	 */
	public void delete(int rowIndex) throws DataSetException;

	/**
	 * Returns the if the flag is set to the given flag
	 */
	public boolean isFlagSet(int row, Object flag);

	/**
	 * Sets a keyed property on the dataSource
	 */
	public void setProperty(String key, Object value);

	/** gets a property on the dataSource */
	public Object getProperty(String key);
	
	/**
	 * Returns the key of the given row if any. The key is an Object[] 
	 * containing all the key values from the dataset.
	 */
	public Object[] getKey(int row);

	/** gets the index of the given key or -1
	 * 
	 * @param key
	 * @return overall index 
	 */
	public int getRowIndex(Object[] key);

	/**
	 * Adds a child 
	 * @param child
	 */
	public void putChild(String name, DataSet child);
	
	/**
	 * Returns true if there is a child called name set on this data set
	 * @param name
	 */
	public boolean isChild(String name);
	
	/**
	 * Returns the child called name set on this data set
	 * @param name
	 */
	public DataSet getChild(String name);

	/**
	 * Removes a child
	 * @param name
	 */
	public void removeChild(String name);
	
	/**
	 * Returns the names of all children of this data set
	 */
	public String[] getAllChildren();
	
	/**
	 * Returns meta data associated with this data set.
	 */
	public DataSetMetaData getMetaData(); 

		
	public PrintMetaData getPrintMetaData();

}

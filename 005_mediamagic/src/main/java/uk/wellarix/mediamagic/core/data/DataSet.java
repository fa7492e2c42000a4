package uk.wellarix.mediamagic.core.data;

import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Currency;
import java.util.List;

import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.user.Permission;
import uk.wellarix.mediamagic.core.user.PermissionPredicate;

/**
 * DataSet represents a source of data, this could be a wrapper around a database table or could proxy another DataSet
 * but allow a user to manipulate it and eventually merge the changes back into the original source.
 */
public interface DataSet {

    public enum State {

        EMPTY, LOADING, READY;
    }

    public enum Flags {

        /**
         * Indicates if the row has been deleted in the base data
         */
        DELETED,
        /**
         * Indicates that data has been changed in a deleted record
         */
        UPDATE_DELETED,
        /**
         * Indicates if the row has been inserted in the base data
         */
        INSERT,
        /**
         * Indicates if the row has been updated in the base data
         */
        UPDATE,
        /**
         * This cell marks the end of the table.
         */
        EMPTY_ROW;
    }

    /**
     * Some standard Column Types
     */
    public enum ColType {

        /**
         * Each type names the Java class its values should hold. Several types share a class, for
         * example CURRENCY, BIGDECIMAL and PERCENT_BIG_DECIMAL all use BigDecimal, so getDataClass
         * alone cannot identify the ColType.
         */
        CURRENCY(BigDecimal.class), INTEGER(Integer.class), LONG(Long.class), SHORT(Short.class),
        DOUBLE(Double.class), FLOAT(Float.class), STRING(String.class), PASSWORD(String.class),
        CHAR(Character.class),
        /**
         * TIMEINTERVAL holds a Timestamp, while INTERVAL, WEIGHT, VOLUME and LENGTH_MM all hold
         * plain Integer values.
         */
        DATE(Date.class), TIME(Time.class), TIMESTAMP(Timestamp.class), TIMEINTERVAL(Timestamp.class),
        INTERVAL(Integer.class),
        WEIGHT(Integer.class),
        VOLUME(Integer.class),
        COLOR(String.class),
        ARRAY(Object[].class),
        /**
         * IMAGE values are raw byte arrays.
         */
        IMAGE(byte[].class),
        BOOLEAN(Boolean.class),
        BIGDECIMAL(BigDecimal.class),
        PERCENT_BIG_DECIMAL(BigDecimal.class),
        PERCENT_DOUBLE(Double.class),
        LENGTH_MM(Integer.class),
        /**
         * Something other than the previous categories.
         */
        OTHER(Object.class),
        /**
         * OTHER and JSON both accept any Object, so type checks against getDataClass pass for
         * every value.
         */
        JSON(Object.class);

        Class<?> dataClazz;

        private ColType(Class<?> clazz) {
            dataClazz = clazz;
        }

        public Class<?> getDataClass() {
            return dataClazz;
        }
    }

    /**
     * A one element array holding "*". Compare it by content, because a freshly built {"*"} is a
     * different array object.
     */
    public final static String[] ALL_COLUMNS = {"*"};

    /**
     * A sentinel compared by reference. It is a plain Object with no equals override, so only this
     * exact instance matches.
     */
    public final static Object IGNORE = new Object();

    public final static String READ_ONLY = "uk.wellarix.mediamagic.data.DataSource.READ_ONLY";

    public final static String SUMMARY_DATA_SET = "SUMMARY";

    /**
     * Adds a column to this DataSet. <p> If this dataset supports structure changes:
     * Example 3 columns expanding out to 4;
     * <pre>
     *        original structure    column 1   column 2  column 3
     *
     *      new structure        column 1  inserted at col 2   column 2  column 3
     * </pre>
     * <p>
     * A default implementation has been provided that will throw {@code UnsupportedOperationException}
     *
     * @param columnIndex of the new column. if {@code columnIndex == getColumnCount()} then the column will be added at
     * the end of the table.
     * @param name the datastore name.
     * @param colType the type of the column
     * @throws UnsupportedOperationException if this implementation does not support structure changes
     * @return the index of the new column
     */
    public default int addColumnAt(int columnIndex, String name, ColType colType)
    {
        // Every implementation that does not override this rejects column inserts. The message
        // names the concrete class.
        throw new UnsupportedOperationException("Adding columns is not supported by " + getClass().getName());
    }

    /**
     * Marks the start of the initialisation stage of the datasource
     *
     * @throws DataSetException
     * @worker
     */
    @Worker
    void init() throws DataSetException;

    /**
     * Marks the start of the prepare stage of the datasource
     *
     * @throws DataSetException
     * @worker
     */
    @Worker
    void prepare() throws DataSetException;

    boolean isInitialised();

    boolean isReadOnDemand();

    Currency getCurrency(int columnIndex);

    int getColumnCount();

    int getRowCount();

    void setUpdated(int rowIndex, String columnName, boolean updated);

    void setUpdated(boolean updated);

    boolean isUpdated(int rowIndex, String columnName);

    /**
     * Returns the value of the column specified by {@code columnIndex} at the row {@code rowIndex }<br>
     * <p>
     * Whilst using a combination of index based access may give a performance boost, it inherently will break if the
     * underlying column order is changed dynamically
     * </p>
     *
     * @param <T> the type of the return value
     * @deprecated use {@code getValueAt(int rowIndex, String columnName) } instead
     * @param rowIndex the rowindex of the value to fetch
     * @param columnIndex the column index to of the value to fetch
     * @return the value requested or null if not value has been located
     */
    @Deprecated
    public <T> T getValueAt(int rowIndex, int columnIndex);

    /**
     * Returns the value of the column specified by {@code columnName} at the row {@code rowIndex }<br>
     *
     * @param <T>
     * @param rowIndex the rowindex of the value to fetch
     * @param columnName the column name to of the value to fetch
     * @return the value requested or null if not value has been located
     */
    public <T> T getValueAt(int rowIndex, String columnName);

    public <T> T getCachedValueAt(int rowIndex, String columnName);

    /**
     * Sets the value at at {@code columnIndex} & {@code rowIndex} to to the passed {@code value}<br>
     * <p>
     * Whilst using a combination of index based access may give a performance boost, it inherently will break if the
     * underlying column order is changed dynamically
     * </p>
     *
     * @deprecated use {@code setValueAt(Object value, int rowIndex, String columnName, boolean userUpdate) }
     * @param value the value to set
     * @param rowIndex the rowindex of the value to set
     * @param columnIndex the column index to of the value to set
     * @throws IllegalStateException should be thrown of the operation is not supported by the implementation of the
     * dataSet rather than throwing a unchecked {@link UnsupportedOperationException}
     */
    @Deprecated
    public void setValueAt(Object value, int rowIndex, int columnIndex, boolean userUpdate) throws IllegalStateException;

    /**
     * Sets the value at at {@code columnName} & {@code rowIndex} to to the passed {@code value}<br>
     *
     * @param value the value to set
     * @param rowIndex the rowindex of the value to set
     * @param columnName the column name to of the value to set
     * @throws IllegalStateException should be thrown of the operation is not supported by the implementation of the
     * dataSet rather than throwing a unchecked {@link UnsupportedOperationException}
     */
    public <T> void setValueAt(T value, int rowIndex, String columnName, boolean userUpdate) throws IllegalStateException;

    boolean isCellEditable(int rowIndex, String column);

    /**
     *
     * Remove a change listener that registered for notification of all changes
     *
     * @param l the listener to remove
     */
    public void removeDataSetListener(DataSetListener l);

    /**
     *
     * Remove a change listener registered for notification of changes to a particular column
     *
     * @param columnName the name of the column
     * @param l
     */
    public void removeDataSetListener(String columnName, DataSetListener l);

    /**
     *
     * Add a DataSetListener that will be notified of all changes in the underlying DataSet
     *
     * @param l the listener to add
     */
    public void addDataSetListener(DataSetListener l);

    /**
     *
     * Add a {@link DataSetListener } that will be notified if the column named {@code columnName} is updated.
     *
     *
     * @param columnName the name of the singular columns that should be listened on
     * @param l a DataSetListener to notify for changes against that column
     */
    public void addDataSetListener(String columnName, DataSetListener l);

    /**
     * notify a listener if the DataSets properties change
     *
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Remove a listener from the dataset associated with changes to the mutable properties of the dataset
     *
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Default values for a newly inserted object
     *
     * @return an Object[] containing default values for each column must be of size getColumnCount() where the Object at
     * position i can be null or should be of type that is assignable to the result of getMetaData().getColClass(int col)
     */
    public Object[] getDefaultValues() throws DataSetException;

    /**
     * Determine if the data in dataSet is required to be saved.
     *
     * @return
     */
    boolean saveRequired();

    /**
     *
     * @throws DataSetException if the dataSet cannot be saved, possibly due to data integrity issues
     */
    public void beforeSave() throws DataSetException;

    /**
     * Insert a new row with the values passed in values
     *
     * @param values
     * @return the key of the new row object
     * @throws DataSetException
     */
    public int insert(Object[] values) throws DataSetException;

    /**
     * Delete the row identified by the parameter {@code rowIndex }
     *
     * @param rowIndex
     * @throws DataSetException
     */
    public void delete(int rowIndex) throws DataSetException;

    boolean isFlagSet(int rowIndex, Object flag);

    /**
     *
     * Add support for storing properties that can be retrieved using a {@code String} id {@code key} <p>
     * This method was added to enable oo style programming of such that all information is self contained, rather than
     * passing around further registries to say track sort order of tables.
     *
     * @param key the id of the property to retrieve
     * @param value the value of the property to store
     */
    public void setProperty(String key, Object value);

    /**
     * Retrieve a property<br> Add support for storing properties that can be retrieved using a {@code String} id.
     * <p>
     * This method was added to enable oo style programming of such that all information is self contained, rather than
     * passing around further registries to say track sort order of tables.
     *
     * @param key the id of the property to retrieve
     * @return a property or null if no property with that id is available
     */
    public Object getProperty(String key);

    /**
     * Retrieve the key of the object indicated by the parameter {@code rowIndex }.
     *
     * @param rowIndex
     * @return the key value of the object identified by rowIndex
     */
    public Object[] getKey(int rowIndex);

    /**
     * Returns the rowIndex of the row identified by the key
     * @param key
     * @return the rowIndex of the key or -1 if the key is not represeneted in the table
     */
    public int getRowIndex(Object[] key);

    /**
     * Insert a new child at with the name {@code name } having a source DataSet of {@code ds }
     *
     * @param name
     * @param ds
     */
    public void putChild(String name, DataSet ds);

    /**
     *
     * @param child
     * @return true if the child is a known Child dataset
     */
    public boolean isChild(String child);

    /**
     * Return the child DataSet with the name name or return null if this DataSet cannot be found
     *
     * @param name
     * @return the child DataSet resembled by {@code name } or null
     */
    public DataSet getChild(String name);

    /**
     * Remove the dataset that has the name {@code name }
     *
     * @param name
     */
    public void removeChild(String name);

    /**
     *
     * @return a list of the names of all the children tablesetc. of this dataset
     */
    public String[] getAllChildren();

    /**
     * @return the DataSetMetaData associated with this DataSet
     */
    DataSetMetaData getMetaData();

    /**
     * @return an optional PrintMetaData or null if not available
     */
    PrintMetaData getPrintMetaData();

    /**
     * Return the {@code decoratedColumnName } that is used to reference this column if used in a FromSQL style select
     * statement <blockquote><pre>
     * SELECT {decoratedColumnName}
     * FROM
     * </pre></blockquote>
     *
     * @see DataSetMetaData#getColumn(java.lang.String)
     * @param columnName the name of the column as defined in the table structure <em>This method can be used as a simple
     * way to decorate column names so that they can be resolved by the RDBMS when quoting keywords get involved.</em>
     * @return The decorated column name
     */
    public String decorateColumnName(String columnName);

    /**
     * Same shape as RowFunction except that apply may throw checked exceptions.
     */
    public static interface BgRowFunction<DS extends DataSet, T>
    {

        /**
         * Function that accepts a dataSet and a row and will return some computed value.
         *
         * @param dataSet
         * @param row
         * @return T
         */
        public abstract T apply(DS dataSet, int row)
                throws Exception;
    }

    public static interface RowPredicate<DS extends DataSet>
    {

        /**
         * Predicate that accepts a dataSet and a row.
         *
         * @param dataSet
         * @param row
         * @return true if the row matches
         */
        public abstract boolean test(DS dataSet, int row);
        
        /**
         * Default implementation of a predicate negation.
         * @return this predicate negated.
         */
        public default RowPredicate<DS> negate()
        {
            // The negated predicate calls this predicate's test on every use. Negating twice adds
            // a second wrapper rather than returning the original.
            return (d, row) -> !test(d, row);
        }
    }

    public static interface RowFunction<DS extends DataSet, T>
    {

        /**
         * Function that accepts a dataSet and a row and will return some computed value.
         *
         * @param dataSet
         * @param row
         * @return T
         */
        public abstract T apply(DS dataSet, int row);
        
        /**
         * Utility method to create a RowFunction fom a column
         * @param columnName the column to read from
         * @return The Function that can be used to evaluate the data
         */
        public static <T> RowFunction<DataSet, T> column(String columnName) {
            // The value is read on each call and cast to T without a check. A wrong T only fails
            // where the result is used as T.
            return (d, row) -> d.getValueAt(row, columnName);
        }
    }
    
    /**
     * An interface providing access to a methods that add support for checking  permissions metadata associated with a dataSet.
     *
     */
    public interface PermissionsAware
    extends uk.wellarix.mediamagic.core.user.PermissionsAware
    {

        /**
         *
         * Add support for storing properties that can be retrieved using a {@code String} id {@code key} <p>
         * This method was added to enable oo style programming of such that all information is self contained, rather than
         * passing around further registries to say track sort order of tables.
         *
         * @param key the id of the property to retrieve
         * @param value the value of the property to store
         */
        public void setProperty(String key, Object value);

        /**
         * Retrieve a property<br> Add support for storing properties that can be retrieved using a {@code String} id.
         * <p>
         * This method was added to enable oo style programming of such that all information is self contained, rather than
         * passing around further registries to say track sort order of tables.
         *
         * @param key the id of the property to retrieve
         * @return a property or null if no property with that id is available
         */
        public Object getProperty(String key);

        /**
         * {@inheritDoc}
         *
         * @param username
         * @param user
         */
        @Override
        default public void setPermissions(String username, List<Permission> user)
        {
            // Both values go into this dataset's own property store under fixed keys. getServedBy
            // and hasPermission read back the same keys.
            setProperty("PermissionAware.username", username);
            setProperty("PermissionAware.permissions", user);
        }

        /**
         *
         * @return the username of the user to be checked
         */
        default public String getServedBy()
        {
            // Returns null if setPermissions has not been called. A non String stored under this
            // key throws ClassCastException.
            return (String)getProperty("PermissionAware.username");
        }

        /**
         * @param required the permission predicate required to succeed for this method to return true
         * @return true if is permission is granted / false otherwise
         */
        default public boolean hasPermission(PermissionPredicate required)
        {
            // Unchecked cast. If setPermissions was never called, p is null and is passed on to
            // isGrantedTo as is. A null required throws NullPointerException.
            List<Permission> p = (List<Permission>)getProperty("PermissionAware.permissions");
            return required.isGrantedTo(p);
        }

    }


    /**
     * A Loader Support interface that hides support for Loader Pattern methods
     */
    public interface LoaderSupport {

        /**
         * Remove all loaded rows. loadMore() can be called to reload rows.
         *
         */
        public void refresh();

        /**
         * Remove all loaded rows.
         */
        public void clear();

        /**
         * Load the next {@code numRows } from the data set.
         *
         * @param numRows the number of rows to load from the data set.
         *
         */
        public void loadMore(int numRows)
                throws DataSetException;

        /**
         * Change the columns this data set exposes.
         * @param columns the columns to expose.
         */
        public void setColumns(List<String> columns);

        /**
         * Get the columns that this data set exposes.
         * @return a list of columns names.
         */
        public List<String> getColumns();

        /**
         * Determine if the Data Set wrapped has been completely loaded.
         * @return true if all rows have been loaded.
         */
        public boolean isLoadingComplete();

    }

}

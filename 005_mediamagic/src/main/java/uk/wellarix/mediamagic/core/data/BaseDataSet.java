package uk.wellarix.mediamagic.core.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.function.Supplier;

import uk.wellarix.mediamagic.core.utils.MPropertySupport;

/**
 * Abstract implementation of a DataSet to provide listener functionality for property change and data set listeners
 *
 * @see DataSet
 */
public abstract class BaseDataSet implements DataSet {

    /**
     * Holds the property change listeners and also the string keyed property store that
     * setProperty and getProperty delegate to.
     */
    private final MPropertySupport propertySupport = new MPropertySupport(this);

    /**
     * Holds listeners for every event and listeners filtered by column. Every fire method below
     * goes through it.
     */
    private final DataSetListenerSupport dataSetListenerSupport = new DataSetListenerSupport();

    /**
     * Test to ensure that there is one row in this dataset. This method call can prevents the need for
     * tests to read <code>if (ds.getRowCount() == 1)</code>
     *
     * @throws UnsupportedOperationException if this dataset has any rows other than one
     */
    protected void requireSingleRow() {
        // Zero rows fails just as two or more rows do. getRowCount is called again to build the
        // message.
        if (getRowCount() != 1) {
            throw new UnsupportedOperationException("Not valid for datasets with multiple rows (" + getRowCount() + ")");
        }
    }

    /**
     * Wrap {@code f} so that it is only evaluated when this dataset has exactly one row, {@code orElse} is returned
     * otherwise.
     */
    public <T> Supplier<T> requireSingleRow(Supplier<T> f, T orElse) {
        // The row count is checked each time the supplier is invoked, not when it is created. The
        // same supplier can return orElse now and f's value later, and f is never called unless
        // there is exactly one row.
        return () -> {
            if (getRowCount() != 1) {
                return orElse;
            }
            return f.get();
        };
    }

    @Override
    public void addDataSetListener(DataSetListener l) {
        // Null is rejected here so the caller gets a message, before the support object would
        // throw its own NullPointerException.
        if (l == null) {
            throw new NullPointerException("argument cannot be null");
        }
        dataSetListenerSupport.addDataSetListener(l);
    }

    /**
     * Create DataSetListeners on a column basis
     * {@inheritDoc}
     */
    @Override
    public void addDataSetListener(String columnName, DataSetListener l) {
        // Only the listener is checked; columnName is passed on as given and becomes a key in the
        // support's column map.
        if (l == null) {
            throw new NullPointerException("argument cannot be null");
        }
        dataSetListenerSupport.addDataSetListener(columnName, l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertySupport.removePropertyChangeListener(l);
    }

    @Override
    public void removeDataSetListener(DataSetListener l) {
        dataSetListenerSupport.removeDataSetListener(l);
    }

    @Override
    public void removeDataSetListener(String columnName, DataSetListener l) {
        dataSetListenerSupport.removeDataSetListener(columnName, l);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertySupport.addPropertyChangeListener(l);
    }

    /**
     * Fire a DataSetEvent
     *
     * @param e
     */
    public void fireDataSetEvent(DataSetEvent e) {
        dataSetListenerSupport.fireDataSetEvent(e);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void fireDataChanged() {
        // The event spans rows 0 to Integer.MAX_VALUE, so listeners cannot tell how many rows
        // existed before.
        fireDataSetEvent(new DataSetEvent(this));
    }

    /**
     * @param oldRowCount the rowcount before the update
     */
    public void fireDataChanged(int oldRowCount) {
        // An oldRowCount of 5 gives an UPDATE event over rows 0 to 4. An oldRowCount of 0 gives
        // rows 0 to 0.
        fireDataSetEvent(new DataSetEvent(this, oldRowCount, DataSetEvent.Type.UPDATE));
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void fireDataStructureChanged() {
        fireDataSetEvent(new DataSetEvent(this, DataSetEvent.Type.STRUCTURE_CHANGED));
    }

    /**
     * fire a structure changed event.
     *
     * @param oldRowCount
     */
    public void fireDataStructureChanged(int oldRowCount) {
        fireDataSetEvent(new DataSetEvent(this, oldRowCount, DataSetEvent.Type.STRUCTURE_CHANGED));
    }

    public void fireRowsDeleted(int start, int end) {
        // start and end are both inclusive. An end below start throws IllegalArgumentException
        // from the event constructor.
        fireDataSetEvent(new DataSetEvent(this, start, end, DataSetEvent.Type.DELETE));
    }

    public void fireRowsInserted(int start, int end) {
        fireDataSetEvent(new DataSetEvent(this, start, end, DataSetEvent.Type.INSERT));
    }

    public void fireRowsUpdated(int start, int end) {
        fireDataSetEvent(new DataSetEvent(this, start, end, DataSetEvent.Type.UPDATE));
    }

    public void fireRowsUpdated(int start, int end, DataSetEvent.Type type) {
        fireDataSetEvent(new DataSetEvent(this, start, end, type));
    }

    public void fireCellUpdated(int row, String col, boolean userUpdate, Object oldValue, Object newValue) {
        // Builds a single cell UPDATE event. Only this path carries old and new values, and
        // listeners registered for col receive it as well as the general listeners.
        fireDataSetEvent(new DataSetEvent(this, row, col, userUpdate, oldValue, newValue));
    }

    /**
     * fire a property change event.
     *
     * @param e propertyChangeEvent that should be fired
     */
    public void firePropertyChangeEvent(PropertyChangeEvent e)
    {
        propertySupport.firePropertyChangeEvent(e);
    }

    /**
     * fire a Property Change event
     *
     * @param property the property to fire
     * @param oldValue
     * @param newValue
     */
    public void firePropertyChanged(String property, Object oldValue, Object newValue)
    {
        propertySupport.firePropertyChangeEvent(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    /**
     * Fetch the value at {@code rowIndex} and {@code columnName} and cast to {@code T }
     * equivalent to
     * <pre>
     *      return (T) getValueAt(int rowIndex, columnName.name());
     * </pre>
     *
     * @param <T>
     * @param rowIndex
     * @param columnName
     * @return
     */
    public <T> T getValueAt(int rowIndex, Enum<?> columnName) {
        // The enum constant's name must match the column name exactly, case included. A null
        // columnName throws NullPointerException.
        return getValueAt(rowIndex, columnName.name());
    }

    /**
     *
     * Add support for storing properties that can be retrieved using a {@code String} id.
     * <p>
     * This method was added to enable oo style programming of such that all information is self contained, rather than
     * passing around further registries to say track sort order of tables.
     *
     * @param key
     * @param value
     */
    @Override
    public void setProperty(String key, Object value) {
        propertySupport.setProperty(key, value);
    }

    /**
     * Retrieve a property<br> Add support for storing properties that can be retrieved using a {@code String} id.
     * <p>
     * This method was added to enable oo style programming of such that all information is self contained, rather than
     * passing around further registries to say track sort order of tables.
     *
     * @param key
     * @return a property or null if no property with that id is available
     */
    @Override
    public Object getProperty(String key) {
        return propertySupport.getProperty(key);
    }

    /**
     * Returns the rowIndex of the row identified by the key
     *
     * @param key
     * @return the rowIndex of the key or -1 if the key is not represeneted in the table
     */
    @Override
    public int getRowIndex(Object[] key) {
        // Linear scan that calls getKey for every row until a match, so the cost grows with the
        // row count. Arrays.equals compares element by element. If keys repeat, the first matching
        // row wins.
        int rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            if (Arrays.equals(key, getKey(i))) {
                return i;
            }
        }
        return -1;
    }

    public static <T extends Enum<T>> String[] toColumnNames(Class<T> e) {
        // Names come out in the enum's declaration order, so reordering the constants reorders the
        // columns.
        T[] ens = e.getEnumConstants();
        String[] str = new String[ens.length];
        for (int i = 0; i < str.length; i++) {
            str[i] = ens[i].name();
        }
        return str;
    }

    /**
     * Print a text representation of this row. This implementation provides a formatted representation of the size the
     * dataset with the names of the columns but could be overridden to provide more detail for debugging purposes<br>
     * <br>
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        int rows = getRowCount();
        // getMetaData must not return null here, or toString throws.
        s.append("Columns : ").append(Arrays.toString(getMetaData().getColumns())).append('\n');
        s.append("Rows    : ").append(rows).append('\n');
        return s.toString();
    }
}

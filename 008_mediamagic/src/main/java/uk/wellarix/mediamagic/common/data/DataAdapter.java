package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import uk.wellarix.mediamagic.core.data.DataSetException;

/**
 * Bridges a PersistentDataSet to its storage: loading, saving, sequences and defaults.
 */
public interface DataAdapter {

    /**
     * Marker object to indicate that a value should be drawn from a sequence
     * when saving.
     */
    final static Object NEXT_SEQ = new Object();

    // ===========================================================================
    // PUBLIC INTERFACE ==========================================================
    // ===========================================================================

    /**
     * Loads the PDS with metadata and data.
     *
     * @param pds
     *            the pds to populate
     * @throws DataSetException
     *             if a load error occurs.
     */
    public void load(PersistentDataSet<?> pds) throws DataSetException;

    /**
     * Returns a map of column names against default values for a new row of the pds.
     */
    public <Row extends PRow> Map<String, Object> getDefaultValues(PersistentDataSet<Row> pds) throws DataSetException;

    /**
     * Set a property on the DataAdapter
     *
     * @param name
     *            the name of the property
     * @param value
     *            the new value
     */
    public void setProperty(String name, Object value);

    /**
     * Get the value for the property name.
     *
     * @param name
     *            the property name
     * @return the value of property named name
     */
    public <T> T getProperty(String name);

    /**
     * Add a listener to this property support
     *
     * @param l
     *            a listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l);

    /**
     * Remove listener from this property support
     *
     * @param l
     *            a listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l);

    /**
     * Fetches the next natural value from a sequence associated with columnName
     *
     * @param columnName
     *            the column name
     * @return the next value in the sequence
     * @throws IllegalArgumentException
     *             if no sequence associated with columnName
     * @throws DataSetException
     *             if a DB problem occurs
     */
    public int nextValue(String columnName) throws IllegalArgumentException, DataSetException;

    /**
     * Fetches the next natural value from a sequence associated with columnName
     *
     * @param con
     *            the connection to get the sequence value from
     * @param columnName
     *            the column name
     * @return the next value in the sequence
     * @throws IllegalArgumentException
     *             if no sequence associated with columnName
     * @throws DataSetException
     *             if a DB problem occurs
     */
    public int nextValue(final Connection con, String columnName) throws IllegalArgumentException, DataSetException;

    /**
     * Gets the current time
     *
     * @return the current time
     * @throws DataSetException
     *             if the time can't be read.
     */
    public Date getCurrentTime() throws DataSetException;

    /**
     * An estimate only. AbstractDataAdapter returns 0.
     */
    public <Row extends PRow> int getRowCountEstimate(PersistentDataSet<Row> ds) throws DataSetException;

    /**
     * Fills pds with rows starting at offset. AbstractDataAdapter.load passes offset 0 and limit
     * -1 when the set is not read on demand.
     */
    public <Row extends PRow> void getData(PersistentDataSet<Row> pds, int offset, int limit) throws DataSetException;

    /**
     * Called by load after clear() and before any data is read.
     */
    public <Row extends PRow> void getMetaData(PersistentDataSet<Row> pds) throws DataSetException;

    public <Row extends PRow> void saveAll(PersistentDataSet<Row> pds) throws DataSetException;

    /**
     * Key values matched by position to the key columns. Entries may be NEXT_SEQ or
     * DataSet.IGNORE.
     */
    public void setParameters(final Object[] keyValues);

    public String decorateColumnName(String name);

}

/*
 * Gives a base DataAdapter for concrete adapters that supply metadata, data, saving and the
 * current time. It handles property storage through a shared helper and holds key parameters,
 * which it turns into default values for new rows. load runs a fixed sequence: check the caller
 * owns the loader, clear the set, read its metadata, notify listeners, fetch rows unless the set
 * reads on demand, initialise, and notify again. It then loads each persistent child through that
 * child's own adapter.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.utils.MPropertySupport;

public abstract class AbstractDataAdapter implements DataAdapter {

    /**
     * Each adapter owns its helper, which stores the properties and tells registered listeners
     * about changes.
     */
    private final MPropertySupport propertySupport = new MPropertySupport(this);

    /**
     * Holds the key values last given to setParameters, matched by position to the key columns in
     * getDefaultValues; reads and writes go through this object's monitor.
     */
    private Object[] parameters;

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener l) {
        propertySupport.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener l) {
        propertySupport.removePropertyChangeListener(l);
    }

    @Override
    public void setProperty(final String name, final Object value) {
        propertySupport.setProperty(name, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(final String name) {
        return (T) propertySupport.getProperty(name);
    }

    @Override
    public String decorateColumnName(final String columnName) {
        return columnName;
    }

    @Override
    public int nextValue(final Connection con, final String columnName) throws IllegalArgumentException, DataSetException {
        throw new IllegalArgumentException();
    }

    @Override
    public <Row extends PRow> int getRowCountEstimate(final PersistentDataSet<Row> ds) throws DataSetException {
        // Zero is returned when the adapter gives no estimate.
        return 0;
    }

    @Override
    public synchronized void setParameters(final Object[] keyValues) {
        this.parameters = keyValues;
    }

    public synchronized Object[] getParameters() {
        return parameters;
    }

    @Override
    public void load(final PersistentDataSet<?> pds) throws DataSetException {
        if (!pds.getMetaData().isCurrentThread())
            throw new IllegalStateException("You must own the loader lock before calling this method");
        // The count is taken before clear so the final structure event can report how many rows
        // were dropped.
        final int oldRowCount = pds.getRowCount();
        pds.clear();
        getMetaData(pds);
        // The early structure event fires only when the set held rows before, so a first load of
        // an empty set skips it.
        if (oldRowCount != 0)
            pds.fireDataStructureChanged(0);
        // Read-on-demand sets finish loading with metadata only; other sets have their rows
        // fetched here, before init runs.
        if (!pds.isReadOnDemand()) {
            getData(pds, 0, -1);
        }
        pds.init();
        pds.setInitialised(true);
        pds.fireDataStructureChanged(oldRowCount);
        // load children if any
        for (final String childName : pds.getAllChildren()) {
            final DataSet ds = pds.getChild(childName);
            // Each child is loaded while holding its metadata's loading lock; children that are
            // not PersistentDataSet are skipped.
            synchronized (ds.getMetaData().getLoadingLock()) {
                if (ds instanceof PersistentDataSet<?> pds1) {
                    pds1.getDataAdapter().load(pds1);
                }
            }
        }
    }

    @Override
    public <Row extends PRow> Map<String, Object> getDefaultValues(final PersistentDataSet<Row> pds) throws DataSetException {
        final Map<String, Object> values = new HashMap<String, Object>();
        final DataSetMetaData md = pds.getMetaData();
        final String[] keyColumns = md.getKeyColumns();
        // Parameter i becomes the default for key column i unless it is a marker. For example,
        // keys [A, B] with parameters [5, NEXT_SEQ] give {A=5}. Null parameters give an empty map.
        final Object[] params = getParameters();
        if (params != null) for (int i = 0; i < keyColumns.length; i++)
            if (params[i] != DataSet.IGNORE && params[i] != NEXT_SEQ)
                values.put(keyColumns[i], params[i]);
        return values;
    }

    @Override
    public int nextValue(final String columnName) throws IllegalArgumentException, DataSetException {
        // The error names the column so a caller can tell which lookup had no sequence.
        throw new IllegalArgumentException("Unknown column " + columnName);
    }

}

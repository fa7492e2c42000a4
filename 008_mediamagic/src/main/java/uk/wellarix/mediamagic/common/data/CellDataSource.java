/*
 * Provides a one-row, read-only data set whose column values are computed lazily by a subclass and
 * then cached. getValueAt(row, column) answers at once from the cache. On a miss it returns null
 * and queues a fetch on the executor. That fetch stores the result through setValueAt, which fires
 * a cell update so listeners can read the value again. getCachedValueAt never starts a fetch.
 * refresh empties the cache. loadAll fills it on the caller's thread. Insert, delete, edit and
 * save calls refuse or do nothing.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * A DataSet backed by a cache that is filled when the cell value is required, by an async process kicked off
 * the first time a fetch is asked for.
 */
public abstract class CellDataSource extends AbstractDataSet {

    private static final Logger log = MLogger.log(CellDataSource.class);

    /**
     * Cache keyed by column name. Presence is tested with containsKey, so a stored null counts as
     * fetched.
     */
    final Map<String, Object> values = new HashMap<>();
    /**
     * Runs the background fetches queued on cache misses.
     */
    final Executor exec;

    public CellDataSource(final Executor exec) {
        // The set is marked initialised at once, because values arrive per cell rather than
        // through a load.
        setInitialised(true);
        this.exec = exec;
    }

    @Override
    public synchronized boolean isCellEditable(final int rowIndex, final String columnIndex) {
        return false;
    }

    @Override
    public synchronized String decorateColumnName(final String colName) {
        // Only the text after the last dot is prettified, e.g. "a.b.total" becomes "total" first;
        // with no dot, lastIndexOf gives -1 and the whole name is used.
        return Strings.prettyString(colName.substring(colName.lastIndexOf(".") + 1));
    }

    @Override
    public synchronized void delete(final int rowIndex) throws DataSetException {
        throw new DataSetException("Cannot delete from this datasource");
    }

    public synchronized int getColumnSize(final int col) {
        return Integer.MAX_VALUE;
    }

    @Override
    public synchronized Object[] getKey(final int row) {
        // Each call builds a new Object, so keys from two calls are never equal.
        return new Object[] { new Object() };
    }

    public synchronized String[] getKeyColumns() {
        return new String[] { "*" };
    }

    @Override
    public synchronized int getRowCount() {
        // The row count is fixed at one, and rowIndex is ignored by the cell methods.
        return 1;
    }

    public abstract Object getCellValue(String columnName) throws DataSetException;

    @SuppressWarnings("unchecked")
    protected <T> T getValueAt(final String columnName) throws DataSetException {
        if (values.containsKey(columnName)) return (T) values.get(columnName);
        final Object result = getCellValue(columnName);
        setValueAt(result, 0, columnName, false);
        return (T) result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getValueAt(final int rowIndex, final String columnName) {
        if (columnName == null) return null;
        if (values.containsKey(columnName)) {
            return (T) values.get(columnName);
        }
        // Every miss queues another task, so repeated calls before the first value is stored each
        // start a fetch.
        exec.execute(() -> {
            try {
                getValueAt(columnName);
            } catch (final DataSetException e) {
                // The failure is only logged; the column stays uncached, so a later call tries
                // again.
                log.error("While fetching " + columnName, e);
            }
        });
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getCachedValueAt(final int rowIndex, final String columnName) {
        if (columnName == null) return null;
        if (values.containsKey(columnName)) {
            return (T) values.get(columnName);
        }
        return null;
    }

    @Override
    public synchronized int insert(final Object[] values) {
        return -1;
    }

    @Override
    public synchronized boolean isUpdated(final int rowIndex, final String colIndex) {
        return false;
    }

    public synchronized void refresh() throws DataSetException {
        // The old count passed to listeners is the number of cached columns.
        final int oldRows = this.values.size();
        values.clear();
        init();
        fireDataChanged(oldRows);
    }

    @Override
    public synchronized boolean saveRequired() {
        return false;
    }

    @Override
    public synchronized void beforeSave() throws DataSetException {
    }

    /**
     * Parameters are ignored because values come only from getCellValue.
     */
    public synchronized void setParameters(final Object[] key) {
    }

    @Override
    public synchronized void setUpdated(final int rowIndex, final String colIndex, final boolean updated) {
    }

    @Override
    public synchronized void setValueAt(final Object newValue, final int rowIndex, final String columnName,
            final boolean userUpdate) throws IllegalStateException {
        final Object oldValue = values.get(columnName);
        values.put(columnName, newValue);
        // The update event fires even when the new value equals the old one.
        fireCellUpdated(rowIndex, columnName, userUpdate, oldValue, newValue);
    }

    public synchronized void addColumn(final String propName, final DataSet.ColType type) {
        getMetaData().addColumn(propName, type);
        final int col = getMetaData().getColumnIndex(propName);
        // New columns get a fixed size of 10 and scale of 2.
        getMetaData().setColumnSize(col, 10);
        getMetaData().setColumnScale(col, 2);
    }

    @Override
    public synchronized void setUpdated(final boolean updated) {
    }

    /**
     * Fetches every metadata column in order on the calling thread; cached columns are skipped,
     * and the first DataSetException stops the remaining fetches.
     */
    public void loadAll() throws DataSetException {
        for (final String columnName : getMetaData().getColumnsList()) {
            getValueAt(columnName);
        }
    }

}

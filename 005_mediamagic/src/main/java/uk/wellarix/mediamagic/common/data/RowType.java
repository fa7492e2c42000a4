/*
 * RowType holds one row of a persistent data set: its column values in a name-sorted map, the
 * row's state, the set of columns changed since the last reset, and the key values that identify
 * the row. Values enter through setValue, which records each column whose value really changes.
 * isUpdated then reports which columns to write, treating every non-null column as changed while
 * the row is in INSERT state. resetUpdated clears pending changes, and updateKey re-reads the key
 * from the current values. Most methods are synchronized on the instance.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.PersistentDataSet.RowState;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.DataUtils;

public class RowType implements PRow {

	private static final Logger log = MLogger.log(RowType.class);
	private final Map<String, Object> data = new TreeMap<>();
	private RowState query;
	private Set<String> updated = new TreeSet<String>();
	private Object[] originalKeys;

	public RowType(final List<String> cols, final Object[] keys, final Object[] data, final RowState query) {
		this(cols.toArray(new String[cols.size()]), keys, data, query);
	}

	public RowType(final String[] cols, final Object[] keys, final Object[] data, final RowState query) {
		this(keys, query);
		if (cols.length != data.length) {
			// Mismatched lengths are only logged; the loop below stops at the shorter array, so
			// extra columns or values are dropped.
			RowType.log.info("cols: {}, {}", cols.length, data.length);
		}
		for (int i = 0; i < cols.length && i < data.length; i++) {
			setValue(cols[i], data[i]);
		}
	}

	public RowType(final Object[] keys, final RowState query) {
		this(query);
		this.setOriginalKeys(keys);
	}

	public RowType(final RowState query) {
		setState(query);
	}

	public RowType(final RowType other) {
		this(other.query);
		this.data.putAll(other.data);
		this.query = other.query;
		this.updated.addAll(other.updated);
		// The key array is copied rather than shared, so the source row must have original keys
		// set or the length access fails.
		this.originalKeys = Arrays.copyOf(other.originalKeys, other.originalKeys.length);
	}

	@Override
	public PRow clone() {
		return new RowType(this);
	}

	@Override
	public synchronized String toString() {
		return "KEY: " + Arrays.toString(this.originalKeys) + "\nDATA: " + this.data.toString() + "\nSTATE: " + getState() + "\nUPDATES: " + this.updated.toString();
	}

	/**
	 * With insertNotNulls false, an INSERT row falls back to the tracked set, unlike the
	 * one-argument form below.
	 */
	public synchronized boolean isUpdated(final String col, final boolean insertNotNulls) {
		if (getState() == RowState.INSERT && insertNotNulls) {
			return getValue(col) != null;
		} else {
			return this.updated.contains(col);
		}
	}

	@Override
	public synchronized boolean isUpdated(final String col) {
		if (getState() == RowState.INSERT) {
			return getValue(col) != null;
		} else {
			return this.updated.contains(col);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T getValue(final String col) {
		return (T) this.data.get(col);
	}

	private synchronized <T> T setValueAt(final T value, final String col, final boolean update) {
		final T oldValue = (T) this.data.get(col);
		T localValue = value;
		// Empty strings are stored as null, so setting "" on a column that is already null counts
		// as no change and is not marked updated.
		if ("".equals(localValue)) {
			localValue = null;
		}
		// Only a real change stores the value and marks the column; either way the previous value
		// is returned, e.g. setting "a" over "a" returns "a" and marks nothing.
		if (!DataUtils.isSame(localValue, oldValue)) {
			this.data.put(col.intern(), localValue);
			this.updated.add(col);
			return oldValue;
		}
		return oldValue;
	}

	@Override
	public <T> T setValue(final String col, final T value) {
		return setValueAt(value, col, true);
	}

	@Override
	public synchronized Object[] getOriginalKeys() {
		return this.originalKeys;
	}

	public synchronized void setOriginalKeys(final Object[] value) {
		this.originalKeys = value;
	}

	@Override
	public synchronized RowState getState() {
		return this.query;
	}

	@Override
	public synchronized void setState(final RowState query) {
		this.query = query;
	}

	public synchronized void resetUpdated(final String col) {
		this.updated.remove(col);
	}

	@Override
	public synchronized void resetUpdated() {
		// Clearing pending changes also moves the row to UPDATE, so a row that was just inserted
		// is next treated as an existing row.
		this.query = RowState.UPDATE;
		this.updated.clear();
	}

	@Override
	public synchronized void setUpdated(final String col, final boolean updated) {
		if (updated) {
			this.updated.add(col);
		} else {
			this.updated.remove(col);
		}
	}

	@Override
	public synchronized void updateKey(final DataSetMetaData md) {
		final String[] keyColumns = md.getKeyColumns();
		// Without key columns, the previous original keys are kept unchanged.
		if (keyColumns != null) {
			final Object[] keys = new Object[keyColumns.length];
			for (int i = 0; i < keyColumns.length; i++) {
				keys[i] = getValue(keyColumns[i]);
			}
			this.originalKeys = keys;
		}
	}

	public synchronized Object[] getValues(final String[] cols) {
		// Unknown columns give null entries, so the result always has one entry per requested
		// column, in the same order.
		final Object[] values = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			values[i] = this.getValue(cols[i]);
		}
		return values;
	}
}

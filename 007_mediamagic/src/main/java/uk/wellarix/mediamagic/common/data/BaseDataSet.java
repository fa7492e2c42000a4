/*
 * Base for data sets that sends listener registration and data set events to a
 * DataSetListenerSupport, and named properties and property change listeners to an
 * MPropertySupport, each created once per instance. The fire methods wrap their arguments in a
 * DataSetEvent or PropertyChangeEvent with this data set as source, for subclasses to call after
 * changing data. Key lookup and enum-named columns are built on the DataSet methods subclasses
 * supply.
 */
package uk.wellarix.mediamagic.common.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import uk.wellarix.mediamagic.common.data.DataSetEvent.Type;
import uk.wellarix.mediamagic.common.utils.MPropertySupport;

public abstract class BaseDataSet implements DataSet {

	private final MPropertySupport propertySupport;
	private final DataSetListenerSupport dataSetListenerSupport;


	public BaseDataSet() {
		propertySupport = new MPropertySupport(this);
		dataSetListenerSupport = new DataSetListenerSupport();
	}
	

	@Override
	public void addDataSetListener(DataSetListener l) {
		// A null listener is rejected here, before it reaches the listener support.
		if (l == null) {
			throw new NullPointerException("argument cannot be null"); //$NON-NLS-1$
		}
		dataSetListenerSupport.addDataSetListener(l);
	}

	@Override
	public void addDataSetListener(String columnName, DataSetListener l) {
		if (l == null) {
			throw new NullPointerException("argument cannot be null"); //$NON-NLS-1$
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

	public void fireDataSetEvent(DataSetEvent e) {
		dataSetListenerSupport.fireDataSetEvent(e);
	}

	@Deprecated
	public void fireDataChanged() {
		fireDataSetEvent(new DataSetEvent(this));
	}

	public void fireDataChanged(int oldRowCount) {
		fireDataSetEvent(new DataSetEvent(this, oldRowCount, Type.UPDATE));
	}

	@Deprecated
	public void fireDataStructureChanged() {
		fireDataSetEvent(new DataSetEvent(this, Type.STRUCTURE_CHANGED));
	}

	public void fireDataStructureChanged(int oldRowCount) {
		fireDataSetEvent(new DataSetEvent(this, oldRowCount, Type.STRUCTURE_CHANGED));
	}

	public void fireRowsDeleted(int start, int end) {
		fireDataSetEvent(new DataSetEvent(this, start, end, Type.DELETE));
	}

	public void fireRowsInserted(int start, int end) {
		fireDataSetEvent(new DataSetEvent(this, start, end, Type.INSERT));
	}

	public void fireRowsUpdated(int start, int end) {
		fireDataSetEvent(new DataSetEvent(this, start, end, Type.UPDATE));
	}

	public void fireRowsUpdated(int start, int end, Type type) {
		fireDataSetEvent(new DataSetEvent(this, start, end, type));
	}

	public void fireCellUpdated(int row, String col, boolean userUpdate, Object oldValue, Object newValue) {
		fireDataSetEvent(new DataSetEvent(this, row, col, userUpdate, oldValue, newValue));
	}

	public void firePropertyChangeEvent(PropertyChangeEvent e) {
		propertySupport.firePropertyChangeEvent(e);
	}

	public void firePropertyChanged(String property, Object oldValue, Object newValue) {
		propertySupport.firePropertyChangeEvent(new PropertyChangeEvent(this, property, oldValue, newValue));
	}

	/**
	 * Uses the constant's name() as the column name, so this works only for columns named exactly
	 * after enum constants.
	 */
	public <T> T getValueAt(int rowIndex, Enum<?> columnName) {
		return getValueAt(rowIndex, columnName.name());
	}

	@Override
	public void setProperty(String key, Object value) {
		propertySupport.setProperty(key, value);
	}

	@Override
	public Object getProperty(String key) {
		return propertySupport.getProperty(key);
	}

	@Override
	public int getRowIndex(Object[] key) {
		// Read-on-demand sets always give -1 without searching. Otherwise it scans each row and
		// compares getKey with Arrays.equals element by element, so the first row wins when keys
		// repeat and the cost grows with the row count.
		if (isReadOnDemand()) {
			return -1;
		}
		int rows = getRowCount();
		for (int i = 0; i < rows; i++) {
			if (Arrays.equals(key, getKey(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Names come in declaration order; getEnumConstants returns null for a class that is not an
	 * enum, so the length read then throws.
	 */
	public static <T extends Enum<T>> String[] toColumnNames(Class<T> e) {
		T[] ens = e.getEnumConstants();
		String[] str = new String[ens.length];
		for (int i = 0; i < str.length; i++) {
			str[i] = ens[i].name();
		}
		return str;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Columns : ").append(Arrays.toString(getMetaData().getColumns())).append('\n'); //$NON-NLS-1$
		s.append("Rows    : ").append(getRowCount()).append('\n'); //$NON-NLS-1$
		return s.toString();
	}

}

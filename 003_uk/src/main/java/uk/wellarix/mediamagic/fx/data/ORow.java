/*
 * Defines an observable view of one row in a DataSet that gives per-column properties, values and
 * editability. Its comparator orders rows by cached column values.
 */
package uk.wellarix.mediamagic.fx.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;

public interface ORow extends Observable {
	public default boolean isValid() {
		DataSet ds = getDataSet();
		int row = getRow();
		// A row is valid only while its index lies inside the data set's current row count.
		return 0 <= row && row < ds.getRowCount();
	}

	public <T> Property<T> cellProperty(String col);

	public ObservableValue<Boolean> editableProperty(String column);

	public boolean isCellEditable(String column);

	public int getRow();

	public DataSet getDataSet();

	public boolean isFlagSet(Object flag);

	public boolean columnExists(String column);

	public Currency getCurrency();

	public <T> T getValueAt(String column);

	public <T> T getCachedValueAt(String column);

	public void setValueAt(Object value, String column, boolean notify);

	public void fireUpdate(String column, boolean notify, Object oldValue, Object newValue);

	public void fireRowUpdate(DataSetEvent.Type update);

	static class ColumnComparator implements Comparator<ORow> {
		final List<String> columns;

		public ColumnComparator(String ... columns) {
			this(Arrays.asList(columns));
		}

		public ColumnComparator(List<String> columns) {
			this.columns = columns;
		}

		@SuppressWarnings("unchecked")
		private <T> int compareTo(T v1, T v2) {

			if (v1 instanceof Comparable) {
				if (v2 == null) return +1;
				return ((Comparable<T>)v1).compareTo(v2);
			}
			else if (v1 == null) {
				return v2 == null ? 0 : -1;
			}
			else if (v2 == null) {
				return +1;
			}
			else if (v2.equals(v1)) {
				return 0;
			}
			else {
				throw new IllegalArgumentException(v2.getClass().getName() + " is not comparable");
			}
		}

		@Override
		public int compare(ORow o1, ORow o2) {
			for (String col : columns) {
				Object v1 = o1.getCachedValueAt(col);
				Object v2 = o2.getCachedValueAt(col);

				int c = compareTo(v1, v2);
				if (c != 0) return c;
			}

			return 0;
		}
	}
}

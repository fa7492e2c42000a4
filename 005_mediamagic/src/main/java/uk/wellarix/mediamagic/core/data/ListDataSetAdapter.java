/*
 * Presents a DataSet's rows as a java.util.List whose size always follows the data set's current
 * row count. Each row object is built lazily by createRow on first get and cached by index, so
 * repeated gets return the same instance. Write methods are left to AbstractList, which rejects
 * them.
 */
package uk.wellarix.mediamagic.core.data;

import java.util.AbstractList;

/**
 * Optimised Adapter between normal List objects and DataSet data
 *
 * @param <T> The type of DataSetRow expected user must implement
 *            createRow unless using DataSetRow.Row
 */
public abstract class ListDataSetAdapter<T extends DataSetRow> extends AbstractList<T> {

	protected final DataSet dataSet;
	private DataSetRow[] list;

	public ListDataSetAdapter(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	protected abstract T createRow(int index);

	@SuppressWarnings("unchecked")
	private T[] getCacheList() {
		// Whenever the row count differs from the cache length, the whole cache is dropped, so
		// every row built before an insert or delete is rebuilt on its next access.
		if (list == null || list.length != dataSet.getRowCount()) {
			list = new DataSetRow[dataSet.getRowCount()];
		}
		return (T[]) list;
	}

	public T get(int index) {
		if (index >= dataSet.getRowCount()) {
			throw new IndexOutOfBoundsException(index + " of " + dataSet.getRowCount());
		}
		T item = getCacheList()[index];
		if (item == null) {
			item = createRow(index);
			list[index] = item;
		}
		return item;
	}

	@Override
	public int size() {
		return dataSet.getRowCount();

	}

	public static ListDataSetAdapter<DataSetRow> of(DataSet ds) {
		return new ListDataSetAdapter<>(ds) {

			@Override
			protected DataSetRow createRow(int index) {
				return new DataSetRow.Row<>(dataSet, index);
			}
		};
	}

}

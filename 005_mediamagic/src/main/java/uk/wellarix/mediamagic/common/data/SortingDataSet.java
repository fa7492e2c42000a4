/*
 * Presents another DataSet's rows in a sorted order and translates each view row index to a model
 * row index before handing reads and writes to the proxy superclass. Sorting is lazy: a flag marks
 * the order as stale, and accessors call checkAndSort, which rebuilds the Row array when the row
 * count has changed and sorts it. The sort uses a custom row comparator when one is set, and
 * otherwise the column comparison reached through Row.compareTo. The class also listens to the
 * wrapped data set, re-fires single-row updates with view indexes, and marks the order stale on
 * deletes, multi-row changes and structure changes.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.data.ProxyDataSet;

public class SortingDataSet extends ProxyDataSet implements Sortable,
		DataSetListener {

	/**
	 * Holds one model row index. Its values are read through the enclosing instance's wrapped data
	 * set, and its natural order comes from defaultRowIndexComparator.
	 */
	public class Row implements Comparable<Row> {
		public final int MODEL_INDEX;

		public Row(int index) {
			this.MODEL_INDEX = index;
		}

		public <T> T getValueAt(String column) {
			return getDataSet().getValueAt(MODEL_INDEX, column);
		}

		public boolean isFlagSet(Object flag) {
			return getDataSet().isFlagSet(MODEL_INDEX, flag);
		}

		@Override
		public String toString() {
			return String.format("%d: %s, %s", MODEL_INDEX,
					getValueAt("item_ref"), getValueAt("description"));
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Row other = (Row) obj;
			// Equality means the same enclosing set and a compareTo result of zero. With no order
			// columns, that makes any two rows equal. Otherwise ties fall back to the model index,
			// so only rows with the same index are equal.
			if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
				return false;
			}
			return compareTo(other) == 0;
		}

		@Override
		public int compareTo(Row other) {
			// With no order columns, every pair compares as zero. Arrays.sort on objects is
			// stable, so the array keeps its current order.
			if (orderFields.size() == 0)
				return 0;
			int row1 = MODEL_INDEX;
			int row2 = other.MODEL_INDEX;

			return defaultRowIndexComparator(row1, row2);
		}

		private SortingDataSet getEnclosingInstance() {
			return SortingDataSet.this;
		}

	}

	public static class ValueComparator implements Comparator<Comparable<Object>> {
		@Override
		public int compare(Comparable<Object> o1, Comparable<Object> o2) {
			return o1.compareTo(o2);
		}
	}

	public static final ValueComparator COMPARABLE_COMAPRATOR = new ValueComparator();

	public static final Comparator<Object> LEXICAL_COMPARATOR = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			// Arrays are compared by the text of Arrays.toString, so "[1, 2]" sorts before "[1,
			// 3]".
			if (o1.getClass().isArray() && o2.getClass().isArray()) {
				String s1 = Arrays.toString((Object[]) o1);
				String s2 = Arrays.toString((Object[]) o2);
				return s1.compareTo(s2);
			}
			return o1.toString().compareTo(o2.toString());
		}
	};

	/**
	 * Starts as true, so the first access after construction sorts.
	 */
	private AtomicBoolean sortRequired = new AtomicBoolean(true);

	private Comparator<Row> rowComparator = null;

	/**
	 * Insertion order is the sort priority: the first column decides, and later columns only break
	 * ties.
	 */
	private LinkedHashMap<String, SortOrder> orderFields = new LinkedHashMap<String, SortOrder>(
			2);

	/**
	 * The array position is the view index, and each element's MODEL_INDEX is the row in the
	 * wrapped data set.
	 */
	private Row[] sorted = new Row[0];

	public SortingDataSet(DataSet dataSet) {
		super(dataSet, null, false, true);
		getDataSet().addDataSetListener(this);
		// sortRequired is already true here, so getAndSet returns true and no event is fired.
		fireSortEvent();
	}

	protected Row getRow(int index) {
		return sorted[index];
	}

	/**
	 * Null values sort after non-null ones. If every order column ties, the model index decides,
	 * so the order is total. For example, rows 7 and 3 with equal values give 1, and row 3 comes
	 * first.
	 */
	protected int defaultRowIndexComparator(int row1, int row2) {
		DataSet dataSet = getDataSet();
		if (row1 == row2)
			return 0;
		for (String colName : orderFields.keySet()) {
			// A LinkedHashMap accepts a null key, and such an entry is ignored here.
			if (colName == null)
				continue;
			Object o1 = dataSet.getValueAt(row1, colName);
			Object o2 = dataSet.getValueAt(row2, colName);
			int comparison = 0;
			if (o1 == null && o2 == null) {
				comparison = 0;
			} else if (o1 == null) {
				comparison = 1;
			} else if (o2 == null) {
				comparison = -1;
			} else if (o1 instanceof Comparable<?>) {
				// Only o1 is checked for Comparable, and o2 is cast as it stands.
				comparison = COMPARABLE_COMAPRATOR.compare(
						(Comparable<Object>) o1, (Comparable<Object>) o2);
			} else {
				comparison = LEXICAL_COMPARATOR.compare(o1, o2);
			}
			if (comparison != 0) {
				SortOrder direction = getOrderFieldDirection(colName);
				// The && terms bind tighter than ||. DESCENDING negates every result, including
				// null placement. DESCENDING_NULL_LAST negates only when both values are non-null,
				// so for null against 5 the result stays 1 and the null stays last. Any other
				// direction, including null for an unknown column, keeps ascending order.
				return direction == SortOrder.DESCENDING || direction == SortOrder.DESCENDING_NULL_LAST && o1 != null && o2 != null ? -comparison
						: comparison;
			}
		}
		if (row1 > row2) {
			return 1;
		}
		if (row1 < row2) {
			return -1;
		}
		return 0;
	}

	public Comparator<Row> getRowComparator() {
		synchronized (getLock()) {
			return rowComparator;
		}
	}

	private void _setRowComparator(Comparator<Row> rowComparator) {
		synchronized (getLock()) {
			this.rowComparator = rowComparator;
		}
	}

	/**
	 * Does not clear the order columns, but while a comparator is set, sortNow uses it instead of
	 * the column comparison.
	 */
	public void setRowComparator(Comparator<Row> rowComparator) {
		_setRowComparator(rowComparator);
		fireSortEvent();
	}

	@Override
	public String[] getSortColumns() {
		return orderFields.keySet().toArray(new String[orderFields.size()]);
	}

	@Override
	public String getColumnName(int index) {
		return getMetaData().getColumnName(index);
	}

	@Override
	public int getColumnIndex(String colName) {
		return getMetaData().getColumnIndex(colName);
	}

	public boolean isSorting() {
		synchronized (getLock()) {
			return orderFields.size() > 0 || getRowComparator() != null;
		}
	}

	public boolean isSortRequired() {
		synchronized (getLock()) {
			return isSorting() && sortRequired.get();
		}
	}

	public boolean isRowsInvalid() {
		synchronized (getLock()) {
			// A row count that differs from the array length means rows were added or removed, so
			// the Row array must be rebuilt, not just re-sorted.
			return isSorting() && getDataSet().getRowCount() != sorted.length;
		}
	}

	@Override
	public int convertToIndexToModel(int row) {
		synchronized (getLock()) {
			// Negative or out-of-range view indexes throw, and a pending sort is done first, so
			// the mapping reflects the current order.
			if (row < 0)
				throw new IllegalArgumentException("Row index is less than 0 - " + row);
			if (isSorting()) {
				if (isSortRequired())
					sortNow();
				if (row >= sorted.length)
					throw new IllegalArgumentException("Row index is greater than size " + sorted.length + " - " + row);
				return sorted[row].MODEL_INDEX;
			} else {
				return row;
			}

		}
	}

	public int convertToIndexToView(int row) {
		synchronized (getLock()) {
			if (row < 0) {
				return -1;
			}
			if (isSorting()) {
				if (isSortRequired())
					sortNow();
				// Linear search over the sorted rows. It returns -1 when no row has that model
				// index.
				for (int i = 0; i < sorted.length; i++) {
					if (sorted[i].MODEL_INDEX == row) {
						return i;
					}
				}
				return -1;
			} else {
				return row;
			}

		}
	}

	/**
	 * Rebuilds the identity order 0 to n-1, or an empty array while the wrapped set is not
	 * initialised.
	 */
	protected void _generateRows() {
		synchronized (getLock()) {
			if (getDataSet().isInitialised()) {
				int rows = getDataSet().getRowCount();
				sorted = new Row[rows];
				for (int i = 0; i < rows; i++) {
					sorted[i] = new Row(i);
				}
			} else {
				sorted = new Row[0];
			}
		}
	}

	@Override
	public void fireSortEvent() {
		// getAndSet returns the old value, so only a change from false to true fires an event.
		// Repeated notifications collapse into one until sortNow clears the flag.
		if (!sortRequired.getAndSet(true)) {
			if (isInitialised()) {
				fireDataChanged(getRowCount());
			}
		}
	}

	protected void checkAndSort() {
		if (sortRequired.get()) {
			sortNow();
		} else if (isSorting() && sorted.length != getDataSet().getRowCount()) {
			sortNow();
		}
	}

	protected void sortNow() {
		if (getDataSet().isInitialised()) {
			synchronized (getLock()) {
				// When the count is unchanged, the existing Row objects are re-sorted, since their
				// model indexes are still valid.
				if (isRowsInvalid()) {
					_generateRows();
				}
				Comparator<Row> rc = getRowComparator();
				if (rc == null) {
					Arrays.sort(sorted);
				} else {
					Arrays.sort(sorted, rc);
				}
				sortRequired.set(false);
			}
			// The change event is fired after the lock is released.
			fireDataChanged(getRowCount());
		}
	}

	protected int insertRowAtEnd(int row) {
		synchronized (getLock()) {
			if (!getDataSet().isInitialised())
				throw new IllegalStateException();
			int newRowIndex = sorted.length;
			// The new row is appended at the view end without re-sorting, and the insert event
			// reports that last position.
			sorted = Arrays.copyOf(sorted, sorted.length + 1);
			sorted[newRowIndex] = new Row(row);
			fireRowsInserted(newRowIndex, newRowIndex);
			if (isSorting()) {
				return convertToIndexToView(newRowIndex);
			} else {
				return newRowIndex;
			}
		}
	}

	@Override
	public Currency getCurrency(int rowIndex) {
		// Each row accessor below makes sure the order is current, then maps the view index to the
		// model index before delegating.
		checkAndSort();
		return super.getCurrency(convertToIndexToModel(rowIndex));
	}

	@Override
	public void delete(int rowIndex) throws DataSetException {
		checkAndSort();
		super.delete(convertToIndexToModel(rowIndex));
	}

	@Override
	public Object[] getKey(int row) {
		checkAndSort();
		return super.getKey(convertToIndexToModel(row));
	}

	@Override
	public <T> T getCachedValueAt(int rowIndex, String columnName) {
		synchronized (getLock()) {
			checkAndSort();
			int row = convertToIndexToModel(rowIndex);
			if (row < 0) {
				sortNow();
				row = convertToIndexToModel(rowIndex);
				if (row < 0)
					throw new IllegalStateException("Cannot find row index in sorted dataset");
			}

			assert row >= 0 : "no such row for " + rowIndex + " - " + columnName;
			return super.getCachedValueAt(row, columnName);
		}
	}

	@Override
	public <T> T getValueAt(int rowIndex, String columnName) {
		synchronized (getLock()) {
			checkAndSort();
			int row = convertToIndexToModel(rowIndex);
			if (row < 0) {
				sortNow();
				row = convertToIndexToModel(rowIndex);
				if (row < 0)
					throw new IllegalStateException("Cannot find row index in sorted dataset");
			}
			assert row >= 0 : "no such row for " + rowIndex + " - " + columnName;
			return super.getValueAt(row, columnName);
		}
	}

	@Override
	public int insert(Object[] values) throws DataSetException {
		checkAndSort();
		assert values.length == getColumnCount();
		int row = super.insert(values);
		// While sorting, the new model row is placed at the end of the view rather than triggering
		// a full sort.
		if (isSorting() && isInitialised()) {
			return insertRowAtEnd(row);
		} else {
			return row;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) {
		checkAndSort();
		if (rowIndex < 0)
			throw new IllegalArgumentException("Invalid row index");
		if (columnIndex == null) {
			throw new IllegalArgumentException("Invalid column index");
		}
		return super.isCellEditable(convertToIndexToModel(rowIndex),
				columnIndex);
	}

	@Override
	public boolean isUpdated(int rowIndex, String columnIndex) {
		checkAndSort();
		return super
				.isUpdated(convertToIndexToModel(rowIndex), columnIndex);
	}

	@Override
	public void setUpdated(int rowIndex, String columnIndex, boolean updated) {
		checkAndSort();
		super.setUpdated(convertToIndexToModel(rowIndex), columnIndex,
				updated);
	}

	@Override
	public boolean isFlagSet(int row, Object flag) {
		checkAndSort();
		return super.isFlagSet(convertToIndexToModel(row), flag);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, String columnIndex,
			boolean userUpdate) throws IllegalStateException {
		checkAndSort();
		super.setValueAt(aValue, convertToIndexToModel(rowIndex), columnIndex,
				userUpdate);
	}

	@Override
	public int getOrderPosition(String colName) {
		// Returns the zero-based priority of the column, or -1 if it is not an order column.
		if (!orderFields.containsKey(colName))
			return -1;
		Iterator<String> iter = orderFields.keySet().iterator();
		int i = 0;
		while (iter.hasNext()) {
			if (colName.equals(iter.next())) {
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public String getOrderColumn(int pos) {
		// A position out of range returns null.
		if (0 <= pos && pos < orderFields.size()) {
			Iterator<String> iter = orderFields.keySet().iterator();
			int i = 0;
			while (iter.hasNext()) {
				String name = iter.next();
				if (i == pos) {
					return name;
				}
				i++;
			}
		}
		return null;
	}

	@Override
	public SortOrder getOrderFieldDirection(String colName) {
		return orderFields.get(colName);
	}

	@Override
	public void clearOrderFields() {
		_setRowComparator(null);
		// Clears any custom comparator and starts an empty map, so isSorting becomes false. The
		// sort that follows leaves the array's order unchanged.
		orderFields = new LinkedHashMap<String, Sortable.SortOrder>(2);
		sortNow();
	}

	@Override
	public void clearOrderField(String colName) {
		orderFields.remove(colName);
		sortNow();
	}

	@Override
	public void addOrderField(String colName, SortOrder order) {
		// Putting a column that is already present updates its direction but keeps its original
		// priority, because LinkedHashMap keeps insertion order on re-insert.
		_setRowComparator(null);
		orderFields.put(colName, order);
		sortNow();
	}

	/**
	 * Does not sort or mark the order stale, so the caller must trigger a sort afterwards.
	 */
	void _addOrderField(String colName, SortOrder order) {
		orderFields.put(colName, order);
	}

	@Override
	public void setOrderBy(List<Pair<String, SortOrder>> orderBy) {
		orderFields.clear();
		_setRowComparator(null);
		// If a column appears twice, the later pair's direction wins, but the column keeps the
		// priority of its first appearance.
		for (Pair<String, SortOrder> p : orderBy) {
			orderFields.put(p.left, p.right);
		}
		sortNow();
	}

	@Override
	public int findRowIndex(Object value) {
		return 0;
	}

	@Override
	public void dataChanged(DataSetEvent e) {
		// Without sorting, view and model indexes match, so the event is only re-wrapped with this
		// set as the source.
		if (!isSorting()) {
			fireDataSetEvent(new DataSetEvent(this, e));
			return;
		}

		// A changed row count, for example after a single-row insert, marks the order stale.
		if (isRowsInvalid()) {
			fireSortEvent();
		}
		
		String column = e.getColumn();

		if (e.getType() == DataSetEvent.Type.STRUCTURE_CHANGED) {
			fireSortEvent();
			fireDataSetEvent(new DataSetEvent(this, e));
			return;
		}

		if (e.getType() == DataSetEvent.Type.UPDATE) {
			// A single-row update is translated to its view index. A multi-row update may move
			// rows, so the order is marked stale instead.
			if (e.getFirstRow() == e.getLastRow()) {
				int viewIndex = convertToIndexToView(e.getFirstRow());
				if (viewIndex >= 0) {
					fireDataSetEvent(new DataSetEvent(this, viewIndex, column,
							e.isUserUpdate(), e.getOldValue(), e.getNewValue()));
				} else {
					// row not in the sorted view, fire a general update
					fireDataSetEvent(new DataSetEvent(this, getRowCount(),
							DataSetEvent.Type.UPDATE));
				}
			} else {
				fireSortEvent();
			}
		} else if (e.getType() == DataSetEvent.Type.PROPERTY_UPDATE) {
			if (e.getFirstRow() == e.getLastRow()) {
				int viewIndex = convertToIndexToView(e.getFirstRow());
				fireDataSetEvent(new DataSetEvent(this, viewIndex, viewIndex,
						DataSetEvent.Type.PROPERTY_UPDATE));
			} else {
				fireDataSetEvent(new DataSetEvent(this, getRowCount(),
						DataSetEvent.Type.PROPERTY_UPDATE));
			}

		} else if (e.getType() == DataSetEvent.Type.DELETE) {
			// The count check above already covers most deletes, and this also marks the order
			// stale for a delete that leaves the count unchanged.
			fireSortEvent();

		} else if (e.getType() == DataSetEvent.Type.INSERT) {
			if (e.getFirstRow() != e.getLastRow()) {
				fireSortEvent();
			}
		}
	}

}

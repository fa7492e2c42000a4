/*
 * Presents a large, sortable result as a data set that fills in pages on demand. Reading through
 * getValueAt first asks the row loader built by the factory to load more around that row, and
 * fireRowsLoaded turns a loaded batch into a rows-inserted notice. Any change to the sort fields
 * goes through onSearchChanged. That clears the rows, marks loading incomplete, notifies listeners
 * and requests rows from index 0.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import uk.wellarix.mediamagic.common.util.AList;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.data.RowCriterion;

public class BigDataSet extends DefaultDataSet implements Sortable, Projector {
	/**
	 * Page size given to every row loader; the first two constructors also use it as the initial
	 * load size.
	 */
	final static int PAGE_SIZE = 500;
	/**
	 * Sort columns in priority order; re-adding an existing column changes its direction but keeps
	 * its place, because LinkedHashMap keeps insertion order.
	 */
	private final LinkedHashMap<String, SortOrder> orderFields =new LinkedHashMap<String, SortOrder>(2);
	private List<RowCriterion<?>> projectConstraint = AList.create();
	public boolean stringRangeCheck=true;
	public boolean forceSaveInserts=true;
	private final BigDataSetRowLoader rowLoader;
	private boolean doneLoading=false;

	public BigDataSet(String[] keyColumns, DataAdapter da,BigDataSetRowLoader.Factory loader) {
		super(PAGE_SIZE, keyColumns, da,null);
		this.rowLoader=loader.newInstance(this,PAGE_SIZE);

	}

	public <T extends Enum<T>> BigDataSet(Class<T> key, DataAdapter da,BigDataSetRowLoader.Factory loader) {
		this(PAGE_SIZE,key, da,loader);
	}

	public <T extends Enum<T>> BigDataSet(int initialLoadSize, Class<T> key, DataAdapter da,BigDataSetRowLoader.Factory loader) {
		super(initialLoadSize, key, da,null);
		// Only the initial load size differs here; the loader still pages by PAGE_SIZE.
		this.rowLoader=loader.newInstance(this,PAGE_SIZE);
	}

	@Override
	public RowType createNewRow() {
		return new RowType(PersistentDataSet.RowState.UPDATE);
	}

	public synchronized DataAdapter getDataAdapter() {
		return DATA_ADAPTER;
	}

	/*
	 * (non-Javadoc)
	 * @see uk.wellarix.mediamagic.common.data.DefaultDataSet#prepare()
	 */
	@Override
	public void prepare() throws DataSetException {
		super.prepare();
	}

	/*
	 * (non-Javadoc)
	 * @see uk.wellarix.mediamagic.common.data.DefaultDataSet#init()
	 */
	@Override
	public void init() throws DataSetException {
		super.init();
		rowLoader.onInitialised();
		// Loading is marked incomplete after each initialisation, once the loader has been told
		// the metadata is ready.
		setLoadComplete(false);
	}

	public synchronized boolean isLoadingComplete() { return doneLoading;}

	public synchronized void setLoadComplete(boolean complete) { this.doneLoading = complete;}

	public boolean isCached(int rowIndex) {
		// True only while loading is incomplete and more than 100 rows lie beyond rowIndex. With
		// 500 rows, index 350 gives 450 < 500 and counts as cached, while index 400 gives 500 <
		// 500 and does not.
		return !isLoadingComplete() && rowIndex+100 < getRowCount();
	}

	public void loadMore(int rowIndex) {
		// Requests made before initialisation do nothing, so a reset on an uninitialised set only
		// clears it.
		if (isInitialised()) rowLoader.loadMore(rowIndex);
	}

	@SuppressWarnings("unchecked")
	public <T> T getCachedValueAt(int rowIndex, String columnName) {
		return (T)super.getValueAt(rowIndex, columnName);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T getValueAt(int rowIndex, String columnName) {
		loadMore(rowIndex);
		return (T)super.getValueAt(rowIndex, columnName);
	}

	public synchronized void clearOrderField(String colName) {
		orderFields.remove(colName);
		fireSortEvent();
	}


	public synchronized void clearOrderFields() {
		orderFields.clear();
		fireSortEvent();
	}

	public synchronized void addOrderField(String colName, SortOrder order) {
		orderFields.put(colName, order);
		fireSortEvent();
	}

	public void setOrderBy(List<Pair<String, SortOrder>> orderBy) {
		orderFields.clear();
		for(Pair<String, SortOrder> p:orderBy) {
			orderFields.put(p.left, p.right);
		}
		fireSortEvent();
	}

	/**
	 * Row lookup is not supported by this data set; always returns 0.
	 * @param value
	 * @return
	 */
	public synchronized int findRowIndex(Object value) {
		return 0;
	}

	public synchronized String getColumnName(int index) {
		return getMetaData().getColumnName(index);
	}


	public synchronized int getColumnIndex(String colName) {
		return getMetaData().getColumnIndex(colName);
	}

	/**
	 * Walks the keys in order to the pos-th one; a position outside 0 to size-1 gives null.
	 */
	public synchronized String getOrderColumn(int pos) {
		if (0<=pos && pos < orderFields.size()) {
			Iterator<String> iter = orderFields.keySet().iterator();
			int i=0;
			while (iter.hasNext()) {
				String name = iter.next();
				if (i==pos) return name;
				i++;
			}
		}
		return null;
	}

	public synchronized SortOrder getOrderFieldDirection(String colName) {
		return orderFields.get(colName);
	}

	/**
	 * Gives the column's zero-based sort priority, or -1 when it is not a sort field.
	 */
	public synchronized int getOrderPosition(String colName) {		
		if (!orderFields.containsKey(colName))  return -1;

		Iterator<String> iter = orderFields.keySet().iterator();
		int i=0;
		while (iter.hasNext()) {
			String name = iter.next();
			if (colName.equals(name)) return i;
			i++;
		}

		return -1;
	}

	public synchronized String[] getSortColumns() {
		Set<String> c = orderFields.keySet();
		return c.toArray(new String[c.size()]);
	}

	public synchronized List<RowCriterion<?>> getProjectConstraint() {
		return projectConstraint;
	}

	public synchronized void setProjectConstraint(List<RowCriterion<?>> constraint) {
		this.projectConstraint =constraint;

	}

	/*
	 * (non-Javadoc)
	 * @see uk.wellarix.mediamagic.common.data.Sortable#fireSortEvent()
	 */
	public void fireSortEvent() {
		onSearchChanged();
	}



	public void onSearchChanged() {
		final int oldRowCount = this.getRowCount();
		// The old row count is taken before clearing so it can be passed to the data-changed
		// event.
		this.clear();
		this.setLoadComplete(false);
		this.fireDataChanged(oldRowCount);
		loadMore(0);
	}

	/**
	 * AbstractDataAdapter.load skips getData while this is true, and it turns false only after
	 * setLoadComplete(true).
	 */
	public boolean isReadOnDemand() {
		return !isLoadingComplete();
	}

	@Override
	public synchronized String decorateColumnName(String columnName) {		
		return getDataAdapter().decorateColumnName(columnName);
	}



	public void fireRowsLoaded(int start, int count, int requestCount) {
		// Reports the batch as inserted rows from start to start+count; for example, start 500 and
		// count 200 give 500 to 700.
		this.fireRowsInserted(start, start+count);
	}
}

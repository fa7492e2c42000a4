/*
 * Presents a table as a data set that a PostgreSQL data adapter fills a page at a time, on demand.
 * setColumns rewrites the requested columns through the adapter's field mappings and adds any
 * missing key columns before passing the list to the adapter. loadMore calls prepare if the set is
 * not initialised, and otherwise fetches the next page from the current row count. Once a load
 * adds no rows, loading is marked complete. Sort columns are held in an ordered map, and any
 * change to them fires a refresh event instead of sorting in memory.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.AList;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.sql.PgSQLDataAdapter;
import uk.wellarix.mediamagic.sql.PgSQLDataAdapterBase;

@SuppressWarnings({"unchecked"}) public class PgDataSet extends DefaultDataSet
        implements Sortable, Projector, DataSet.LoaderSupport {
	private static final Logger log = MLogger.log(PgDataSet.class);
	static final int PAGE_SIZE = 500;
	// Insertion order gives each column its sort position. Putting an existing key again changes
	// its direction but keeps its place.
	private final LinkedHashMap<String, SortOrder> orderFields = new LinkedHashMap<>(2);
	private List<RowCriterion<?>> projectConstraint = AList.create();
	public boolean stringRangeCheck = true;
	public boolean forceSaveInserts = true;
	private boolean doneLoading = false;

	public PgDataSet(String table, String[] keyColumns) {
		this(keyColumns, new PgSQLDataAdapter(table, null, List.of(keyColumns)));
	}
	public <T extends Enum<T>> PgDataSet(String table, Class<T> key) {
		super(510, key, new PgSQLDataAdapter(table, null,
				Arrays.stream(key.getEnumConstants()).map(Enum::name).toList())
				, null);
	}

	public PgDataSet(String[] keyColumns, PgSQLDataAdapterBase da) {
		super(510, keyColumns, da, null);
	}

	public <T extends Enum<T>> PgDataSet(Class<T> key, PgSQLDataAdapterBase da) {
		super(510, key, da, null);
	}

	@Override public RowType createNewRow () {
		// New rows start in the UPDATE state.
		return new RowType(PersistentDataSet.RowState.UPDATE);
	}

	@Override public synchronized PgSQLDataAdapterBase getDataAdapter () {
		return (PgSQLDataAdapterBase) DATA_ADAPTER;
	}

	@Override public void init() throws DataSetException {
		super.init();
		// Resets the flag so the next loadMore starts paging again.
		setLoadComplete(false);
	}
	
	@Override public synchronized void setColumns (List<String> columns) {
		// Checked before any state changes, so a list containing null leaves the current columns
		// in place.
		if(columns.stream().anyMatch(s -> s == null)) {
			throw new NullPointerException("Columns: " + columns.toString()); 
		}
		// Forces the next loadMore to go through prepare instead of fetching a page.
		setInitialised(false);
		getMetaData().clear();
		// A lone "*" is passed through as it is, and no key columns are appended.
		if (columns.size() == 1 && columns.get(0).equals("*")) { // load the lot by default
			getDataAdapter().setColumns(columns);
			return;
		}
		String[] keyColumns = getMetaData().getKeyColumns();
		PgSQLDataAdapterBase da = getDataAdapter();
		ArrayList<String> l = new ArrayList<String>(columns.size() + keyColumns.length);
		// A mapped column is aliased back to its own name. For example, if "title" maps to
		// "t.name", it becomes "t.name AS title". If the mapping equals the name, the column stays
		// unchanged.
		l.addAll(columns.stream().map(c -> {
			String map = da.getFieldMapping(c);
			return Strings.equals(c, map) ? c : map + " AS " + c;}).toList());
		// Appends each key column that is not already present as a literal entry, so loaded rows
		// can still be identified.
		for (String kc : keyColumns) {
			if (!l.contains(kc)) {
				l.add(kc);
			}
		}
		getDataAdapter().setColumns(l);
	}
	@Override public List<String> getColumns () {
		return getDataAdapter().getColumns();
	}
	@Override public synchronized void refresh() {
		// Nothing is reloaded here. Listeners get a REFRESH event carrying the row count from
		// before the refresh.
		int oldRowCount = getRowCount();
		fireDataSetEvent(new DataSetEvent(this, oldRowCount, DataSetEvent.Type.REFRESH));
	}
	
	@Override public synchronized void clear () {
		setLoadComplete(false);
		super.clear();
	}

	@Override public synchronized boolean isLoadingComplete () {
		return doneLoading ;
	}

	public synchronized void setLoadComplete (boolean doneLoading) {
		this.doneLoading  = doneLoading;
	}

	// Same result as getValueAt, but without taking the instance lock.
	@Override public <T>  T getCachedValueAt (int rowIndex, String columnName) {
		return super.getValueAt(rowIndex, columnName);
	}
	@Override public synchronized <T>  T getValueAt (int rowIndex, String columnName) {
		return super.getValueAt(rowIndex, columnName);
	}
	@Override public synchronized void clearOrderField (String colName) {
		orderFields.remove(colName);
		fireSortEvent();
	}
	@Override public synchronized void clearOrderFields () {
		orderFields.clear();
		fireSortEvent();
	}

	@Override public synchronized void addOrderField (String colName, SortOrder order) {
		orderFields.put(colName, order);
		fireSortEvent();
	}
	@Override public void setOrderBy(List<Pair<String, SortOrder>> orderBy) {
		orderFields.clear();
		for (Pair<String, SortOrder> p: orderBy) {
			orderFields.put(p.left, p.right);
		}
		fireSortEvent();
	}

	@Override public synchronized int findRowIndex (Object value) {
		return 0;
	}
	@Override public synchronized String getColumnName (int index) {
		return getMetaData().getColumnName(index);
	}
	@Override public synchronized int getColumnIndex (String colName) {
		return getMetaData().getColumnIndex(colName);
	}
	@Override public synchronized String getOrderColumn (final int pos) {
		// An out-of-range position returns null. The keys are walked because a LinkedHashMap has
		// no indexed access.
		if (0 <= pos && pos < orderFields.size()) {
			Iterator<String> iter = orderFields.keySet().iterator();
			int i = 0;
			while(iter.hasNext()) {
				String name = iter.next();
				if (i == pos) return name;
				i++;
			}
		}
		return null;
	}
	@Override public synchronized SortOrder getOrderFieldDirection (final String colName) {
		return orderFields.get(colName);
	}
	@Override public synchronized int getOrderPosition (final String colName) {
		if (!orderFields.containsKey(colName)) return -1;
		Iterator<String> iter = orderFields.keySet().iterator();
		int i = 0;
		while(iter.hasNext()) {
			if (colName.equals(iter.next()))
				return i;
			i++;
		}
		return -1;
	}

	@Override public synchronized String[] getSortColumns () {
		Set<String> c = orderFields.keySet();
		return c.toArray(new String[c.size()]);
	}

	@Override public synchronized List<RowCriterion<?>> getProjectConstraint () {
		return projectConstraint;
	}
	@Override public synchronized void setProjectConstraint (List<RowCriterion<?>> constraint) {
		// Replacing the constraint fires no event, unlike sort changes.
		projectConstraint = constraint;
	}
	@Override public void fireSortEvent() {
		onSearchChanged();
	}
	@Override public void onSearchChanged() {
		refresh();
	}
	
	@Override public void loadMore(int pageSize) throws DataSetException {
		// Locks on the metadata's loading lock rather than on this instance.
		synchronized(getMetaData().getLoadingLock()) {
			log.trace("loading");
			// The next page begins after the rows already held. With 500 rows loaded, the fetch
			// starts at row 500.
			int startRow = getRowCount();
			assert startRow >= 0;
			if (!isInitialised()) { 
				prepare(pageSize);
			} else {
				getDataAdapter().getData(this, startRow, pageSize);
			}
			// If the load added nothing, for example 500 rows before and after, loading is marked
			// complete. This also applies when prepare loads no rows.
			if (startRow >= getRowCount())
				setLoadComplete(true);
		}
	}

	@Override public boolean isReadOnDemand () {
		// Rows stay on demand until a load comes back empty.
		return !isLoadingComplete();
	}
	

	public class RowType extends uk.wellarix.mediamagic.common.data.RowType {

		protected RowType (RowState state) {
			super(state);
		}
		
		protected void initRow() {
			// nothing to initialise
		}

		/**
		 * A column is valid only if its index is inside the adapter's column list and the entry
		 * there is not null.
		 */
		protected boolean isValidColumn (int i) {
			return i < getDataAdapter().getColumns().size() 
					&& getDataAdapter().getColumns().get(i) != null;
		}
	}
	@Override
	public synchronized String decorateColumnName(String columnName) {
		return getDataAdapter().decorateColumnName(columnName);
	}
	@Override public void fireRowsLoaded(int start, int count, int requestCount) {
		// requestCount is ignored. For example, start 500 and count 20 give fireRowsInserted(500,
		// 520).
		fireRowsInserted(start, start + count);
	}
}

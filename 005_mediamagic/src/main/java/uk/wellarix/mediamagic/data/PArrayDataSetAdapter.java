/*
 * Lets a DataAdapter load rows into a plain ArrayDataSet by presenting it as a PersistentDataSet.
 * addRow flattens each RowType in metadata column order and appends it, and fireRowsLoaded
 * announces the range as inserted rows. getRows wraps the array iterator so that each array comes
 * back as a RowType marked UPDATE. Other calls pass through ProxyDataSet to the wrapped set.
 */
package uk.wellarix.mediamagic.data;

import java.util.Iterator;

import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.RowType;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.ProxyDataSet;

public class PArrayDataSetAdapter extends ProxyDataSet implements PersistentDataSet<RowType> {

	public PArrayDataSetAdapter(ArrayDataSet ads) {
		super(ads);
	}

	@Override
	public RowType createNewRow() {
		return new RowType(RowState.UPDATE);
	}

	@Override
	public ArrayDataSet getDataSet() {
		return (ArrayDataSet) super.getDataSet();
	}

	@Override
	public Iterator<RowType> getRows() {
		return new MyIterator(getDataSet().iterator());
	}

	@Override
	public int addRow(int rowIndex, RowType row) {
		// rowIndex is ignored: the row is always appended, and the index from ArrayDataSet.addRow
		// is returned.
		return getDataSet().addRow(row.getValues(getMetaData().getColumns()));
	}

	@Override
	public void clear() {
	}

	@Override
	public void fireRowsLoaded(int start, int end, int requestSize) {
		// Loaded rows reach listeners as an insert over start to end; requestSize is not used.
		fireRowsInserted(start, end);
	}

	@Override
	public DataAdapter getDataAdapter() {
		return null;
	}

	@Override
	public void refresh() throws DataSetException {
		// do nothing
	}

	@Override
	public void setInitialised(boolean init) {
		getDataSet().setInitialised(init);
	}

	private class MyIterator implements Iterator<RowType> {

		Iterator<Object[]> iterator;

		public MyIterator(Iterator<Object[]> iterator) {
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public RowType next() {
			Object[] value = iterator.next();
			// Builds a new RowType around each array as it is reached, so rows are wrapped lazily.
			return new RowType(value, RowState.UPDATE);
		}

		@Override
		public void remove() {
			// Removal goes through to the underlying iterator, so it changes the ArrayDataSet
			// itself.
			iterator.remove();
		}
	}

}

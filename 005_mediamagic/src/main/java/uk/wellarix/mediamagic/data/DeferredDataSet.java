/*
 * Wraps a shared empty data set until prepare builds the real one with createDataSet, swaps it in,
 * prepares it and announces the new structure; cells are never editable.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.common.data.WrapDataSet;
import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;

/**
 * <p>The structure will not be available (the meta data) until the prepare method is invoked</p>
 */
public abstract  class DeferredDataSet extends WrapDataSet {

	public DeferredDataSet() {
		super(DataUtils.getEmptyDataSet());
	}

	@Override
	public void prepare() throws DataSetException {
		DataSet ds = createDataSet();

		setDataSet(ds);
		// The base preparation runs while holding the new data set's metadata loading lock.
		synchronized(ds.getMetaData().getLoadingLock()) {
			super.prepare();
		}

		fireDataStructureChanged(0);
	}

	@Override
	public boolean isInitialised() {
		// Reports false until prepare has replaced the empty data set.
		if(getDataSet() == DataUtils.getEmptyDataSet())
			return false;

		return true;
	}
	@Override
	public void init() throws DataSetException {

	}

	@Worker
	public abstract DataSet createDataSet() throws DataSetException;

	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) {
		return false;
	}

}

/*
 * Declares a data set whose rows can be iterated, created, added and reloaded through a
 * DataAdapter. Each row carries a RowState that records its pending change.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Iterator;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;

public interface PersistentDataSet<Row extends PRow> extends DataSet {

	public Iterator<Row> getRows();

	public Row createNewRow();
	
	
	/**
	 * Reloads the data set.
	 */
	public void refresh() throws DataSetException;

	public DataAdapter getDataAdapter();

	/**
	 * Adds a row to the data set and returns its index.
	 */
	public int addRow(int rowIndex, Row row);

	public void clear();

	public void fireRowsLoaded(int i, int count, int returnCount) throws DataSetException;

	public void fireDataStructureChanged(int i) throws DataSetException;

	public void setInitialised(boolean b);
	
	/**
	 * UPDATE_THEN_DELETE counts as a delete in isDelete, and INSERT counts together with UPDATE in
	 * isUpdateOrInsert.
	 */
	public enum RowState {
		DELETE, UPDATE, UPDATE_THEN_DELETE, INSERT;

		public boolean isDelete() {
			return this == DELETE || this == UPDATE_THEN_DELETE;
		}

		public boolean isUpdateOrInsert() {
			return this == UPDATE || this == INSERT;
		}

	}
}

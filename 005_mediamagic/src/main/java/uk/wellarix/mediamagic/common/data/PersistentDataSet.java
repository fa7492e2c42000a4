/*
 * Defines a DataSet whose rows are PRow objects with a pending RowState. The interface covers row
 * iteration and creation, refresh, access to a DataAdapter, and firing load and structure events.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.Iterator;

import uk.wellarix.mediamagic.core.annot.Worker;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;

public interface PersistentDataSet<Row extends PRow> extends DataSet  {
	public enum RowState {
		DELETE,UPDATE,UPDATE_THEN_DELETE,INSERT;
		/**
		 * UPDATE_THEN_DELETE counts as a delete, and only UPDATE and INSERT count as
		 * update-or-insert.
		 */
		public boolean isDelete() { return this==DELETE || this==UPDATE_THEN_DELETE;}
		public boolean isUpdateOrInsert() { return this==UPDATE || this==INSERT;}
	}
	
	Iterator<Row> getRows();
	
	/**
	 * Each iteration calls getRows again, so the result can be looped over more than once.
	 */
	default Iterable<Row> iterateRows() { return ()-> getRows(); } 

	Row createNewRow();
	
	@Worker
	void refresh()  throws DataSetException;
	
	DataAdapter getDataAdapter();
	
	int addRow(int rowIndex,Row row);
	
	void clear();

	void fireRowsLoaded(int startRow, int endRow, int rowCount) throws DataSetException;

	void fireDataStructureChanged(final int state) throws DataSetException;

	void setInitialised(boolean initialised); 
}

/*
 * Shows one row of another data set turned on its side, as a two-column table. Each source column
 * becomes a row whose Field cell holds the decorated column name and whose Value cell holds that
 * column's value in the watched row. The set listens to its source from construction and turns
 * source events into its own: structure changes pass through, updates to the watched row's cells
 * become Value-cell updates, and any other event fires a full data change. Its mutators do nothing
 * and no cell is editable.
 */
package uk.wellarix.mediamagic.data;

import uk.wellarix.mediamagic.core.data.AbstractDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetListener;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

/**
 * A data set that presents the columns of the another data set as rows
 */
public class TableDataSet extends AbstractDataSet implements DataSetListener {

	private final DataSet dataModel;
	/**
	 * Fixed at construction and never adjusted when rows are inserted into or deleted from the
	 * source.
	 */
	private final int row;

	public TableDataSet(DataSet dataModel, int row) {
		this.dataModel = dataModel;
		this.row = row;
		dataModel.addDataSetListener(this);
		// The two-column STRING schema is set before the set is marked initialised, so readers
		// never see empty metadata.
		getMetaData().init(new String[] { "Field", "Value" }, new boolean[] { false, false }, new ColType[] { ColType.STRING, ColType.STRING },
				new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE }, new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE });
		setInitialised(true);
	}

	public DataSetMetaData getInnerMetaData() {
		return dataModel.getMetaData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.DataSetListener#dataChanged(uk.wellarix.mediamagic.core.data.DataSetEvent)
	 */
	@Override
	public void dataChanged(DataSetEvent e) {
		if (e.getType() == DataSetEvent.Type.STRUCTURE_CHANGED) {
			// Passes the source's current column count, which is this set's row count.
			fireDataStructureChanged(getRowCount());
		} else if (e.isSingleCellUpdate()) {
			// Only updates to the watched row matter, and the source column's index is the row to
			// refresh. For example, with source columns [id, name, size], a change to name becomes
			// a Value update at row 1.
			if (e.getFirstRow() == row)
				fireCellUpdated(dataModel.getMetaData().getColumnIndex(e.getColumn()), "Value", e.isUserUpdate(), e.getOldValue(),
						e.getNewValue());
		} else {
			// Inserts, deletes and multi-cell updates fall through to a full change starting at
			// row 0.
			fireDataChanged(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#getValueAt(int, java.lang.String)
	 */
	@Override
	public <T> T getValueAt(int rowIndex, String columnIndex) {
		T value;
		// rowIndex selects a source column. For columns [id, name], row 1 gives the decorated
		// "name" under Field and the source's name value for the watched row under any other
		// column.
		if ("Field".equals(columnIndex))
			value = (T) dataModel.decorateColumnName(dataModel.getMetaData().getColumnName(rowIndex));
		else
			value = dataModel.getValueAt(row, dataModel.getMetaData().getColumnName(rowIndex));
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#getColumnCount()
	 */
	@Override
	public synchronized int getColumnCount() {
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#getRowCount()
	 */
	@Override
	public int getRowCount() {
		// There is one row per source column, so this count follows the source's structure.
		return dataModel.getColumnCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#setUpdated(boolean)
	 */
	@Override
	public void setUpdated(boolean updated) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#setUpdated(int, java.lang.String, boolean)
	 */
	@Override
	public void setUpdated(int rowIndex, String colIndex, boolean updated) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#delete(int)
	 */
	@Override
	public void delete(int rowIndex) throws DataSetException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#isUpdated(int, java.lang.String)
	 */
	@Override
	public boolean isUpdated(int rowIndex, String colIndex) {
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#saveRequired()
	 */
	@Override
	public boolean saveRequired() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#setValueAt(java.lang.Object, int, java.lang.String, boolean)
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, String columnIndex, boolean userUpdate) throws IllegalStateException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#insert(java.lang.Object[])
	 */
	@Override
	public int insert(Object[] values) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.AbstractDataSet#getKey(int)
	 */
	@Override
	public Object[] getKey(int row) {
		// The key is the row's Field text, the decorated source column name.
		return new Object[] { getValueAt(row, "Field") };
	}

	@Override
	public boolean isCellEditable(int rowIndex, String columnIndex) {
		return false;
	}

}

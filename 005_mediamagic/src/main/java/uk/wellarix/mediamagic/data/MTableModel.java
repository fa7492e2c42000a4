package uk.wellarix.mediamagic.data;

import javax.swing.table.TableModel;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;

/**
 * Joins the Swing TableModel view with DataSetWrapper access, so columns can be addressed by index
 * or by name.
 */
interface MTableModel extends TableModel, DataSetWrapper {

	/**
	 * Gets the column type
	 * 
	 * @param col
	 * @return
	 */
	public DataSet.ColType getDataSourceType(int col);

	/**
	 * Gets the col Index from ths column name
	 * 
	 * @param colName
	 * @return
	 */
	public int getColumnIndex(String colName);

	/*
	 * Gets the maximum number of characters that may be displayed in the column
	 */
	public int getColumnSize(int sortCol);

	public Object[] getPrimaryKey(int row);

	/**
	 * Gets the datasets value
	 * 
	 * @param i
	 * @param column
	 * @return
	 */
	public Object getValueAt(int i, String column);

	/**
	 * Is the column in this cell editable?
	 * 
	 * @param i
	 * @param column
	 * @return
	 */
	public boolean isCellEditable(int i, String column);

	/**
	 * Is this column editable?
	 * 
	 * @param col
	 * @return
	 */
	public boolean isColumnEditable(int col);

	public void setValueAt(Object value, int row, String columnIndex);

	/**
	 * userUpdate separates edits made by the user from edits made by code; TableModelAdaptor
	 * passes true for table edits.
	 */
	public void setValueAt(Object value, int row, int col, boolean userUpdate);

	public void init();

	public boolean isCapitalise(String name);

	public void setCapitalise(String... cols);

	public void delete(int row) throws DataSetException;

	public int insert(Object[] values) throws DataSetException;

	public Object[] getDefaultValues() throws DataSetException;

	public boolean saveRequired();

	public boolean isInitialised();

	/**
	 * Tests a per-row flag identified by key.
	 */
	boolean isFlagSet(int row, Object key);

	public String[] getColumns();

}

/*
 * Presents a DataSet as a Swing TableModel. Reads and writes go straight to the data set, with
 * column indexes turned into names through its metadata, and header text comes from
 * decorateColumnName. A SwingDataSetListener registered in the constructor relays each data set
 * event as the matching TableModel event on the AWT event thread, so table listeners are always
 * notified there.
 */
package uk.wellarix.mediamagic.data;

import javax.swing.table.AbstractTableModel;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.data.DataSetWrapper;

/**
 * A simple wrapper for DataSet that implements a TableModel.
 * 
 *
 */
public class TableModelAdaptor extends AbstractTableModel implements DataSetWrapper {

	private static final long serialVersionUID = -4399214264924646314L;

	private final DataSet dataSet;

	private final SwingDataSetListener dataListener = new SwingDataSetListener() {

		@Override
		public void dataChangedLater(DataSetEvent e) {
			System.out.println(e.toString());
			// Maps each data set event type to its TableModel event; a type not listed fires
			// nothing.
			switch (e.getType()) {
			case STRUCTURE_CHANGED:
				fireTableStructureChanged();
				break;
			case INSERT:
				fireTableRowsInserted(e.getFirstRow(), e.getLastRow());
				break;
			case PROPERTY_UPDATE:
				fireTableRowsUpdated(e.getFirstRow(), e.getLastRow());
				break;
			case UPDATE:
				// An UPDATE naming a column refreshes one cell. For example, a change to "name" at
				// row 4, where name is column 2, becomes fireTableCellUpdated(4, 2).
				if (e.getColumn() != null) {
					// Uses the metadata of the data set that sent the event to turn the column
					// name into an index.
					fireTableCellUpdated(e.getFirstRow(), e.getDataSet().getMetaData().getColumnIndex(e.getColumn()));
				} else {
					// With no column, a first row of -1 repaints the whole table; otherwise only
					// the given row range is refreshed.
					if (e.getFirstRow() == -1)
						fireTableDataChanged();
					else
						fireTableRowsUpdated(e.getFirstRow(), e.getLastRow());
				}
				break;
			case DELETE:
				fireTableRowsDeleted(e.getFirstRow(), e.getLastRow());
				break;
			}
		}
	};

	public TableModelAdaptor(DataSet dataSet) {
		super();
		this.dataSet = dataSet;
		dataSet.addDataSetListener(dataListener);
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.DataSetWrapper#getDataSet()
	 */
	@Override
	public synchronized DataSet getDataSet() {
		return dataSet;
	}

	/* (non-Javadoc)
	 * @see uk.wellarix.mediamagic.core.data.DataSetWrapper#getLock()
	 */
	@Override
	public final Object getLock() {
		// If the data set is itself a wrapper, its lock is asked for in turn, so stacked wrappers
		// of one data set share the innermost lock object.
		if (dataSet instanceof DataSetWrapper)
			return ((DataSetWrapper) dataSet).getLock();
		else
			return dataSet;
	}

	@Override
	public int getColumnCount() {
		return getDataSet().getColumnCount();
	}

	@Override
	public int getRowCount() {
		return getDataSet().getRowCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getDataSet().getValueAt(rowIndex, getDataSet().getMetaData().getColumnName(columnIndex));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Every edit made through the table is passed on as a user update.
		getDataSet().setValueAt(value, rowIndex, getDataSet().getMetaData().getColumnName(columnIndex), true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return getDataSet().isCellEditable(rowIndex, getDataSet().getMetaData().getColumnName(columnIndex));
	}

	@Override
	public String getColumnName(int column) {
		return getDataSet().decorateColumnName(getDataSet().getMetaData().getColumnName(column));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The metadata's column type is turned into a Java class by DataUtils, which decides the
		// renderer and editor Swing picks.
		return DataUtils.getColumnClass(getDataSet().getMetaData().getColumnType(columnIndex));
	}

}

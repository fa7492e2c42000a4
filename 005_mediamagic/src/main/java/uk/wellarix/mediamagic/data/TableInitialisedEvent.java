package uk.wellarix.mediamagic.data;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A table model event signalling that a table model has been initialised.
 */
public class TableInitialisedEvent extends TableModelEvent {

	private static final long serialVersionUID = -3078619725060643760L;

	/**
	 * Creates a new TableInitialisedEvent.
	 * 
	 * @param source		the table model that originated the event
	 */
	public TableInitialisedEvent(TableModel source) {
		// HEADER_ROW as the first row makes a JTable treat the event as a structure change; a
		// column of -1 means all columns.
		super(source, TableModelEvent.HEADER_ROW, -1, -1, TableModelEvent.UPDATE);
	}

	public String toString() {
		return toString(this);
	}

	public static String toString(TableModelEvent e) {
		// The column name is resolved only for a non-negative column on an MTableModel; otherwise
		// the number is printed, such as "-1".
		String columnName = "" + e.getColumn();
		if (e.getColumn() >= 0 && e.getSource() instanceof MTableModel)
			columnName = ((MTableModel) e.getSource()).getDataSet().getMetaData().getColumnName(e.getColumn());
		return String.format("[column=%s, first-row=%s, last-row=%s, type=%s, source=%s]", columnName, e.getFirstRow(), e.getLastRow(),
				e.getType(), e.getSource());
	}

}

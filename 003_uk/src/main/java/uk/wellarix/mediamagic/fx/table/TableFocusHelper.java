package uk.wellarix.mediamagic.fx.table;

/**
 * A minimal interface for the table that supports focus moving enable key movments in MTextFiledTableCells to physically change focus as well as the cell select model
 *
 */
public interface TableFocusHelper {

	void focusRightCell();

	void focusLeftCell();

	void focusAboveCell();

	void focusBelowCell();

	/**
	 * Row and column are positions in the table; used to jump straight to a cell rather than one
	 * step away.
	 */
	void focusCell(int row, int column);

}

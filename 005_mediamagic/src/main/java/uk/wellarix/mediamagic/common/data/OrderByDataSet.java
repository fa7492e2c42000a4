/*
 * Keeps a source DataSet sorted by one integer ordering column given at construction, and lets
 * rows be moved by rewriting that column. sortNow puts the ordering column back as an ascending
 * sort whenever isSorting reports false. moveRowIndex first renumbers the rows 1..n, then shifts
 * the numbers around the target so that the moved row can take the target's number. It then
 * re-sorts and renumbers. All rewriting happens inside synchronized(getLock()), and the column
 * values must be Integers because they are cast on read.
 */
package uk.wellarix.mediamagic.common.data;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetEvent;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class OrderByDataSet extends SortingDataSet {
	private static final Logger log=MLogger.log(OrderByDataSet.class);
	
	public final String ORDER_BY;
	
	public OrderByDataSet(String orderBy, DataSet t) {
		super(t);
		ORDER_BY=orderBy;
		addOrderField(ORDER_BY, Sortable.SortOrder.ASCENDING);
	}

	@Override
	public void dataChanged(DataSetEvent e) {
		super.dataChanged(e);
	} 
	
	@Override
	public void clearOrderFields() {
		super.clearOrderFields();
	}
	
	@Override
	protected void sortNow() {
		// Makes sure a sort always has the ordering column to fall back on when isSorting reports
		// false.
		if (!isSorting()) { _addOrderField(ORDER_BY, Sortable.SortOrder.ASCENDING); }
		super.sortNow();
	}
	
	public boolean isRowMoveAllowed() {
		return checkSortOn(ORDER_BY);
	}
	
	/**
	 * True only when the first sort column is the one named; with no sort columns it is false.
	 */
	public boolean checkSortOn(String column) {
		if (getSortColumns().length<1) { return false; }
		return getSortColumns()[0].equals(column);
	}
	
	public void renumberRows() {
		synchronized(getLock()) {
			int rows=getRowCount();
			for(int i=0;i<rows;i++) {
				// Writes 1-based sequence numbers in the current row order, with userUpdate false.
				setValueAt(i+1,i,ORDER_BY,false);
			}
		}
	}
	
	public void moveRowIndex(int move,int to, boolean before) {
		log.atTrace().addArgument(move).addArgument(to).addArgument(before).log("entry moveRowIndex({},{},{})");
		if (move==to) { return; }
		// Moves only make sense when rows are sorted primarily by the ordering column, because
		// positions and numbers have to agree.
		if (!checkSortOn(ORDER_BY)) { throw new IllegalStateException("Sort must be by "+ORDER_BY); }
		synchronized(getLock()) {
			// First renumber all the rows
			renumberRows();
			// Example with 5 rows, move=1, to=3, before=true: rows 4 and 3 become 6 and 5, and row
			// 1 takes 4. The sort order is then rows 0, 2, 1, 3, 4, so the moved row lands before
			// the old row 3.
			if (before) {
				// set rowNo.
				int toRowNo=(Integer)getValueAt(to,ORDER_BY);
				// Get the last row number in the set less the row we are moving
				int rows=getRowCount();
				// When the moved row is the last row, it is left out, so the top number is taken
				// from the row before it.
				if (move==rows-1) { rows--; }
				int lastRowNo=(Integer)getValueAt(rows-1,ORDER_BY)+1;
				for(int r=rows-1;r>=to;r--) {
					if (r!=move) {
						int currentRowNo=(Integer)getValueAt(r,ORDER_BY);
						setValueAt(lastRowNo,r,ORDER_BY,false);
						lastRowNo=currentRowNo;
					}
				}
				// finally set the moved row
				setValueAt(toRowNo,move,ORDER_BY,false);
			} else {
				// set rowNo.
				int toRowNo=(Integer)getValueAt(to,ORDER_BY);
				// Shift the rows up to and including the target down by one
				int firstRowNo=(Integer)getValueAt(0,ORDER_BY)-1;
				// Example with move=3, to=1, before=false: rows 0 and 1 become 0 and 1, and row 3
				// takes 2. The order is then 0, 1, 3, 2, 4, so the moved row lands after the old
				// row 1.
				for(int r=0;r<=to;r++) {
					if (r!=move) {
						int currentRowNo=(Integer)getValueAt(r,ORDER_BY);
						setValueAt(firstRowNo,r,ORDER_BY,false);
						firstRowNo=currentRowNo;
					}
				}
				// finally set the moved row
				setValueAt(toRowNo,move,ORDER_BY,false);
			}
			// Re-sort so that positions follow the new numbers, then renumber to close the gaps
			// back to 1..n.
			sortNow();
			renumberRows();
		}
	}
	
	
	
}

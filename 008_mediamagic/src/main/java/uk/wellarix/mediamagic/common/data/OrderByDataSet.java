/*
 * Keeps rows sorted ascending by one numeric order column and lets callers move a row by rewriting
 * that column's values. The constructor and sortNow both make the order column a sort field. A
 * move is refused unless that column is the first sort column. moveRowIndex renumbers the rows
 * from 1, shifts the numbers of the rows between the two positions, gives the moved row the
 * target's number, then sorts and renumbers again, all under the set's lock.
 */
package uk.wellarix.mediamagic.common.data;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class OrderByDataSet extends SortingDataSet {
	
	private static final Logger log = MLogger.log(OrderByDataSet.class);
	public final String ORDER_BY;

	public OrderByDataSet(String orderBy, DataSet t) {
		super(t);
		ORDER_BY = orderBy;
		addOrderField(ORDER_BY, SortOrder.ASCENDING);
	}

	@Override
	public void clearOrderFields() {
		super.clearOrderFields();
	}

	@Override
	protected void sortNow() {
		// With no sort active, the order column is added again so rows still sort by it.
		if (!isSorting()) {
			_addOrderField(ORDER_BY, SortOrder.ASCENDING);
		}
		super.sortNow();
	}

	public boolean isRowMoveAllowed() {
		return checkSortOn(ORDER_BY);
	}

	/**
	 * True only when the column is the first sort column; with no sort columns it is false.
	 */
	public boolean checkSortOn(String column) {
		if (getSortColumns().length < 1) {
			return false;
		}
		return getSortColumns()[0].equals(column);
	}

	/**
	 * Writes 1..n into the order column in current row order, e.g. three rows get 1, 2, 3.
	 */
	public void renumberRows() {
		synchronized (getLock()) {
			int rows = getRowCount();

			for (int i = 0; i < rows; i++) {
				setValueAt(i + 1, i, ORDER_BY, false);
			}
		}
	}

	public void moveRowIndex(int move, int to, boolean before) {
		
		log.atTrace().addArgument(move).addArgument(to).addArgument(before).log("entry moveRowIndex({},{},{})");
		
		if (move == to) {
			return;
		}

		if (!checkSortOn(ORDER_BY)) {
			throw new IllegalStateException("Sort must be by " + ORDER_BY);
		}

		synchronized (getLock()) {

			renumberRows();

			// Moving before the target: walking down from the last row to the target, each row
			// takes the number of the row after it, which frees the target's old number for the
			// moved row.
			if (before) {

				int toRowNo = (Integer)getValueAt(to, ORDER_BY);
				int rows = getRowCount();

				if (move == rows - 1) {
					rows--;
				}

				// re number moved rows
				int lastRowNo = (Integer)getValueAt(rows - 1, ORDER_BY) + 1;
				System.out.println("** last row number is " + lastRowNo);

				for (int r = rows - 1; r >= to; r--) {
					if (r != move) {
						int currentRowNo = (Integer)getValueAt(r, ORDER_BY);
						setValueAt(lastRowNo, r, ORDER_BY, false);
						lastRowNo = currentRowNo;
					}
				}

				System.out.printf("** Moving %d -> %s \n", 0, toRowNo);

				setValueAt(toRowNo, move, ORDER_BY, false);
			} else {
				// Moving after the target: from row 0 up to the target, each row takes the number
				// of the row before it, and row 0 takes one less than its own.
				int toRowNo = (Integer)getValueAt(to, ORDER_BY);

				// re number moved rows
				int firstRowNo = (Integer)getValueAt(0, ORDER_BY) - 1;

				for (int r = 0; r <= to; r++) {
					if (r != move) {
						int currentRowNo = (Integer)getValueAt(r, ORDER_BY);
						setValueAt(firstRowNo, r, ORDER_BY, false);
						firstRowNo = currentRowNo;
					}
				}

				setValueAt(toRowNo, move, ORDER_BY, false);
			}

			// Sorting by the new numbers puts the moved row in place, and renumbering closes any
			// gaps.
			sortNow();

			renumberRows();

		}

	}

}

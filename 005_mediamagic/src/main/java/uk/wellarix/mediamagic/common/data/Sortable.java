/*
 * Contract for data sets whose rows can be ordered by several columns, each with its own
 * direction, with lookups between column names, indexes and sort positions.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.List;

import uk.wellarix.mediamagic.core.data.Pair;

public interface Sortable {

	int getOrderPosition(String string);

	String[] getSortColumns();

	String getOrderColumn(int col);

	SortOrder getOrderFieldDirection(String columnName);

	void clearOrderFields();

	void clearOrderField(String column);

	void addOrderField(String column, SortOrder direction);

	void setOrderBy(List<Pair<String, SortOrder>> orderByFields);

	String getColumnName(int col);

	int getColumnIndex(String col);

	int findRowIndex(Object key);

	void fireSortEvent();

	public enum SortOrder {
		ASCENDING, DESCENDING, UNSORTED, DESCENDING_NULL_LAST, ASCENDING_NULL_LAST;

		/**
		 * Gives the direction suffix for a SQL ORDER BY term; UNSORTED gives an empty suffix.
		 */
		public String toSQL() {
			switch (this) {
			case ASCENDING:
				return "ASC";
			case DESCENDING:
				return "DESC";
			case UNSORTED:
				return "";
			case DESCENDING_NULL_LAST:
				return "DESC NULLS LAST";
			case ASCENDING_NULL_LAST:
				return "ASC NULLS LAST";
			default:
				throw new IllegalArgumentException();
			}
		}
	}
}

/*
 * Chain step that starts a WHERE condition on a column.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public interface ThenWhere {
	public Where where(String column, Object ... value);
}

/*
 * Chain step that adds ORDER BY over column names.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public interface ThenOrderBy {
	public OrderBy orderBy(String... cols);
}

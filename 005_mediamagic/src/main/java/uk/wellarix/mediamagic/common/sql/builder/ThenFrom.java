/*
 * Chain step that adds a FROM clause for a named table.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public interface ThenFrom {
	public From from(String table);
}

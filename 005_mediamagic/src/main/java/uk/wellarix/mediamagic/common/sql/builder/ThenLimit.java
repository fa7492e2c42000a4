/*
 * Chain step that adds a LIMIT with a row count.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public interface ThenLimit {
	public Limit limit(int limit);
}

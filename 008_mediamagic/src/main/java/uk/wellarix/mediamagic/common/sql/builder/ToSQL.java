/*
 * Contract for objects that render themselves as SQL text.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public interface ToSQL {
	
	public String toSQL();
	
}

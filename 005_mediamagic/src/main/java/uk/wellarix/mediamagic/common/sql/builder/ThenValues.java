/*
 * Chain step that sets column values, by name or enum, either as values or as raw expressions.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public interface ThenValues<T extends KeywordBase> {
	public T value(String col, Object value);
	public T value(Enum<?> col, Object value);
	public T valueExpression(Enum<?> col, String value);
	public T valueExpression(String col, String value);

}

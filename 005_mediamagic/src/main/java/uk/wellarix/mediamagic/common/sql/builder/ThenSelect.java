/*
 * The default methods all call select() and then set columns: "*" when none are given, otherwise
 * names, a list, or a class with an optional prefix. The selectDistinct forms add distinct()
 * first. Implementers supply only select() and with().
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.List;

public interface ThenSelect {
	public Select select();
	public With.WithAs with(String table);
	
	public default Select selectAll() {
		return select().columns("*");
	}
	public default Select select(String... cols) {
		return select().columns(cols);
	}
	public default Select select(List<String> cols) {
		return select().columns(cols);
	}

	public default Select select(Class<?> cls) {
		return select().columns(cls);
	}

	public default Select select(String prefix,Class<?> cls) {
		return select().columns(prefix,cls);
	}
	public default Select selectDistinct() {
		return select().distinct().columns("*");
	}
	public default Select selectDistinct(String... cols) {
		return select().distinct().columns(cols);
	}
	public default Select selectDistinct(List<String> cols) {
		return select().distinct().columns(cols);
	}

	public default Select selectDistinct(Class<?> cls) {
		return select().distinct().columns(cls);
	}
}

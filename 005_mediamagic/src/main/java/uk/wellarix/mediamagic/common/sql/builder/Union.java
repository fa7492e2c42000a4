/*
 * Joins queries: toSQL renders the preceding chain followed by " UNION ", and the select methods
 * start the next Select with this as its parent, using the same column forms as ThenSelect.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.List;

public class Union extends KeywordBase {

	public Union(KeywordBase parent) {
		super(parent);
	}

	public Select selectAll() {return select().columns("*");}
	public Select select() { return new Select(this);}
	public Select select(String ... cols) { return select().columns(cols);}
	public Select select(List<String> cols) { return select().columns(cols);}
	public Select select(Class<?> cls) { return select().columns(cls);}
	public Select select(String prefix,Class<?> cls) { return select().columns(prefix,cls);}
	@SafeVarargs public final <E extends Enum<E>> Select select(E...cols) { return  select().columns(cols);}

	@Override
	String toSQL() {
		return parent.toSQL() + " UNION ";
	}
}

/*
 * With builds a WITH prefix: each with() adds a WithAs entry, and that entry's as() sets its query
 * and returns this With. select() or update() then continue with this node as parent. toSQL joins
 * the entries with commas and ends with a space so the following statement text can attach
 * directly. For example, with("t").as("SELECT 1") renders "WITH t AS (SELECT 1) ".
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class With extends KeywordBase {

	public class WithAs {
		final String tableName;
		String query;

		private WithAs(String tableName) {
			this.tableName = tableName;
		}

		public With as(String query) {
			this.query = query;
			return With.this;
		}

		/**
		 * The query is rendered at once, so later changes to that builder are not reflected.
		 */
		public With as(KeywordBase query) {
			this.query = query.toSQL();
			return With.this;
		}

		/**
		 * The Select hangs from a disconnected base, so its text lacks this chain's prefix; it is
		 * rendered at once.
		 */
		public With as(Function<Select, KeywordBase> s) {
			Select select = new Select(KeywordBase.asDisconnected());
			KeywordBase sub = s.apply(select);
			this.query = sub.toSQL();
			return With.this;
		}

		String toSQL() {
			return tableName + " AS (" + query + ")";
		}
	}

	/**
	 * Entries render in the order with() was called.
	 */
	final List<WithAs> tables = new ArrayList<>();

	With(KeywordBase base) {
		super(base);
	}

	public WithAs with(String table) {
		WithAs w = new WithAs(table);
		tables.add(w);
		return w;
	}

	public Select selectAll() {
		return select().columns("*");
	}

	public Select select() {
		return new Select(this);
	}

	public Select select(String... cols) {
		return select().columns(cols);
	}

	public Select select(List<String> cols) {
		return select().columns(cols);
	}

	public Select select(Class<?> cls) {
		return select().columns(cls);
	}

	public Select select(String prefix, Class<?> cls) {
		return select().columns(prefix, cls);
	}

	@SafeVarargs
	public final <E extends Enum<E>> Select select(E... cols) {
		return select().columns(cols);
	}

	public Select selectDistinct() {
		return select().distinct().columns("*");
	}

	public Select selectDistinct(String... cols) {
		return select().distinct().columns(cols);
	}

	public Select selectDistinct(List<String> cols) {
		return select().distinct().columns(cols);
	}

	public Select selectDistinct(Class<?> cls) {
		return select().distinct().columns(cls);
	}

	public Update update(String table) {
		return new Update(this, table);
	}


	@Override
	String toSQL() {
		// "WITH " follows the parent's text with no space between them; a root Sql parent
		// contributes nothing.
		return parent.toSQL() + "WITH " + tables.stream().map(WithAs::toSQL).collect(Collectors.joining(",")) + " ";
	}

}

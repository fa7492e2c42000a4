/*
 * Builds a leading WITH clause of one or more named subqueries, then starts the main SELECT or
 * UPDATE with this object as its parent. with(name) registers a WithAs at once and returns it, and
 * one of its as methods should then supply the query text. toSQL joins the entries in order, for
 * example "WITH t AS (q),u AS NOT MATERIALIZED (r) ".
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class With extends KeywordBase implements ThenSelect {

	public class WithAs {

		final String tableName;
		/**
		 * Every as method overwrites this; only the asNotMaterialized ones clear it, which
		 * switches the rendering to AS NOT MATERIALIZED.
		 */
		boolean materialized = true;		
		String query;
		
		private WithAs(String tableName, boolean materialized) {
			this.tableName=tableName;
			this.materialized=materialized;
		}
		public With as(String query) {
			this.query = query;
			this.materialized=true;
			return With.this;
		}

		public With as(KeywordBase query) {
			this.query = query.toSQL();
			this.materialized=true;
			return With.this;
		}

		/**
		 * The function receives a Select built on KeywordBase.asDisconnected(), and the SQL of
		 * whatever builder it returns is stored, so the subquery is captured as text at this
		 * point.
		 */
		public With as(Function<Select,KeywordBase> s) {
			Select select = new Select(KeywordBase.asDisconnected());
			KeywordBase sub = s.apply(select);
			this.query = sub.toSQL();
			this.materialized=true;
			return With.this;
		}

		public With asNotMaterialized(String query) {
			this.query = query;
			this.materialized=false;
			return With.this;
		}

		public With asNotMaterialized(KeywordBase query) {
			this.query = query.toSQL();
			this.materialized=false;
			return With.this;
		}

		public With asNotMaterialized(Function<Select,KeywordBase> s) {
			Select select = new Select(KeywordBase.asDisconnected());
			KeywordBase sub = s.apply(select);
			this.query = sub.toSQL();
			this.materialized=false;
			return With.this;
		}
		
		String toSQL() {
			String keyword = materialized?" AS ":" AS NOT MATERIALIZED ";
			return tableName+keyword+"("+query+")";
		}
	}
	final List<WithAs> tables = new ArrayList<>();			
	
	With(KeywordBase base) {
		super(base);
	}

	@Override
	public WithAs with(String table) {
		WithAs w = new WithAs(table, true);
		// The entry is added before its query is set, so the list keeps the order in which with
		// was called.
		tables.add(w);
		return w;
	}
	

	@Override
	public Select select() {
		return new Select(this);
	}

	@SafeVarargs
	public final <E extends Enum<E>> Select select(E... cols) {
		return select().columns(cols);
	}

	@Override
	public Select selectDistinct() {
		return select().distinct().columns("*");
	}

	@Override
	public Select selectDistinct(String... cols) {
		return select().distinct().columns(cols);
	}

	@Override
	public Select selectDistinct(List<String> cols) {
		return select().distinct().columns(cols);
		
	}
	@Override
	public Select selectDistinct(Class<?> cls) {
		return select().distinct().columns(cls);
	}

	
	
	public Update update(String table) {
		return new Update(this, table);
	}
	
	@Override
	String toSQL() {
		return parent.toSQL()+"WITH "+tables.stream().map(WithAs::toSQL).collect(Collectors.joining(","))+" ";
	}

	
}

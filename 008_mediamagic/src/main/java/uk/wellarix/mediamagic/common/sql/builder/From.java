/*
 * Renders the FROM clause for a table with an optional alias and offers the calls that may follow
 * it. Each of these wraps this object as its parent, so the final SQL is built by appending
 * clauses in call order.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.sql.SQL;

public class From extends Finisher {
	private final String table;

	enum JoinType {
		JOIN,
		INNER_JOIN,
		OUTER_JOIN,
		CROSS_JOIN,
		LEFT_JOIN,
		RIGHT_JOIN,
		NATURAL_JOIN,
		NATURAL_LEFT_JOIN
	}

	public From(KeywordBase parent, String table) {
		super(parent);
		this.table = table;
	}

	private String as = null;

	/**
	 * The alias may be set only once; a second call throws IllegalStateException even when the
	 * name is the same.
	 */
	public From as(String as) {
		if (this.as != null) {
			throw new IllegalStateException("Muliple calls to <as> already set to " + this.as);
		}
		this.as = as;
		return this;
	}

	public OnUsing join(String table) {
		return new OnUsing(this, table, JoinType.JOIN);
	}

	public OnUsing innerJoin(String table) {
		return new OnUsing(this, table, JoinType.INNER_JOIN);
	}

	public OnUsing outerJoin(String table) {
		return new OnUsing(this, table, JoinType.OUTER_JOIN);
	}

	public OnUsing crossJoin(String table) {
		return new OnUsing(this, table, JoinType.CROSS_JOIN);
	}

	public OnUsing leftJoin(String table) {
		return new OnUsing(this, table, JoinType.LEFT_JOIN);
	}

	public OnUsing rightJoin(String table) {
		return new OnUsing(this, table, JoinType.RIGHT_JOIN);
	}

	public GroupBy groupBy(String... cols) {
		return GroupBy.groupBy(this, cols);
	}

	public GroupBy groupByRollUp(String... cols) {
		return GroupBy.groupByRollup(this, cols);
	}

	public OrderBy orderBy(String... cols) {
		return new OrderBy(this, cols);
	}

	public Window window(String name) {
		return new Window(this, name);
	}

	/**
	 * Without params the condition is used verbatim; with params it goes through SQL.formatcn
	 * first.
	 */
	public Where where(String condition, Object... params) {
		if (params.length == 0) {
			return new Where(this, condition);
		} else
			return new Where(this, SQL.formatcn(condition, params));
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this);
	}

	/**
	 * Example: table media with alias m gives 'media AS m', and without an alias just 'media'.
	 */
	String getTableName() {
		return table + (as == null ? "" : " AS " + as);
	}

	@Override
	public String toSQL() {
		return parent.toSQL() + " FROM " + getTableName();
	}
}

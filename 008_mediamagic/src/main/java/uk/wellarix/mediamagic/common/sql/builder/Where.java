/*
 * Where is the WHERE stage of a query and is itself a Finisher, so it can run as is or continue to
 * window, group, order, limit, offset, union or FOR UPDATE. It fills its condition by position or
 * by name, and these static helpers are shared with UpdateWhere. Its text is the parent's text
 * plus " WHERE " and the condition.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.sql.SQL;

public class Where extends Finisher {
	private final String condition;
	private StringBuilder conditionBuilder;

	public Where(KeywordBase parent, String condition) {
		super(parent);
		this.condition = condition;
	}

	public Where values(Object... values) {
		if (conditionBuilder == null) {
			conditionBuilder = new StringBuilder(condition);
		}
		values(conditionBuilder, values);
		return this;
	}

	public Where set(String name, Object value) {
		if (conditionBuilder == null) {
			conditionBuilder = new StringBuilder(condition);
		}
		set(conditionBuilder, name, value);
		return this;
	}

	/**
	 * Replaces "?" marks left to right, resuming after each inserted value so a "?" inside it is
	 * not refilled, e.g. "a = ? AND b = ?" with (1, 2) gives "a = 1 AND b = 2". More values than
	 * marks throws IllegalArgumentException; leftover marks stay as they are.
	 */
	static void values(StringBuilder conditionBuilder, Object... values) {
		int i = 0;
		for (Object param : values) {
			String sVal = Sql.formatValue(param);
			i = conditionBuilder.indexOf("?", i);
			if (i < 0) {
				throw new IllegalArgumentException("Missing parameter in format: " + conditionBuilder.toString());
			}
			conditionBuilder.replace(i, i + 1, sVal);
			i += sVal.length();
		}
	}

	/**
	 * Replaces every ":name" not followed by an identifier character, e.g. set("id", 5) on ":id =
	 * x OR :idx = y" gives "5 = x OR :idx = y". It throws only when ":name" text is absent
	 * altogether.
	 */
	static void set(StringBuilder conditionBuilder, String name, Object value) {
		String sVal = Sql.formatValue(value);
		int nameIdx;
		int i = 0;
		while (i >= 0 && i < conditionBuilder.length()) {
			nameIdx = conditionBuilder.indexOf(":" + name, i);
			if (i == 0 && nameIdx < 0) {
				throw new IllegalArgumentException("Missing named parameter " + name);
			}
			if (nameIdx >= 0) {
				int end = nameIdx + name.length() + 1;
				// A match followed by a letter, digit or underscore is part of a longer name, so
				// the search resumes after it without replacing.
				if (end < conditionBuilder.length() && Character.isJavaIdentifierPart(conditionBuilder.charAt(end))) {
					i = end;
					continue;
				}
				conditionBuilder.replace(nameIdx, end, sVal);
				// Resuming after the inserted value stops a value that contains ":name" from being
				// replaced again.
				i = nameIdx + sVal.length();
			} else {
				i = -1;
			}
		}
	}

	/**
	 * Processes the condition string to generate a concatenatable expression
	 * @return a fragment of SQL,  with any parameters filled in.
	 */
	private String getCondition() {
		return conditionBuilder == null ? condition : SQL.cn(conditionBuilder.toString());
	}

	public Window window(String name) {
		return new Window(this, name);
	}

	public Union union() {
		return new Union(this);
	}
	
	public GroupBy groupBy(String... cols) {
		return GroupBy.groupBy(this, cols);
	}
	
	public GroupBy groupByRollUp(String... cols) {
		return GroupBy.groupByRollup(this, cols);
	}

	public Limit limit(int limit) {
		return new Limit(this, limit);
	}
	
	public Offset offset(int offset) {
		return new Offset(this, offset);
	}
	
	public OrderBy orderBy(String... cols) {
		return new OrderBy(this, cols);
	}
	
	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this);
	}

	@Override
	public String toSQL() {
		return parent.toSQL() + " WHERE " + getCondition();
	}

}

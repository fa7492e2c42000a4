/*
 * Update gathers column/value pairs in call order and renders them through SQLUpdateGenerator
 * after the parent's text. Pairs whose value is an NString go in as raw SQL expressions; all
 * others are passed as values to format. where() and from() continue the chain with this node as
 * parent.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.ArrayList;
import java.util.List;

import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUpdateGenerator;

public class Update extends KeywordBase {

	String tableName;
	/**
	 * An ordered list with duplicates allowed: setting one column twice passes both pairs to the
	 * generator.
	 */
	private List<Pair<String, Object>> values = new ArrayList<>();

	public Update(KeywordBase parent, String tableName) {
		super(parent);
		this.tableName = tableName;
	}

	public Update value(String col, Object value) {
		values.add(new Pair<>(col, value));
		return this;
	}

	public Update value(Enum<?> col, Object value) {
		values.add(new Pair<>(col.name(), value));
		return this;
	}
	
	/**
	 * Wrapping "null" in NString makes it a raw expression, so the column is set to SQL NULL
	 * rather than the text null.
	 */
	public Update valueNull(Enum<?> col) {
		values.add(new Pair<>(col.name(), new NString("null")));
		return this;
	}
	
	public Update valueNull(String col) {
		values.add(new Pair<>(col, new NString("null")));
		return this;
	}
	
	public Update valueExpression(Enum<?> col, String value) {
		values.add(new Pair<>(col.name(), new NString(value)));
		return this;
	}
	
	public Update valueExpression(String col, String value) {
		values.add(new Pair<>(col, new NString(value)));
		return this;
	}

	/**
	 * With arguments, the placeholders in value are filled by SQL.formatPrepared before wrapping;
	 * with none, value is used unchanged.
	 */
	public Update valueExpression(String col, String value, Object... args) {
		if(args.length == 0) {
			values.add(new Pair<>(col, new NString(value)));
		} else {
			values.add(new Pair<>(col, new NString(SQL.formatPrepared(value, args))));
		}
		return this;
	}
	
	/**
	 * Finishers.forEachField visits every field whose column is not readonly and passes each one
	 * to a value overload.
	 */
	public Update value(Object pojo) {
		assert !(pojo instanceof String): "String is not a record object";
		Finishers.forEachField(pojo, c -> !c.readonly(), this::value);
		return this;
	}

	/**
	 * Both objects go to forEachField under the same readonly filter, and its callback adds the
	 * pairs.
	 */
	public <T> Update updateDiff(T oldPojo, T newPojo) {
		assert !(oldPojo instanceof String): "String is not a record object";
		assert !(newPojo instanceof String): "String is not a record object";
		Finishers.forEachField(oldPojo, newPojo, c -> !c.readonly(), this::value);
		return this;
	}

	public UpdateFrom from(String tableName) {
		return new UpdateFrom(this, tableName);
	}

	/**
	 * Without params the condition is kept as written, so a literal "?" survives; with params it
	 * goes through SQL.formatcn.
	 */
	public UpdateWhere where(String condition, Object... params) {
		if (params.length == 0) {
			return new UpdateWhere(this, condition);
		} else {
			return new UpdateWhere(this, SQL.formatcn(condition, params));
		}
	}

	@Override
	String toSQL() {
		SQLUpdateGenerator g = new SQLUpdateGenerator(tableName, "$STR$");

		for (Pair<String, Object> e : values) {
			if(e.getRight() instanceof NString) {
				g.addExpression(e.getLeft(), e.getRight().toString());
			} else {
				g.addField(e.getLeft(), e.getRight());				
			}
		}

		// The generated SET text follows the parent's text directly: nothing for a root Sql, or
		// the WITH prefix when built from With.
		return parent.toSQL() + g.makePartialQuery();
	}

}

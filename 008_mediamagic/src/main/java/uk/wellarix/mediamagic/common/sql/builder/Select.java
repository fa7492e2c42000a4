/*
 * Accumulates the select list in call order and renders SELECT, SELECT DISTINCT or SELECT DISTINCT
 * ON (...) after the parent's SQL. Columns come as raw strings, enum constant names, prefixed
 * names, window expressions, or aliases derived from a class's @Column fields. from then starts
 * the FROM stage over a table name or a nested SELECT.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Select extends KeywordBase {
	private final ArrayList<String> fields = new ArrayList<>();
	/**
	 * Null or empty means plain DISTINCT; only distinctOn sets this.
	 */
	private String[] distinctFields = null;
	private boolean distinct = false;

	public Select(KeywordBase parent) {
		super(parent);
	}

	public Select windowColumn(String col, String window) {
		// For example, windowColumn("rank()", "(PARTITION BY a)", "r") adds "rank() OVER
		// (PARTITION BY a) AS r".
		fields.add(col + " OVER " + window);
		return this;
	}

	public Select windowColumn(String col, String window, String as) {
	  fields.add(col + " OVER " +window + " AS " + as);
	  return this;
	}

	public Select columns(String...cols) {
		fields.addAll(Arrays.asList(cols));
		return this;
	}

	public Select columns(Class<?> cls) {
		columns("", cls);
		return this;
	}

	public Select columns(String prefix, Class<?> cls) {
		// An empty prefix leaves column names untouched; otherwise prefix "s" turns name into
		// s.name.
		return columns(cls, Strings.isEmpty(prefix) ? UnaryOperator.identity() : (s) -> prefix + "." + s);
	}

	public Select columns(Class<?> cls, UnaryOperator<String> converter) {
		List<Field> fields = ReflectUtils.annotatedFields(cls, Column.class);
		ArrayList<String> cols = new ArrayList<>();
		for (Field f: fields) {
			Column cAnnot = f.getAnnotation(Column.class);
			// The alias is the class's simple name, an underscore, and Strings.coalesce of as()
			// and value(). For example, with prefix s, @Column("name") on class Stock gives
			// "s.name AS Stock_name" when coalesce picks "name". The converter applies only to
			// value(), never to the alias.
			String columnName = cls.getSimpleName() + "_" + Strings.coalesce(cAnnot.as(), cAnnot.value());
			cols.add(converter.apply(cAnnot.value()) + " AS " + columnName);
		}
		columns(cols);
		return this;
	}

	public Select columns(Collection<String> cols) {
		fields.addAll(cols);
		return this;
	}

	public Select prefixedColumns(String prefix, List<String> cols) {
		cols.stream()
		.map(n -> prefix + "." + n)
		.forEach(fields::add);
		return this;
	}

	public Select prefixedColumns(String prefix, String...cols) {
		prefixedColumns(prefix, Arrays.asList(cols));
		return this;
	}

	public Select columns(Enum<?>... cols) {
		Arrays.stream(cols)
		.map(Enum::name)
		.forEach(fields::add);
		return this;
	}

	public Select prefixedColumns(String prefix, Enum<?>... cols) {
		Arrays.stream(cols)
		.map(Enum::name)
		.map(n -> prefix + "." + n)
		.forEach(fields::add);
		return this;
	}

	public Select distinct() {
		this.distinct = true;
		// Clears any earlier distinctOn columns, so the last distinct call wins.
		this.distinctFields = null;
		return this;
	}

	public Select distinctOn(String...cols) {
		this.distinct = true;
		this.distinctFields = cols;
		return this;
	}

	public Select distinctOn(Enum<?>... cols) {
		this.distinct = true;
		this.distinctFields = Arrays.stream(cols)
		.map(Enum::name)
		.toArray(String[]::new);
		return this;
	}

	public From from(String table) {
		return new From(this, table);
	}

	public From from(KeywordBase select) {
		String selectString = select.toSQL();
		// Only text beginning with SELECT is accepted, wrapped in parentheses as a derived table;
		// anything else throws IllegalArgumentException.
		if (Strings.startsWith(selectString, "SELECT")) {
			return new From(this, "(" + selectString + ")");
		}
		throw new IllegalArgumentException("Excepecte select statement");

	}

	@Override
	String toSQL() {
		if (distinct) {
			// distinctOn with no columns falls back to plain SELECT DISTINCT.
			if (distinctFields == null || distinctFields.length <= 0) {
				return parent.toSQL() + "SELECT DISTINCT " + SQL.commaSeperateUnquoted(fields);
			}
			return parent.toSQL() + "SELECT DISTINCT ON (" + SQL.commaSeperateUnquoted(distinctFields) + ") " + SQL.commaSeperateUnquoted(fields);
		}
		return parent.toSQL() + "SELECT " + SQL.commaSeperateUnquoted(fields);
	}
}

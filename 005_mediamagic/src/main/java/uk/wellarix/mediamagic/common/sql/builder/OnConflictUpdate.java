/*
 * Renders the upsert tail of an insert. toSQL takes the parent's SQL text and appends ON CONFLICT
 * over the key columns, then DO UPDATE SET with each assignment collected here in the order added.
 * Assignments are either literal values, quoted on output, or NString expressions written as they
 * are, such as EXCLUDED.col or null. execute and batch are called on this node rather than on the
 * insert, since only this node's SQL carries the conflict clause.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;

public class OnConflictUpdate extends KeywordBase implements ThenValues<OnConflictUpdate> {

	private static final Logger log = MLogger.log(OnConflictUpdate.class);
	private final List<Pair<String, Object>> values = new ArrayList<>();
	private final String[] onConflictFields;

	public OnConflictUpdate(KeywordBase parent, String[] updateFields) {
		super(parent);
		this.onConflictFields = updateFields;
	}

	/**
	 * Add one or more columns to be set as 'EXCLUDED.col' after a conflict
	 */
	public OnConflictUpdate excluded(String... cols) {
		return excluded(Arrays.asList(cols));
	}
	
	public OnConflictUpdate excluded(List<String> cols) {
		for (String col : cols) {
			// For col "name" this adds the expression name = EXCLUDED.name, referring to the row
			// that failed to insert.
			valueExpression(col,  "EXCLUDED."+col);
		}
		return this;
	}
	
	public OnConflictUpdate values(Consumer<ThenValues<OnConflictUpdate>> closure) {
		closure.accept(this);
		return this;
	}
	
	public OnConflictUpdate value(String col, Object value) {
		values.add(new Pair<String,Object>(col, value));
		return this;
	}
	
	public OnConflictUpdate value(Enum<?> col, Object value) {
		values.add(new Pair<String,Object>(col.name(), value));
		return this;
	}
	
	public OnConflictUpdate valueNull(Enum<?> col) {
		// The text null is stored as an expression, so it renders unquoted as col = null.
		values.add(new Pair<String,Object>(col.name(), new NString("null")));
		return this;
	}
	
	public OnConflictUpdate valueNull(String col) {
		values.add(new Pair<String,Object>(col, new NString("null")));
		return this;
	}
	
	public OnConflictUpdate valueExpression(Enum<?> col, String value) {
		values.add(new Pair<String,Object>(col.name(), new NString(value)));
		return this;
	}
	
	public OnConflictUpdate valueExpression(String col, String value) {
		values.add(new Pair<String,Object>(col, new NString(value)));
		return this;
	}
	
	public OnConflictUpdate valueExpression(String col, String value, Object... args) {
		// Without args the text is stored as is; with args, text containing '?' goes through
		// SQL.formatPrepared and other text through SQL.format, and the result is stored as an
		// expression.
		if(args.length == 0) {
			values.add(new Pair<String,Object>(col, new NString(value)));
		} else 
		if(value.contains("?")) {
			values.add(new Pair<String,Object>(col, new NString(SQL.formatPrepared(value, args))));
		} else {
			values.add(new Pair<String,Object>(col, new NString(SQL.format(value, args))));
		}
		return this;
	}
	
	/**
	 * Any field that is not readonly will be added to the values
	 */
	public OnConflictUpdate value(Object pojo) {
		assert !(pojo instanceof String) : "String is not a record object";
		Finishers.forEachField(pojo, c -> c.readonly() == false, this::value);
		return this;
	}
	
	public <T> OnConflictUpdate updateDiff(T oldPojo, T newPojo) {
		assert !(oldPojo instanceof String) : "String is not a record object";
		assert !(newPojo instanceof String) : "String is not a record object";
		// Uses the two-object form of Finishers.forEachField over both records with the same
		// readonly filter, passing pairs to value.
		Finishers.forEachField(oldPojo, newPojo, c -> c.readonly() == false, this::value);
		return this;
	}
	
	public void batch() {
		getBuilder().addBatch(toSQL());
	}

	public int[] executeBatch() throws SQLException {
		return getBuilder().executeBatch();
	}

	public int execute() throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String sql = toSQL();
			log.info(sql);
			return stmt.executeUpdate(sql);
		});
	}

	@Override
	public String toSQL() {
		StringBuilder sb = new StringBuilder();

		for (Pair<String, Object> e : values) {
			if (sb.length() > 0) sb.append(", ");
			// Nulls render as col = null; any other non-expression is converted by
			// Objects.toString and quoted by SQL.quote with a single quote. For example,
			// name=EXCLUDED.name and age=null give name = EXCLUDED.name, age = null.
			if(e.getRight() == null) {
				sb.append(e.getLeft()).append(" = null");
			} else 
			if(e.getRight() instanceof NString) {
				// there is no quote (') in here, its a raw string
				sb.append(e.getLeft()).append(" = ").append(e.getRight().toString());
			} else
			{
				sb.append(e.getLeft()).append(" = ").append(SQL.quote("'", Objects.toString(e.getRight())));
			}
		}
		
		// Key columns are joined by SQL.commaSeperateUnquoted, and the parent's text comes first,
		// so an Insert parent yields INSERT ... VALUES (...) ON CONFLICT (id) DO UPDATE SET ...
		return parent.toSQL() + " ON CONFLICT (" + SQL.commaSeperateUnquoted(onConflictFields) + ") DO UPDATE SET " + sb.toString();
	}

}

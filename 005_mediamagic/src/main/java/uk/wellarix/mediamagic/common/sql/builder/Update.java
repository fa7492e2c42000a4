/*
 * Builds the SET part of an SQL UPDATE by appending "col=value" pairs to a buffer that starts as
 * "UPDATE table SET ". Every setter funnels into appendSet, which adds the comma separator from
 * the second pair on. toSQL puts the parent's SQL in front of the buffer, and from and where pass
 * this object on as the parent of the next clause.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import uk.wellarix.mediamagic.common.jsonq.JsonSerialisable;
import uk.wellarix.mediamagic.core.sql.SQL;

public class Update extends KeywordBase implements ThenValues<Update> {

	private String tableName;
	private StringBuilder query = new StringBuilder();
	/**
	 * Stays true until the first pair is appended, so it decides both whether a comma is needed
	 * and what isEmpty reports.
	 */
	private boolean first=true;
	
	public Update(KeywordBase parent, String tableName) { 
		super(parent);
		this.tableName = tableName;
		query.append("UPDATE ").append(tableName).append(" SET ");
	}



	public boolean isEmpty() {
		return first;
	}
	
	public Update comment(String comment) {
		query.append("/*").append(comment).append("*/");
		return this;
	}

	public Update values(Consumer<ThenValues<Update>> closure) {
		closure.accept(this);
		return this;
	}
	
	private void appendSet(String col, String value) {
		if(!first) {
			query.append(", ");
		}
		query.append(col).append("=").append(value);
		first=false;
	}
	@Override
	public Update value(String col, Object value) {
		// Arrays and Lists are rendered with Sql.formatArray and JsonSerialisable objects with
		// toJson; anything else uses toString.
		String valueStr = value==null?null:Objects.toString(value);
		if(value!=null && value.getClass().isArray()) {
			valueStr = Sql.formatArray(value);
		}
		else if(value instanceof List) {
			valueStr = Sql.formatArray(value);
		}
		else if(value instanceof JsonSerialisable jsonS) {
			valueStr=jsonS.toJson();
		}
		// After trimming, a null or blank result is written as the literal null, so value("name",
		// "  ") gives name=null; other text goes through SQL.quote with the $STR$ tag.
		if(valueStr!=null) {
			valueStr = valueStr.trim();
		}
		String quotedValue = SQL.quote("$STR$",valueStr);
		appendSet(col, (valueStr==null || valueStr.length()==0)?"null":quotedValue);
				
		return this;
	}

	@Override
	public Update value(Enum<?> col, Object value) {
		value(col.name(), value);
		return this;
	}

	public Update valueNull(Enum<?> col) {
		return valueNull(col.name());
	}

	public Update valueNull(String col) {
		appendSet(col, "null");
		return this;
	}

	@Override
	public Update valueExpression(Enum<?> col, String value) {
		valueExpression(col.name(), value);
		return this;
	}

	@Override
	public Update valueExpression(String col, final String value) {
	 	// The text is appended verbatim, so it can be a column reference or a function call rather
	 	// than a quoted literal.
	 	appendSet(col, value);
		return this;
	}
	
	public Update valueExpression(String col, final String value, Object...args) {
		if(args.length==0) {
			appendSet(col, value);
		}
		else {
			appendSet(col, SQL.formatPrepared(value,args));
		}
		return this;
	}
	
	/**
	 * Passes each column that Finishers.forEachField reports as not read-only, with its value, to
	 * value.
	 */
	public Update value(Object pojo) {
		assert !(pojo instanceof String):"String is not a record object";
		Finishers.forEachField(pojo, c->!c.readonly(), this::value);
		return this;
		
	}

	public <T> Update updateDiff(T oldPojo, T newPojo) {
		assert !(oldPojo instanceof String):"String is not a record object";
		assert !(newPojo instanceof String):"String is not a record object";
		Finishers.forEachField(oldPojo, newPojo, c->!c.readonly(), this::value);
		return this;
	}

	public UpdateFrom from(String tableName) {
		return new UpdateFrom(this, tableName);
	}
	
	/**
	 * With no params the condition is used as written; otherwise it is first formatted with
	 * SQL.formatcn.
	 */
	public UpdateWhere where(String condition, Object...params) {
		if(params.length==0) {
			return new UpdateWhere(this, condition);
		}
		return new UpdateWhere(this,SQL.formatcn(condition, params));
	}
	
	@Override
	String toSQL() {
		return parent.toSQL()+query.toString();
	}
}

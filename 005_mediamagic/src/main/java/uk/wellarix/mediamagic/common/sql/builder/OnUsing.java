/*
 * Holds one pending join from a From: the joined table, the join type and an optional alias. on or
 * using closes it by returning a new From attached to the original From's parent. That From's
 * table text is the left table, the join type with underscores turned into spaces, the joined
 * table, then the ON or USING clause.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Arrays;
import java.util.stream.Collectors;

import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;

public class OnUsing {

	final From parent;
	final String table;
	final From.JoinType type;
	private String as = null;
	
	public OnUsing(From parent, String table, From.JoinType type) {
		this.parent = parent;
		this.table = table;
		this.type = type;
	}
	
	public OnUsing as(String as) {
		// The alias can be set once; a second call to either as method throws
		// IllegalStateException.
		if(this.as != null)
			throw new IllegalStateException("Muliple calls to <as> already set to "+this.as);
		this.as = as;
		return this;
	}
	
	public OnUsing as(Class<?> as) {
		if(this.as != null)
			throw new IllegalStateException("Muliple calls to <as> already set to "+this.as);
		this.as = as.getSimpleName();
		return this;
	}
	
	String getTableName() {
		if(as == null) {
			return table;
		} else {
			// Table text containing a space is treated as an expression and parenthesised, so
			// "select 1" aliased x becomes (select 1) AS x.
			if(table.contains(" ")) {
				// this is an expression 
				return "("+table+") AS "+as;
			} else {
				return table+" AS "+as;
			}
		}
	}
	
	public From on(String condition, Object... args) {
		if(args.length > 0) {
			// The arg count must equal the number of '?' marks; SQL.formatPrepared then inlines
			// the args into the condition.
			if(Strings.countMatches(condition, '?') != args.length) {
				throw new IllegalArgumentException("The args count do not match the '?' substitutions count");
			}
			condition = SQL.formatPrepared(condition, args);
		}
		return new From(parent.parent, parent.getTableName() + " " + type.name().replace('_', ' ') + " " + getTableName() + " ON (" + condition + ")");
	}
	
	public From using(String... columnName) {
		String using = Strings.join(",", columnName);
		return new From(parent.parent, parent.getTableName() + " " + type.name().replace('_', ' ') + " " + getTableName() + " USING (" + using + ")");
	}
	
	public <T extends Enum<T>> From using(Class<T> enumClass) {
		// Every constant of the enum becomes a USING column, named by name().
		return using(enumClass.getEnumConstants());
	}
	
	public From using(Enum<?>... columnName) {
		String using = Arrays.stream(columnName).map(Enum::name).collect(Collectors.joining(","));
		return new From(parent.parent, parent.getTableName() + " " + type.name().replace('_', ' ') + " " + getTableName() + " USING (" + using + ")");
	}
}

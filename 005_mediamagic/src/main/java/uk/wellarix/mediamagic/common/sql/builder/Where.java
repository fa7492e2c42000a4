/*
 * Renders " WHERE condition" after its parent and offers the clauses that may follow it in a
 * SELECT: window, union, group by, order, limit, offset and row locking. Placeholders are filled
 * by the static values and set helpers, which edit a buffer copied from the condition on first
 * use, so the original condition field stays unchanged. UpdateWhere reuses the same helpers.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.sql.SQL;

public class Where extends Finisher implements ThenOrderBy, ThenOffset, ThenLimit {

	private final String condition;
	private StringBuilder conditionBuilder;
	
	public Where(KeywordBase parent, String condition) {
		super(parent);
		this.condition = condition;
	}

	public Where values(Object...values) {
		if(conditionBuilder==null) {
			conditionBuilder = new StringBuilder(condition);
		}
		values(conditionBuilder, values);
		return this;
	}

	public Where set(String name, Object value) {
		if(conditionBuilder==null) {
			conditionBuilder = new StringBuilder(condition);
		}
		set(conditionBuilder, name, value);
		return this;
	}
	
	// replaces each '?' placeholder in turn with the formatted value
	static void values(StringBuilder conditionBuilder, Object...values) {
		// The search resumes after the inserted text, so a '?' inside a formatted value is never
		// replaced again; for "a=? and b=?" with 1 and 2, the first '?' becomes 1 and the scan
		// moves past it to the second. More values than placeholders throws
		// IllegalArgumentException, and spare placeholders are left as written.
		int i=0;
		for(Object p:values) {
			String sVal = Sql.formatValue(p);			
			i =conditionBuilder.indexOf("?",i);
			if(i<0) {
				throw new IllegalArgumentException("Missing parameter in format: "+conditionBuilder.toString());
			}
			conditionBuilder.replace(i, i+1, sVal);
			i+=sVal.length();
		}
		
	}

	// replaces every occurrence of ':name' with the formatted value
	static void set(StringBuilder conditionBuilder, String name, Object value) {
		String sVal = Sql.formatValue(value);
		int i=0;
		// A match followed by an identifier character is skipped, so setting id in "a=:id or
		// b=:idx" replaces only the first; the exception is raised only when the search from the
		// start finds no ':name' at all. Each search resumes after the inserted value.
		while(i>=0 && i<conditionBuilder.length()) {
			int nameStart = conditionBuilder.indexOf(":"+name,i);
			if(i==0 && nameStart<0) {
				throw new IllegalArgumentException("Missing named parameter "+name);
			}
			int nameEnd = nameStart+1+name.length();
			if(nameStart>=0 && nameEnd<conditionBuilder.length() && Character.isJavaIdentifierPart(conditionBuilder.charAt(nameEnd))) {
				i=nameEnd;
			}
			else if(nameStart>=0) {
				conditionBuilder.replace(nameStart,nameStart+1+name.length(),sVal);
				i=nameStart+sVal.length();
			}
			else {
				i=-1;
			}
		}
	}

	
	
	private String getCondition() {
		return conditionBuilder==null?condition:SQL.cn(conditionBuilder.toString());
	}


	
	public Window window(String name) {
		return new Window(this, name);
	}

	public Union union() {
		return new Union(this);
	}
	
	public GroupBy groupBy(String...cols) {
		return GroupBy.groupBy(this, cols);
	}
	

	public GroupBy groupByRollUp(String...cols) {
		return GroupBy.groupByRollup(this, cols);
	}

	@Override
	public Limit limit(int limit) {
		return new Limit(this,limit);
	}
	
	@Override
	public Offset offset(int offset) {
		return new Offset(this,offset);
	}
	
	@Override
	public OrderBy orderBy(String...cols) {
		return new OrderBy(this,cols);
	}

	public SelectForUpdate forUpdate() {
		return new SelectForUpdate(this, true);		
	}

	public SelectForUpdate forUpdate(boolean lock) {
		return new SelectForUpdate(this, lock);		
	}
	
	
	
	@Override
	public String toSQL() {
		return parent.toSQL()+" WHERE "+getCondition();
	}
}

/*
 * Builds an INSERT statement by appending columns and values, in call order, to two parallel
 * builders. addField trims a plain value and quotes it through SQL.quote, while addExpression adds
 * trimmed raw SQL without quoting. makeQuery and toString join the builders into a statement.
 */
package uk.wellarix.mediamagic.core.sql;

public class SQLInsertGenerator {
	
	private String quoteChar = "'";
	private StringBuilder names = new StringBuilder();
	private StringBuilder values = new StringBuilder();
	private String tableName;
	
	public SQLInsertGenerator(String table){
		tableName = table;
	}
	
	public SQLInsertGenerator(String table, String quoteChar){
		tableName = table;
		this.quoteChar = quoteChar;
	}
	
	/**
	 * A value that is null or empty after trimming is written as the literal null, so "  " gives
	 * null instead of a quoted blank.
	 */
	public void addField(String name, String value) {
		if(value != null) {
			value = value.trim();
		}

		String quotedValue = SQL.quote(quoteChar, value);

		// An empty names builder marks the first column, which gets no leading comma.
		if(names.length() == 0) {
			names.append(name);

			if(value == null || value.length() == 0)
				values.append("null");
			else
				values.append(quotedValue);
		}
		else{
			names.append(", ").append(name);
			values.append(", ");

			if(value == null || value.length() == 0){
				values.append("null");
			}
			else{
				values.append(quotedValue);
			}
		}
	}

	public void addExpression(String name, String exp) {
		if(names.length() > 0) {
			names.append(", ").append(name);
			values.append(", ");
		}
		else {
			names.append(name);
		}

		if(exp == null || exp.length() == 0)
			values.append("null");
		else
			values.append(exp.trim());
	}

	/**
	 * If no column has been added, the result is an empty string rather than a statement.
	 */
	public String makeQuery() {
		StringBuilder result = new StringBuilder();
		
		if(values.length() > 0){
			result.append("INSERT INTO ").append(tableName).append(" (").append(names).append(") VALUES (").append(values).append(");");
		}
		
		return result.toString();
	}

	@Override
	public String toString() {
		return makeQuery();
	}
}

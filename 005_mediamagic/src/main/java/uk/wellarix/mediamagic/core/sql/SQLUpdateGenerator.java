/*
 * Accumulates column assignments into a comma-separated SET list and combines them with the table
 * name and a WHERE constraint into an UPDATE statement. addField quotes plain values with the
 * configured quote string, and addExpression writes raw SQL as given. makePartialQuery renders the
 * statement and makeQuery adds a semicolon. The constraint can be replaced with setConstraint at
 * any time before rendering.
 */
package uk.wellarix.mediamagic.core.sql;

/** An SQLUpdateGenerator creates an SQL Update statement. Field names are appended via the 
 * addField method.
 */
public class SQLUpdateGenerator {
	private final StringBuilder values = new StringBuilder();
	private final String quoteString;
	private final String tableName;
	private String constraint;
	
	public SQLUpdateGenerator(String table) {
		this(table, "'");
	}
	
	public SQLUpdateGenerator(String table, String quoteString) {
		this(table, "", quoteString);
	}

	/**
	 * The shorter constructors pass an empty constraint, which means no WHERE clause. The
	 * constraint must be non-null whenever a statement is rendered, because its length is read.
	 */
	public SQLUpdateGenerator(String table, String constraint, String quoteString) {
		this.tableName = table;
		this.quoteString = quoteString;
		this.constraint = constraint;
	}
	
	public String getConstraint() { return this.constraint; }
	
	public void setConstraint(String newConstraint) {
		this.constraint = newConstraint;
	}
	
	/**
	 * A null value or a value that is empty after trimming becomes null, so addField("a", " ")
	 * appends a = null.
	 */
	public void addField(String name, String value) {	
		if(value != null){
			value = value.trim();
		}

		String quotedValue = SQL.quote(quoteString, value);

		if(values.length() == 0) {
			values.append(name + " = " + ((value == null || value.length() == 0)?"null":quotedValue));
		}
		else{
			values.append(", " + name + " = " + ((value == null || value.length() == 0)?"null":quotedValue));
		}

	}
	
	/**
	 * A non-null object is written using its toString text, and null is passed on so the column is
	 * set to null.
	 */
	public void addField(String name, Object value) {
		if(value == null)
			addField(name, (String)null);
		else
			addField(name, value.toString());
	}

	public void addExpression(String name, String exp) {
		if(values.length() == 0) {
			values.append(name + " = " + exp);
		}
		else {
			values.append(", " + name + " = " + exp);
		}
	}

	public String makeQuery() {
		String result = makePartialQuery();
		result += ";";
		return result;
	}
	
	/**
	 * Returns an empty string when no field has been added, so makeQuery then returns only ";".
	 */
	public String makePartialQuery() {
		String result = "";

		if(values.length() > 0) {
			result = "UPDATE " + tableName + " SET " + values;
			if(constraint.length() > 0)
				result += " WHERE " + constraint;
		}
		return result;		
	}

	@Override
	public String toString() {
		return makeQuery();
	}
}

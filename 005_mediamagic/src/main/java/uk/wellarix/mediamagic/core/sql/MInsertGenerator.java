/*
 * Collects column-to-value pairs in a map and turns them into one INSERT statement that ends with
 * a semicolon and a newline. put stores the pairs. makeQuery reads the map once, turns each value
 * into SQL text through toString, and appends it to a names list and a values list, plus a
 * col=value list when duplicate-key updating is requested. How values are quoted depends on the
 * flavour given at construction.
 */
package uk.wellarix.mediamagic.core.sql;

import java.util.HashMap;

import uk.wellarix.mediamagic.core.data.NString;

public class MInsertGenerator {

	private final HashMap<String, Object> data = new HashMap<String, Object>();
	private final String tableName;
	private final Flavour flavour;
	
	public enum Flavour {
		POSTGRES,
		MYSQL
	}
	
	public MInsertGenerator(String table, Flavour flavour) {
		tableName = table;
		this.flavour = flavour;
	}
	
	public String escape(String s) {
		return SQL.escape(s);
	}
	
	/**
	 * Null and empty strings become NULL, and NString values are inserted as their own text
	 * without quotes. Other values are escaped and quoted, with an E prefix for POSTGRES and a
	 * plain quote for MYSQL.
	 */
	public String toString(Object o) {
		if (o == null)
			return "NULL";
		if (o instanceof String && ((String)o).length() == 0)
			return "NULL";
		if (o instanceof NString)
			return o.toString();
		
		if (flavour == Flavour.POSTGRES)
			return "E'" + escape(o.toString()) + "'";
		else
			return "'" + escape(o.toString()) + "'";
	}
	
	/**
	 * Putting a name again replaces its earlier value, so each column appears once.
	 */
	public void put(String name, Object value) {
		data.put(name, value);
	}
	
	public String makeQuery() {
		return makeQuery(false);
	}
	
	public String makeQuery(boolean updateOnDuplicate) {
		if (flavour == Flavour.POSTGRES && updateOnDuplicate)
			throw new IllegalArgumentException("Update on duplicate is not supported by POSTGRES");
		
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		StringBuilder update = new StringBuilder();
		
		// Each name and its value are appended in the same step, so columns line up with values
		// even though the order of HashMap keys is unspecified.
		for (String key : data.keySet()) {
			String value = toString(data.get(key));
			if (names.length() > 0) {
				names.append(", ");
				values.append(", ");
			}
			names.append(key);
			values.append(value);
			if (updateOnDuplicate) {
				if (update.length() > 0)
					update.append(", ");
				update.append(key).append("=").append(value);
			}
		}
		String result = "";
		if (values.length() > 0)
			result = "INSERT INTO " + tableName + " (" + names + ") VALUES (" + values + ")";

		if (updateOnDuplicate)
			result += " ON DUPLICATE KEY UPDATE " + update.toString() + ";\n";
		else
			result += ";\n";
		return result;
	}
}

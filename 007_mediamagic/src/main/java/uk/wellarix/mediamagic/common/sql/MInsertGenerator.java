/*
 * Collects column values in a hash map and renders them as one INSERT statement for PostgreSQL or
 * MySQL, converting each value to SQL with toString(Object). put may be called any number of times
 * before makeQuery, and a repeated name replaces its earlier value. Only the MYSQL flavour accepts
 * the ON DUPLICATE KEY UPDATE form.
 */
package uk.wellarix.mediamagic.common.sql;

import java.util.HashMap;

import uk.wellarix.mediamagic.common.data.NString;

/**
 * Generates Insert SQL options for mysql or postgres
 *
 */
public class MInsertGenerator {
	
	public static enum Flavour{ POSTGRES, MYSQL }
	
	private final HashMap<String, Object> data = new HashMap<String, Object>();
	private final String tableName;
	private final Flavour flavour;
	
	public MInsertGenerator(String table, Flavour flavour){
		tableName = table;
		this.flavour = flavour;
	}
	
	/**
	 * 
	 * @param s The string to Escape
	 * @return The escaped string
	 */
	public String escape(String s){
		String result = s;
		if(result == null){
			return null;
		}
		// Backslashes are doubled before single quotes are backslash-escaped, so the added escapes
		// are not doubled again.
		result = result.replaceAll("\\\\", "\\\\\\\\");
		result = result.replaceAll("'", "\\\\'");
		return result;
	}
	
	/**
	 * Null and the empty string both become NULL, and NString goes in as raw SQL. Anything else
	 * becomes escaped text in E'...' for POSTGRES or plain '...' for MYSQL, so numbers are quoted
	 * too.
	 */
	public String toString(Object o){
		if(o == null){
			return "NULL";
		}
		if(o instanceof String && ((String) o).length() == 0){
			return "NULL";
		}
		if(o instanceof NString){
			return o.toString();
		}
		if(flavour == Flavour.POSTGRES){
			return "E'"+escape(o.toString())+"'";
		}
		return "'"+escape(o.toString())+"'";
	}
	
	public void put(String name, Object value){
		data.put(name, value);
	}
	
	public String makeQuery(){	
		return makeQuery(false);
	}
	
	
	public String makeQuery(boolean updateOnDuplicate){
		if(flavour == Flavour.POSTGRES && updateOnDuplicate){
			throw new IllegalArgumentException("Update on duplicate is not supported by POSTGRES");
		}
		StringBuilder names = new StringBuilder(), values = new StringBuilder(),update = new StringBuilder();
		// Names, values and update pairs are appended in the same pass so they line up, in the
		// HashMap's iteration order rather than the order of put calls.
		for (String key: data.keySet()) {
			String value = toString(data.get(key));
			if(names.length() > 0){
				names.append(", ");
				values.append(", ");
			}
			names.append(key);
			values.append(value);
			if(updateOnDuplicate){
				if(update.length() > 0){
					update.append(", ");
				}
				update.append(key).append("=").append(value);
			}
		}
		String result = "";
		if(values.length() > 0){
			result = "INSERT INTO "+tableName+" ("+names+") VALUES ("+values+")";
		}
		if(updateOnDuplicate){
			result += " ON DUPLICATE KEY UPDATE "+update.toString()+";\n";
		}else{
			result += ";\n";
		}
		return result;
	}
}

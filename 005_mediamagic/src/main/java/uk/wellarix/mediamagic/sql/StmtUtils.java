package uk.wellarix.mediamagic.sql;

import static uk.wellarix.mediamagic.core.sql.SQLUtils.arrayValue;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.MInsertGenerator;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUpdateGenerator;

/**
 * All methods run through the one Statement given here. Under JDBC, running a new query on a
 * Statement closes its previous ResultSet, so each method copies what it needs into Java objects
 * before returning.
 */
public class StmtUtils {
	private static final Logger log = MLogger.log(StmtUtils.class);
	private final Statement stmt;
	
	public StmtUtils(Statement stmt) {
		this.stmt = stmt;
	}
	/**
	 * @return the underlying statement
	 */
	public Statement getStatement() {
		return stmt;
	}
	
	/**
	 * The checked SQLException is rethrown unchecked, so callers need no throws clause.
	 */
	public void close() {
		try {
			stmt.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Static autocomplete for callers that have a statement but no StmtUtils instance.
	 * @param stmt
	 * @param q
	 * @param params
	 * @return
	 * @throws SQLException
	 */
	public static Pair<String[], String[]> getAutoComplete(Statement stmt, String q, Object... params) throws SQLException {
		// Rows whose first column is SQL NULL are skipped whole. Both arrays therefore have the
		// same length, and index i pairs a first-column value with its second-column value; the
		// second array may hold nulls.
		String query = SQL.format(q, params);
		ArrayList<String> vas = new ArrayList<>();
		ArrayList<String> cas = new ArrayList<>();
		log.info(query);
		ResultSet rs = stmt.executeQuery(query);
		// first() and beforeFirst() need a scrollable result set; on a TYPE_FORWARD_ONLY result
		// set JDBC throws SQLException.
		if (rs.first()) {
			rs.beforeFirst();
			while (rs.next()) {
				String objValue = rs.getString(1);
				if (!rs.wasNull()) {
					vas.add(objValue);
					String strValue = rs.getString(2);
					cas.add(strValue);
				}
			}
		}
		return new Pair<String[], String[]>(vas.toArray(new String[vas.size()]), cas.toArray(new String[cas.size()]));
	}

	/**
	 * Gets two string lists for autocomplete/select lists: the non-null values
	 * of the first and of the second column of the query.
	 * 
	 * @param q
	 * @param params
	 * @return a Pair of the first column values and the second column values
	 * @throws SQLException
	 */
	public Pair<String[], String[]> getAutoComplete(String q, Object... params) throws SQLException {
		String query = SQL.format(q, params);
		ArrayList<String> vas = new ArrayList<>();
		ArrayList<String> cas = new ArrayList<>();
		Statement stmt = getStatement();
		log.info(query);
		ResultSet rs = stmt.executeQuery(query);
		if (rs.first()) {
			rs.beforeFirst();
			while (rs.next()) {
				// Nulls are dropped per column here, so the two arrays can differ in length and
				// index i of one need not match index i of the other.
				String objValue = rs.getString(1);
				if (!rs.wasNull()) {
					vas.add(objValue);
				}
				String strValue = rs.getString(2);
				if (!rs.wasNull()) {
					cas.add(strValue);
				}
			}
		}
		return new Pair<String[], String[]>(vas.toArray(new String[vas.size()]), cas.toArray(new String[cas.size()]));
	}

	/**
	 * Tries to get the value of the first column of the first row of a query
	 * The return value is null if there is no value or the value is database null 
	 * @param query
	 * @param args
	 * @return and Object containing the result of a query
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public <T> T getScalar(String query, Object... args) throws SQLException {
		String myQuery;
		// With no arguments the query text is run as given and never goes through SQL.format.
		if (args.length > 0)
			myQuery = SQL.format(query, args);
		else
			myQuery = query;
		T result = null;
		log.info(myQuery);
		Statement stmt = getStatement();
		ResultSet rs = stmt.executeQuery(myQuery);
		try {
			if (rs.next()) {
				// The cast is unchecked; a wrong T only fails with ClassCastException where the
				// caller assigns the result. Rows after the first are ignored.
				result = (T) rs.getObject(1);
				if (rs.wasNull())
					result = null;
			}
		} finally {
			// Closed in finally so the result set is released even when reading fails.
			rs.close();
		}
		return result;
	}
	
	/**
	 * Execute a query
	 */
	public void execute(String query, Object... args) throws SQLException {
		String myQuery;
		if (args.length > 0)
			myQuery = SQL.format(query, args);
		else
			myQuery = query;
		log.info(myQuery);
		Statement stmt = getStatement();
		stmt.execute(myQuery);
	}

	/**
	 * 'Execute' a query - i.e. there is no need to retrieve any values
	 */
	public int executeUpdate(String query, Object... args) throws SQLException {
		String myQuery;
		if (args.length > 0) myQuery = SQL.format(query, args);
		else myQuery = query;
		log.info(myQuery);
		Statement stmt = getStatement();
		return stmt.executeUpdate(myQuery);
	}
	
	
	
	/**
	 * Return an entire row as an array of Object
	 * @param query
	 * @param args
	 * @return an array of objects the columns of the row returned by the SQL
	 * return 'null' if there is no match
	 * @throws SQLException
	 */
	public Object[] getRow(String query, Object... args) throws SQLException {
		Object[] result;
		Statement stmt = getStatement();
		// Unlike getScalar, the query always goes through SQL.format, even with no arguments.
		query = SQL.format(query, args);
		log.info(query);
		ResultSet rs = stmt.executeQuery(query);
		ResultSetMetaData rsm = rs.getMetaData();
		if (rs.next()) {
			int colCount = rs.getMetaData().getColumnCount();
			result = new Object[colCount];
			for (int col = 1;col<=colCount;col++) {
				// ARRAY columns are converted through arrayValue; every other column is the
				// driver's getObject value.
				if (rsm.getColumnType(col)==java.sql.Types.ARRAY) {
					result[col-1] = arrayValue(rs, col);
				} else {
					result[col-1] = rs.getObject(col);
				}
			}
		} else result = null;
		
		return result;
	}

    /**
     * Each row is copied the same way as in getRow; an empty result gives an empty list.
     */
    public List<Object[]> getRows(String query, Object... args) throws SQLException {
        ArrayList<Object[]> result = new ArrayList<>();
        Statement stmt = getStatement();
        String myQuery = SQL.format(query, args);
        log.info(myQuery);
        ResultSet rs = stmt.executeQuery(myQuery);
        ResultSetMetaData rsm = rs.getMetaData();
        while (rs.next()) {
            int colCount = rs.getMetaData().getColumnCount();
            Object[] row = new Object[colCount];
            for (int col = 1; col <= colCount; col++) {
                if (rsm.getColumnType(col) == java.sql.Types.ARRAY) {
                    row[col-1] = arrayValue(rs, col);
                } else {
                    row[col-1] = rs.getObject(col);
                }
            }
            result.add(row);
        }
        return result;
    }

	public List<String[]> getStringRows(String query, Object... args) throws SQLException {
	    return getStringRows(getStatement(), query, args);
    }

    /**
     * Every value is read with getString, so SQL NULL becomes a null element and non-text columns
     * come back in the driver's text form.
     */
    public static List<String[]> getStringRows(Statement stmt, String query, Object... args) throws SQLException {
	    String myQuery = SQL.format(query, args);
	    log.info(myQuery);
        ResultSet rs = stmt.executeQuery(myQuery);
        ArrayList<String[]> result = new ArrayList<>();
        while (rs.next()) {
            int colCount = rs.getMetaData().getColumnCount();
            String[] row = new String[colCount];
            for (int col = 1; col <= colCount; col++)
                row[col-1] = rs.getString(col);
            result.add(row);
        }
        return result;
    }

	/**
	 * Gets a map of Object representing the result or null if there is no
	 * result.<br>
	 * 
	 * If more than one row is returned then only the first row is returned and
	 * all subsequent rows are ignored. The column names are inserted into the
	 * map with their name.
	 * 
	 * @param query
	 * @param args
	 * @return
	 * @throws SQLException
	 */
	public Map<String, Object> getRowMap(String query, Object... args) throws SQLException {
		String myQuery;
		if (args.length > 0) myQuery = SQL.format(query, args);
		else myQuery = query;
		Map<String, Object> result;
		Statement stmt = getStatement();
		log.info(myQuery);
		ResultSet rs = stmt.executeQuery(myQuery);
		ResultSetMetaData rsm = rs.getMetaData();
		
		// Needs a scrollable result set, as in getAutoComplete.
		if (rs.first()) {
			int colCount = rsm.getColumnCount();
			// LinkedHashMap keeps column order. With duplicate column names the later value
			// replaces the earlier one but keeps the first column's position.
			result = new LinkedHashMap<String, Object>();
			for (int col = 1;col<=colCount;col++) {
				if (rsm.getColumnType(col)==java.sql.Types.ARRAY) {
					result.put(rsm.getColumnName(col), arrayValue(rs, col));
				} else {
					result.put(rsm.getColumnName(col), rs.getObject(col));
				}
			}
		} else {
			result = null;
		}
		return result;
	}
	
	public boolean exists(String query, Object... args) throws SQLException {
		String myQuery;
		if (args.length > 0) myQuery = SQL.format(query, args);
		else myQuery = query;
		Statement stmt = getStatement();
		log.info(myQuery);
		ResultSet r = stmt.executeQuery(myQuery);
		// True when the query returns at least one row; needs a scrollable result set.
		return r.first();
	}

	/**
	 * Test if a value exists in a column of a table.
	 */
	public boolean existsValue(String table, String column, Object value) throws SQLException {
		// Positional specifiers let the one column argument appear in both the select list and the
		// WHERE clause.
		return exists("SELECT %2$s FROM %1$s WHERE %2$s = %3$s", new NString(table), new NString(column), value);
	}
	
	
	
	/**
	 * Builds "SELECT name(...)" with one %s per argument, filled in later by getScalar. For name
	 * "f" and args (1, addr), with addr an InetAddress, the text is "SELECT f(%s, %s::TEXT::INET)
	 * "; for args (addr) it is "SELECT f(%s::INET) ". No args give "SELECT f() ", which runs
	 * unformatted.
	 */
	public Object executeFunction(int returnType, String name, Object... args) throws SQLException {
		StringBuffer argsStr = new StringBuffer();
		if (args.length > 0) {
			argsStr.append("%s");
			if (args[0] instanceof InetAddress)
				argsStr.append("::INET");
			for (int i=1;i<args.length;i++) {
				argsStr.append(", %s");
				if (args[i] instanceof InetAddress)
					argsStr.append("::TEXT::INET");
			}
		}
		// arguments are substituted by getScalar through SQL.format
		String query = "SELECT "+name+"("+argsStr+") ";
		return getScalar(query, args);
	}
	
	/**
	 * 
	 * @param <T>
	 * @param arrayType
	 * @param query
	 * @return an Array or null if no result was returned
	 * @throws SQLException
	 */
	public <T extends Object> T[] getArray(Class<T> arrayType, String query) throws SQLException {
		return getArray(arrayType, query, false);
	}
	/**
	 * Get an array of some object types. Null elements are added (or excluded) based on the spec.
	 * @param <T>
	 * @param arrayType
	 * @param query
	 * @param includeNull
	 * @return an Array or null if no result was returned
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")
	public <T extends Object> T[] getArray(Class<T> arrayType, String query, boolean includeNull) throws SQLException {
		// String arrays read every value with getString. Other types use getObject, whose value
		// must be assignable to T or toArray throws ArrayStoreException.
		boolean isString = arrayType == String.class; 
		T[] result = null;
		Statement stmt = getStatement();
		log.info(query);
		ResultSet rs = stmt.executeQuery(query);
		// isBeforeFirst is false for an empty result, so no rows give null, not an empty array.
		// The query runs as given, with no argument substitution.
		if (rs.isBeforeFirst()) {
			ArrayList<Object> cats = new ArrayList<>();
			while (rs.next()) {
				Object value;
				if (isString)
					value = rs.getString(1);
				else
					value = rs.getObject(1);
				// With includeNull, SQL NULL values stay as null elements, keeping one element per
				// row.
				if (includeNull || !rs.wasNull())
					cats.add(value);
			}
			result =  cats.toArray((T[])java.lang.reflect.Array.newInstance(arrayType, cats.size()));
		}
		return result;
	}
	

	/**
	 * Get a list of single column values 
	 * @param query - the query, use %# to substituted arguments
	 * @param args - the arguments, the may be 'converted' by escaping etc if they are a string.
	 * @throws SQLException
	 * @return a list of the non-null values of the first column
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String query, Object... args) throws SQLException {
		Statement stmt = getStatement();
		String q = SQL.format(query, args);
		log.info(q);
		ResultSet rs = stmt.executeQuery(q);
		// An empty result gives the immutable Collections.emptyList, while any rows give a mutable
		// ArrayList, so callers must not count on being able to modify the result.
		if (rs.isBeforeFirst()) {
			ArrayList<T> cats = new ArrayList<>();
			while (rs.next()) {
				T value = (T) rs.getObject(1);
				if (!rs.wasNull())
					cats.add(value);
			}
			// Capacity is trimmed because the list outlives this call.
			cats.trimToSize();
			return cats;
		} else 
			return Collections.emptyList();
	}
	
	/**
	 * Get a list of Strings.
	 * @see #getList(String, Object...)
	 */
	public List<String> getStringList(String query, Object... args) throws SQLException {
		Statement stmt = getStatement();
		String q = SQL.format(query, args);
		log.info(q);
		ResultSet rs = stmt.executeQuery(q);
		if (rs.isBeforeFirst()) {
			ArrayList<String> cats = new ArrayList<>();
			while (rs.next()) {
				String value = rs.getString(1);
				if (!rs.wasNull())
					cats.add(value);
			}
			cats.trimToSize();
			return cats;
		} else 
			return Collections.emptyList();
	}
	
	/**
	 * Does a simple insert 
	 * @param table name
	 * @param data column names and values
	 */
	public void insert(String table, Object... data) throws SQLException {
		MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
		// data alternates column name and value, e.g. insert("t", "a", 1, "b", "x"). Odd lengths
		// are rejected before any SQL runs, and a non-String at an even index throws
		// ClassCastException.
		if (data.length%2 != 0)
			throw new IllegalArgumentException("Bad data format: array length must be a multiple 2");
		for (int i = 0;i<data.length;i+=2)
			g.put((String)data[i], data[i+1]);
		execute(g.makeQuery());
	}
	/**
	 * Does a simple insert 
	 * @param table name
	 * @param data column names and values
	 */
	public void insert(String table, Map<String, Object> data) throws SQLException {
		MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
		// Columns follow the map's iteration order; pass a LinkedHashMap for a fixed order.
		for (java.util.Map.Entry<String, Object> e:data.entrySet())
			g.put(e.getKey(), e.getValue());
		execute(g.makeQuery());
	}

	/**
	 * Do a simple update of single row 
	 * @param table name
	 * @param data column names and values
	 * @param constraint the sql constraint (this would be added to the statement as WHERE <constraint> - usually the PK)
	 */
	public void update(String table, Map<String, Object> data, String constraint) throws SQLException {
		SQLUpdateGenerator g = new SQLUpdateGenerator(table, "$STR$");
		for (java.util.Map.Entry<String, Object> e:data.entrySet())
			g.addField(e.getKey(), e.getValue());
		g.setConstraint(constraint);
		execute(g.makeQuery());
	}

	/**
	 * Read a map of objects (converted to a Java object) from a database. The first
	 * column is the key, the second the value.
	 * For example if a query asks for: <br>
	 * "SELECT letter, ascii FROM table" <br>
	 * then the 'A' letter will be mapped to 65. <br>
	 * If a column is an array objects, it is converted to a Java Object
	 * 
	 * @param query
	 * @param args
	 * @return a map of retrieved objects.
	 * @throws SQLException
	 */
	public Map<Object, Object> getMap(String query, Object... args) throws SQLException {
		Statement stmt = getStatement();
		String myQuery = SQL.format(query, args);
		Map<Object, Object> result = new HashMap<>();
		log.info(myQuery);
		ResultSet rs = stmt.executeQuery(myQuery);
		ResultSetMetaData rsm = rs.getMetaData();
		// Needs a scrollable result set. The query must return at least two columns: key and value
		// are columns one and two, and any others are read but dropped.
		if (rs.first()) {
			int colCount = rs.getMetaData().getColumnCount();
			rs.beforeFirst();
			while (rs.next()) {
				Object[] row = new Object[colCount];
				for (int col = 1; col <= colCount; col++) {
					if (rsm.getColumnType(col) == java.sql.Types.ARRAY) {
						row[col-1] = arrayValue(rs, col);
					} else {
						row[col-1] = rs.getObject(col);
					}
				}
				// A repeated key keeps the value of the last row; HashMap gives no key order.
				result.put(row[0], row[1]);
			}
		} 
		return result;
	}
	

}

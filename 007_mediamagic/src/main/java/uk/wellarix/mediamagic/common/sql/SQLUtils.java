package uk.wellarix.mediamagic.common.sql;

import java.net.InetAddress;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.wellarix.mediamagic.common.data.DataSet;
import uk.wellarix.mediamagic.common.data.NString;
import uk.wellarix.mediamagic.common.utils.Strings;
import uk.wellarix.mediamagic.debug.MLogger;

/**
 * A collection of useful SQL functions.
 *
 */
public class SQLUtils {
    
    /**
     * This has no leading underscore. convertSQLType adds "_" itself, or compares the whole name
     * to it.
     */
    public static final String COLOR_ENDING = "color";
    
    public static final String TIMEINT_ENDING = "_timeint";
    public static final String INTERVAL_ENDING = "_interval";
    public static final String MONEY_ENDING = "_money";
    
   
    public static final String PERCENT_ENDING = "_p";
    
    public static final String CURRENCY_ENDING = "_c";
    
    /** 
     * An integer measure in millimeters.
     **/
    public static final String MEASURE_IN_MM_ENDING = "_mm";
    
    /**
     * This has no leading underscore, unlike most of the suffixes, so it matches any column name
     * ending in "weight".
     */
    public static final String WEIGHT_ENDING = "weight";
    
    public static final String VOLUME_ENDING = "volume";
    
    /**
     * Every method runs on this one connection. This class never opens another connection.
     */
    private final Connection con;
    public SQLUtils(Connection con) {
        this.con = con;
    }
    
    public Connection getConnection() {
        return con;
    }
    
    
    /**
     * Close the connection.
     * @throws SQLException 
     */
    public void close() throws SQLException {
        // After this, every other method in the instance fails, because they all use this same
        // connection.
        con.close();
    }
    
    /**
     * Return the next value of the postgres sequence.
     * @param sequenceName the name of the postgres sequence
     */
    public int nextval(String sequenceName) throws SQLException {
        CallableStatement call = con.prepareCall("{ ? = call nextval(?) }");
        try {
            call.registerOutParameter(1, Types.BIGINT);
            call.setString(2, sequenceName);
            call.execute();
            // The sequence value is read as a BIGINT and then narrowed to int. Values above
            // 2147483647 wrap, so 2147483648 comes back as -2147483648.
            return new Long(call.getLong(1)).intValue();
        } finally {
            call.close();
        } 
    }
    
    /**
     * Returns a two dimensional table (excluding the column headings).
     * @param query a postgresql query
     * @return a two dimensional table (null if empty)
     */
    public Object[][] getTable(String query) throws SQLException {
        return getTable(query, false);
    }
    
    /**
     * Returns a two dimensional table (optionally including the column headings).
     * @param query a postgresql query
     * @param includeHeader if true the first row of the return array is the column headings
     * @return a two dimensional table (null if empty)
     */
    public Object[][] getTable(String query, boolean includeHeader) throws SQLException {
        Connection con = getConnection();
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            MLogger.log(this).info(query);
            final ResultSet rs = stmt.executeQuery(query);
            final ResultSetMetaData rsm = rs.getMetaData();
            final Object[][] result;
            // first() and the later beforeFirst() both move the cursor backwards or jump, so the
            // statement must be scroll-insensitive. A forward-only result set would throw here. An
            // empty result returns null, not an empty array.
            if(rs.first()) {
                ArrayList<Object[]> list = new ArrayList<Object[]>();
                final int colCount = rs.getMetaData().getColumnCount();
                if(includeHeader) {
                    Object[] row = new Object[colCount];
                    ResultSetMetaData md = rs.getMetaData();
                    for(int i=0;i<colCount;i++) {
                        // Header cells hold column names from getColumnName, so row 0 holds
                        // Strings, while later rows hold the column values.
                        row[i] = md.getColumnName(i + 1); 
                    }
                    list.add(row);
                }
                // This rewinds to before the first row so the loop below reads the row that
                // first() already visited. Without it, the first data row would be lost.
                rs.beforeFirst();
                while(rs.next()) {
                    Object row[] = new Object[colCount];
                    for(int col=1; col <= colCount;col++) {
                        // ARRAY columns are unwrapped to a plain Java array via getArray, so
                        // callers get the elements rather than a java.sql.Array. A SQL NULL stays
                        // null.
                        if(rsm.getColumnType(col) == Types.ARRAY) {
                            row[col - 1] = (rs.getObject(col) == null ? null : ((Array) rs.getObject(col)).getArray());
                        }
                        else {
                            row[col - 1] = rs.getObject(col);
                        }
                    }
                    list.add(row);
                }
                result = list.toArray(new Object[0][0]);
            }
            else {
                result = null;
            }
            return result;
        }
        finally {
            // Closing the statement in finally releases it even when the query or row reading
            // throws. The returned arrays have already been copied out of the result set.
            stmt.close();
        }
    }
    
    /**
     * Returns a single value (the first column of the first row of a query).
     * Null is a valid (non-exceptional) return value.
     * <p>If arguments are given the query is treated as a formatted string (see SQL.format)
     * @param query the postgres query
     * @param args optional arguments
     * @return the object from the database as type T (or null)
     */
    public <T> T getScalar(String query,Object... args) throws SQLException {
        final String myQuery;
        if(args.length > 0) {
            myQuery = SQL.format(query,args);
        }
        else {
            myQuery = query;
        }
        Object result = null;
        // The log line shows both the formatted query and the raw args.
        MLogger.log(this).info(myQuery + " [" + Arrays.toString(args) + "]");
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            ResultSet rs = stmt.executeQuery(myQuery);
            // An empty result and a SQL NULL in the first column both return null, so the caller
            // cannot tell them apart.
            if(rs.first()) {
                result = rs.getObject(1);
                if(rs.wasNull()) {
                    result = null;
                }
            }
        }
        finally {
            stmt.close();
        }
        // This cast is unchecked. If T does not match, the ClassCastException appears where the
        // caller assigns the result, not here.
        return (T)result;
    }    
    
    
    /** 
     * This will execute the given query (returning no value).
     * Such queries are sometimes required when using configuraton tables.
     * @param query
     */
    public void execute(String query,Object... args) throws SQLException {
        final String myQuery;
        if(args.length > 0) {
            myQuery = SQL.format(query,args);
        }
        else {
            myQuery = query;
        }
        MLogger.log(this).info(myQuery);
        Statement stmt = con.createStatement();
        try {
            stmt.execute(myQuery);
        }
        finally {
            stmt.close();
        }
    }
    
    /** 
     * This will execute the given update (returning an number of effected rows).
     * @param query
     * @return the number of rows effected
     */
    public int executeUpdate(String query,Object... args) throws SQLException {
        final String myQuery;
        if(args.length > 0) {
            myQuery = SQL.format(query,args);
        }
        else {
            myQuery = query;
        }
        MLogger.log(this).info(myQuery);
        Statement stmt = con.createStatement();
        try {
            return stmt.executeUpdate(myQuery);
        }
        finally {
            stmt.close();
        }
    }    
    
    /**
     * Return a reusable prepared statement (for multiple calls when performance is an issue)
     * @param query
     * @return
     * @throws java.sql.SQLException
     */
    public PreparedStatement prepareStatement(String query) throws SQLException {
        MLogger.log(this).info(query);
        // The caller owns the returned statement and must close it. This class keeps no reference
        // to it.
        PreparedStatement stmt = con.prepareStatement(query);
        return stmt;
    }
    
    /**
     * Returns a single row (the first row of a query).
     * @param query the postgres query
     * @param args optional arguments
     * @return one row of data (or null)
     */
    public Object[] getRow(String query,Object... args) throws SQLException {
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            // SQL.format runs here even when there are no args, unlike getScalar and execute.
            String myQuery = SQL.format(query,args);
            MLogger.log(this).info(myQuery);
            ResultSet rs = stmt.executeQuery(myQuery);
            ResultSetMetaData rsm = rs.getMetaData();
            Object[] result;
            // Only the first row is read, and any further rows are ignored. An empty result
            // returns null.
            if(rs.first()) {
                final int colCount = rs.getMetaData().getColumnCount();
                result = new Object[colCount];
                for(int col=1; col <= colCount;col++) {
                    if(rsm.getColumnType(col) == Types.ARRAY) {
                        result[col - 1] = (rs.getObject(col) == null ? null : ((Array) rs.getObject(col)).getArray());
                    }
                    else {
                        result[col - 1] = rs.getObject(col);
                    }
                }
            }
            else {
                result = null;
            }
            return result;
        }
        finally {
            stmt.close();
        }
    }
    
    /**
     * Returns a single row as a map of columns and values or null
     * if nothing was found.
     * Postgres query modifiers (like <code>%</code>) are permitted by the
     * argument list.
     */
    public Map<String, Object> getRowMap(final String query, Object... args) throws SQLException {
        final String myQuery;
        if(args.length > 0) {
            myQuery = SQL.format(query,args);
        }
        else {
            myQuery = query;
        }        
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            MLogger.log(this).info(myQuery);
            final ResultSet rs = stmt.executeQuery(myQuery);
            final ResultSetMetaData rsm = rs.getMetaData();
            final Map<String, Object> result;
            if(rs.first()) {
                final int colCount = rsm.getColumnCount();
                // A LinkedHashMap keeps the columns in query order. If two columns share a name,
                // the later value replaces the earlier one but keeps the first one's position.
                result = new LinkedHashMap<String, Object>();
                for(int col=1; col <= colCount;col++) {
                    if(rsm.getColumnType(col) == Types.ARRAY) {
                        result.put(rsm.getColumnName(col),(rs.getObject(col) == null ? null : ((Array) rs.getObject(col)).getArray()));
                    }
                    else {
                        result.put(rsm.getColumnName(col),rs.getObject(col));
                    }
                }
            }
            else {
                result = null;
            }
            return result;
        }
        finally {
            stmt.close();
        }
    }
    
     
    /**
     * Returns a single boolean result (t/f) representing whether the query returns any row.
     * @param query the postgres query
     * @return true if existing value was found
     * @throws java.sql.SQLException
     */
    public boolean exists(String query,Object... args) throws SQLException {
        final String myQuery;
        if(args.length > 0) {
            myQuery = SQL.format(query,args);
        }
        else {
            myQuery = query;
        }
        Statement pstmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            MLogger.log(this).info(myQuery);
            ResultSet r = pstmt.executeQuery(myQuery);
            // Any row counts as a match, even one whose values are all NULL. Only the first row is
            // fetched.
            return r.first();
        }
        finally {
            pstmt.close();
        }
    }
    
    /**
     * Returns a single boolean result (t/f) representing the existence of a matching value in the 
     * table field given.
     * @param table the table name
     * @param column the column name
     * @param value the value to match
     * @return true if existing value was found
     * @throws java.sql.SQLException
     */
    public boolean existsValue(String table,String column,Object value) throws SQLException {
        // %2$s appears twice, once as the selected column and once as the compared column. Table
        // and column are passed as NString, while value goes to SQL.format as it is.
        return exists("SELECT %2$s FROM %1$s WHERE %2$s = %3$s",new NString(table),new NString(column),value);
    }    
    
    /**
     * Execute a postgresql (stored) function.
     * The args must exactly match the order expected by the function parameters, with the special exception
     * of {@link InetAddress} types, which are passed in as Strings: these should be specified in
     * the function argument as INET (they will be cast, once passed in).
     * @param name the name of the function
     * @param args the args (in order)
     * @throws SQLException 
     */
    public void executeFunction(String name,Object... args) throws SQLException {
        StringBuffer argsStr = new StringBuffer();
        if(args.length > 0) {
            argsStr.append("?");
            // Each InetAddress parameter gets a cast to INET in the call text. The value itself is
            // bound below as its host-address string.
            if(args[0] instanceof InetAddress) {
                argsStr.append("::INET");
            }
            for(int i=1;i< args.length;i++) {
                argsStr.append(", ?");
                if(args[i] instanceof InetAddress) {
                    argsStr.append("::TEXT::INET");
                }
            }
        }
        // Parameter i of args is bound at position i + 1, so args must match the function's
        // parameter order exactly.
        String query = "{ call " + name + "(" + argsStr + ") }";
        try (final CallableStatement call = con.prepareCall(query)) {
            MLogger.log(this).info("*** Params: " + Arrays.toString(args));
            MLogger.log(this).info(query);
            // Replace InetAddress types with a string
            for(int i=0;i< args.length;i++) {
                if(args[i] instanceof InetAddress) {
                    String host = args[i] == null ? null : ((InetAddress)args[i]).getHostAddress();
                    call.setObject(i + 1, host);
                }
                else {
                    call.setObject(i + 1, args[i]);
                }
            }
            call.execute();
        }
    }
        
    /**
     * Execute a postgresql (stored) function and return the result.
     * The args must exactly match the order expected by the function parameters, with the special exception
     * of {@link InetAddress} types, which are passed in as Strings: these should be specified in
     * the function argument as INET (they will be cast, once passed in).
     * @param returnType the SQL type of the result
     * @param name the name of the function
     * @param args the args (in order)
     * @throws SQLException 
     */
    public Object executeFunction(int returnType,String name,Object... args) throws SQLException {
        StringBuffer argsStr = new StringBuffer();
        if(args.length > 0) {
            argsStr.append("?");
            if(args[0] instanceof InetAddress) {
                argsStr.append("::INET");
            }
            for(int i=1;i< args.length;i++) {
                argsStr.append(", ?");
                if(args[i] instanceof InetAddress) {
                    argsStr.append("::TEXT::INET");
                }
            }
        }
        // The return value takes placeholder 1, so argument i is bound at position i + 2 below.
        String query = "{ ? = call " + name + "(" + argsStr + ") }";
        try (final CallableStatement call = con.prepareCall(query)) {
            MLogger.log(this).info("*** Params: " + Arrays.toString(args));
            MLogger.log(this).info(query);
            call.registerOutParameter(1, returnType );
            // Replace InetAddress types with a string
            for(int i=0;i< args.length;i++) {
                if(args[i] instanceof InetAddress) {
                    String host = args[i] == null ? null : ((InetAddress)args[i]).getHostAddress();
                    call.setObject(i + 2, host);
                }
                else {
                    call.setObject(i + 2, args[i]);
                }
            }
            call.execute();
            final Object result = call.getObject(1);
            // A SQL NULL result is returned as null.
            if(!call.wasNull()) {
                return result;
            }
            else {
                return null;
            }
        }
    } 
    
    
    /**
     * Return a one dimensional table from the first column of a result set.
     * @param arrayType the type of the array
     * @param query the query to execute
     * @return an array of results (maybe null if no results returned).
     */
    public <T> T[] getArray(Class<T> arrayType,String query) throws SQLException {
        return getArray(arrayType, query,false);
    }
    
    /**
     * Return a one dimensional table from the first column of a result set.
     * @param arrayType the type of the array
     * @param query the query to execute
     * @return an array of results (maybe null if no results returned).
     */
    public <T> T[] getArray(Class<T> arrayType,String query,boolean includeNull) throws SQLException {
        final boolean isString = arrayType == String.class;
        T[] result = null;
        Connection con = getConnection();
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            final ResultSet rs;
            MLogger.log(this).info(query);
            rs = stmt.executeQuery(query);
            // isBeforeFirst is false when there are no rows, so an empty result returns null
            // rather than an empty array.
            if(rs.isBeforeFirst()) {
                ArrayList<Object> cats = new ArrayList<Object>();
                while(rs.next()) {
                    final Object value;
                    if(isString) {
                        // For String.class, every column type is read through getString, so
                        // numbers and other values come back as their text form.
                        value = rs.getString(1);
                    }
                    else {
                        value = rs.getObject(1);
                    }
                    // wasNull has to be checked after the value has been read. When includeNull is
                    // false, NULL rows are dropped, so the array can be shorter than the row
                    // count.
                    if(!includeNull && rs.wasNull()) {
                        continue;
                    }
                    cats.add(value);
                }
                // The array is created with arrayType as its runtime component type. A value of
                // another type makes toArray throw ArrayStoreException.
                result = cats.toArray((T[]) java.lang.reflect.Array.newInstance(arrayType, cats.size()));
            }
        }
        finally {
            stmt.close();
        }
        return result;
    }
    
    /**
     * Return a list of data values (for the first column of the query).
     */
    public <T> List<T> getList(final String query,final Object... args) throws SQLException {
        Connection con = getConnection();
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            // SQL.format is called even when args is empty.
            final String q = SQL.format(query,args);
            final ResultSet rs;
            MLogger.log(this).info(q);
            rs = stmt.executeQuery(q);
            // With no rows, an immutable empty list is returned, while a non-empty result is a
            // mutable ArrayList. Callers must not add to the list without checking this.
            if(rs.isBeforeFirst()) {
                final List<T> result = new ArrayList<T>();
                while(rs.next()) {
                    // This cast is unchecked. A mismatched T only fails when the caller reads an
                    // element.
                    result.add((T)rs.getObject(1));
                }
                return result;
            }
            else {
                return Collections.emptyList();
            }
        }
        finally {
            stmt.close();
        }
    }
    
 
    
    /** 
     * Inserts a row in the given table.
     * Replaces text value for the keys and their values in pairs:
     * Some types are converted to postgres equivalents (e.g. Strings are surrounded with quotes, 
     * boolean types are converted to 't' or 'f' for true or false).
     * <pre>
     * e.g. ('tablename','field1', 1234) -> INSERT INTO tablename (field1) VALUES (1234)
     * </pre>
     * @param table the name of the table to update
     * @param data pairs of key and values (even no. of args)
     */
    public void insert(String table, Object... data) throws SQLException {
        final MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
        // Keys and values alternate, so an odd count would leave a key without a value.
        if(data.length % 2 != 0) {
            throw new IllegalArgumentException("Bad data format: array length must be a multiple 2");
        }
        for(int i=0;i<data.length; i+=2) {
            // An Enum key uses its name() as the column name. Any key that is neither an Enum nor
            // a String throws ClassCastException.
            if(data[i] instanceof Enum) {
                g.put(((Enum)data[i]).name(),data[i+1]);
            }
            else {
                g.put((String)data[i],data[i+1]);
            }            
        }
        execute(g.makeQuery());        
    }
    
    
    /** 
     * Inserts a row in the given table with the data in a Map.
     * Some types are converted to postgres equivalents (e.g. Strings are surrounded with quotes, 
     * boolean types are converted to 't' or 'f' for true or false).
     * @param table the name of the table to update
     * @param data map of keys and values
     */
    public void insert(String table, final Map<String,Object> data) throws SQLException {
        final MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
        for(Map.Entry<String,Object> e : data.entrySet()) {
            g.put(e.getKey(),e.getValue());
        }
        execute(g.makeQuery());        
    }
    
    
    /** 
     * Updates a row in the given table.
     * Null entries in the data (map values that are null) are also updated.
     * Some types are converted to postgres equivalents (e.g. Strings are surrounded with quotes, 
     * boolean types are converted to 't' or 'f' for true or false).
     * @param table the name of the table to update
     * @param data of key and values
     * @param constraint a pair: where_column_name, value (to match) (free text, if string but don't include quotes)
     * @return the number of rows effected
     */
    public int update(String table, Map<String,Object> data,String constraint) throws SQLException {
        return update(table,data,constraint,true);
    }
    
    /** 
     * Updates a row in the given table.
     * Null entries in the data are handled depending on the value of updateNulls.
     * Some types are converted to postgres equivalents (e.g. Strings are surrounded with quotes, 
     * boolean types are converted to 't' or 'f' for true or false).
     * @param table the name of the table to update
     * @param data of key and values
     * @param constraint a pair: where_column_name, value (to match) (free text, if string but don't include quotes)
     * @param updateNulls if true even include null values in the update
     * @return the number of rows effected
     */
    public int update(String table, Map<String,Object> data,String constraint,boolean updateNulls) throws SQLException {
        final SQLUpdateGenerator g = new SQLUpdateGenerator(table,"$STR$");
        for(Map.Entry<String,Object> e : data.entrySet()) {
            // When updateNulls is false, null map values are left out of the SET list, so those
            // columns keep their current values.
            if(updateNulls == false && e.getValue() == null) {
                continue;
            }
            else {                
                g.addField(e.getKey(), e.getValue());
            }
        }
        // The constraint is passed to the generator as it is.
        g.setConstraint(constraint);
        
        return executeUpdate(g.makeQuery());
    }
    
    /**
     * Like executeUpdate this method executes an SQL UPDATE then returns the number of records affected.
     *
     * @param query the query to execute (formatted with SQL.format() if arguments are given)
     * @throws SQLException
     * @return how many rows were updated
     */
    public int update(String query,Object... args) throws SQLException {
        final String myQuery;
        if(args.length > 0) {
            myQuery = SQL.format(query,args);
        }
        else {
            myQuery = query;
        }
        MLogger.log(this).info(myQuery);
        Statement stmt;
        stmt = con.createStatement();
        try {
            int update = stmt.executeUpdate(myQuery);
            return update;
        }
        finally {
            stmt.close();
        }
    }    
    
     

    /**
     * Returns a map of values of the first two columns of the given query.
     * @param query the postgres query
     * @param args optional arguments
     * @return a map of first column values to second column values (empty if no rows)
     */
    public <K,V> Map<K,V> getMap(String query,Object... args) throws SQLException {
        Map<K,V> result;
        Statement stmt = con.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, 
                ResultSet.CONCUR_READ_ONLY);
        try {
            final String myQuery;
            if(args.length == 0) {
                myQuery = query;
            }
            else {
                myQuery = SQL.format(query,args);
            }
            // An empty result gives an empty map, not null, unlike getTable and getRow.
            result = new HashMap<K,V>();
            MLogger.log(this).info(myQuery);
            ResultSet rs = stmt.executeQuery(myQuery);
            ResultSetMetaData rsm = rs.getMetaData();
            if(rs.first()) {
                final int colCount = rs.getMetaData().getColumnCount();
                // This rewinds so the loop starts from the first row again after the first()
                // check.
                rs.beforeFirst();
                while(rs.next()) {
                    Object row[] = new Object[colCount];
                    for(int col=1; col <= colCount;col++) {
                        if(rsm.getColumnType(col) == Types.ARRAY) {
                            row[col - 1] = (rs.getObject(col) == null ? null : ((Array) rs.getObject(col)).getArray());
                        }
                        else {
                            row[col - 1] = rs.getObject(col);
                        }
                    }
                    // The first column is the key and the second is the value. If a key repeats,
                    // the last row wins. A HashMap does not keep row order. A query with fewer
                    // than two columns throws ArrayIndexOutOfBoundsException here.
                    result.put((K) row[0], (V) row[1]);
                }
            }
        }
        finally {
            stmt.close();
        }
        return result;
    }    

    /**
     * Decorates the string (makes it pretty and removes special suffixes like '_mm' or '_p').
     */
    public static String decorateColumnName(String s) {
        // Suffixes are stripped before prettyString runs, so the pretty form never shows them.
        return Strings.prettyString(stripColumnSuffixes(s));
    }
    
    /**
     * Removes at most one suffix, tested in the order _c, _p, _timeint, _mm. For example "price_c"
     * becomes "price", but "rate_p_c" becomes "rate_p". Suffixes such as _interval, _money, weight
     * and volume are left in place.
     */
    public static String stripColumnSuffixes(String s) {
        if(s.endsWith(CURRENCY_ENDING)) {
            s = s.substring(0, s.length() - CURRENCY_ENDING.length());
        }
        else if(s.endsWith(PERCENT_ENDING)) {
            s = s.substring(0, s.length() - PERCENT_ENDING.length());
        }
        else if(s.endsWith(TIMEINT_ENDING)) {
            s = s.substring(0, s.length() - TIMEINT_ENDING.length());
        }
        else if(s.endsWith(MEASURE_IN_MM_ENDING)) {
            s = s.substring(0, s.length() - MEASURE_IN_MM_ENDING.length());
        }  
        else if(s.endsWith(MEASURE_IN_MM_ENDING)) {
            s = s.substring(0, s.length() - MEASURE_IN_MM_ENDING.length());
        } 
        return s;
    }
    


    /**
     * Convert the SQL column type to a DataSet.ColType - a properly
     * decorated version of the type (according to specific name suffixes).
     * @param t the SQL type of that column
     * @param colName the column name (lowercase)
     * @return the correct column type for this datatset 
     */
    public static DataSet.ColType convertSQLType(int t,String colName) {
        // Ending with '_c' means currency - no matter what the 'real' type
        if(colName.endsWith(CURRENCY_ENDING)) {
            return DataSet.ColType.CURRENCY;
        }
        // Ending with '_p' means percent (numeric or double)
        else if(colName.endsWith(PERCENT_ENDING) && t == Types.NUMERIC)  {
            return DataSet.ColType.PERCENT_BIG_DECIMAL;
        } 
        else if(colName.endsWith(PERCENT_ENDING) && t == Types.DOUBLE)  {
            return DataSet.ColType.PERCENT_DOUBLE;
        } 
        else if(colName.endsWith(WEIGHT_ENDING))  {
            return DataSet.ColType.WEIGHT;
        }
        else if(colName.endsWith(VOLUME_ENDING))  {
            return DataSet.ColType.VOLUME;
        }         
        // Ending with '_timeint' means time interval
        else if(colName.endsWith(TIMEINT_ENDING)) {
            return DataSet.ColType.TIMEINTERVAL;
        }       
        // Ending with '_interval' means time interval (has less compicated formatting)
        else if(colName.endsWith(INTERVAL_ENDING)) {
            return DataSet.ColType.INTERVAL;
        }       
        // Ending with '_mm' means length
        else if(colName.endsWith(MEASURE_IN_MM_ENDING)) {
            return DataSet.ColType.LENGTH_MM;
        }        
        // Reached only when no name suffix above matched, so here the SQL type alone decides.
        switch(t) {
            case Types.BOOLEAN:
            case Types.BIT:
            case Types.BINARY:
                return DataSet.ColType.BOOLEAN;
            case Types.BIGINT:
                return DataSet.ColType.LONG;
            // Just take the whole lot as strings here
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                // Colour columns get their own type
                if(colName.equals(COLOR_ENDING) || colName.endsWith("_" + COLOR_ENDING)) {
                    return DataSet.ColType.COLOR;
                }
                else {
                    return DataSet.ColType.STRING;
                }
            case Types.OTHER:
                return DataSet.ColType.STRING;
            case Types.ARRAY:
                return DataSet.ColType.ARRAY;
            case Types.NUMERIC:
                return DataSet.ColType.BIGDECIMAL;
            case Types.FLOAT:
            case Types.REAL:
                return DataSet.ColType.FLOAT;
            case Types.DATE:
                return DataSet.ColType.DATE;
            case Types.DOUBLE:
                return DataSet.ColType.DOUBLE;
            case Types.INTEGER:
                return DataSet.ColType.INTEGER;
            case Types.TIME:
                return DataSet.ColType.TIME;
            case Types.TIMESTAMP:
                return DataSet.ColType.TIMESTAMP;
            default:
                // The assert fires only when assertions are enabled with -ea. Otherwise an unknown
                // type quietly becomes STRING.
                assert false : "Unknown column type " + t + " on column " + colName;
                return DataSet.ColType.STRING;
        }
    }
    
    
    
    
    
}

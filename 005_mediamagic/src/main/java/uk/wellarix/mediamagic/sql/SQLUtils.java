/*
 * Static helpers that run SQL through connections from MagicConnectionPool and turn the results
 * into Java values: scalars, single rows, first-column lists, key/value maps, pairs,
 * two-dimensional tables and ArrayDataSet instances. Most readers open a scroll-insensitive,
 * read-only statement so they can call first() to test for rows and then beforeFirst() to rewind,
 * and try-with-resources closes the statement and connection on every path. The writers (insert,
 * perform, performPrepared, executeFunction) ask the pool with getConnection(false) and call
 * commit themselves after executing. Several readers swallow SQLException, log it and return null
 * or an empty value, while their twins, such as getScalar2 beside getScalar, let it propagate. SQL
 * ARRAY columns are unwrapped with Array.getArray before they are stored.
 */
package uk.wellarix.mediamagic.sql;

import java.net.InetAddress;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.ThreadPool;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.MInsertGenerator;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.DataUtils;

/**
 * Only static members; the private constructor at the end prevents instances.
 */
public class SQLUtils {
    /**
     * Shared logger; nearly every query method logs its SQL text at info level before executing
     * it.
     */
    private static final Logger log = MLogger.log(SQLUtils.class);

    /**
     * True for server version 8.4 or later, judged from the connection's DatabaseMetaData. For
     * example, 9.0 passes through the major > 8 test, and 8.3 fails the minor >= 4 test.
     */
    public static boolean isPgSql84(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        return dbmd.getDatabaseMajorVersion() > 8 || (dbmd.getDatabaseMajorVersion() == 8 && dbmd.getDatabaseMinorVersion() >= 4);
    }

    /**
     * Looks only at the major version, so any 8.x server gives true, and so does any earlier major
     * version.
     */
    public static boolean isBeforePgSql84(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        return dbmd.getDatabaseMajorVersion() <= 8;
    }

    /**
     * True for version 9.5 or later: major 10 passes the first test, 9.5 and 9.6 pass the second,
     * and 9.4 fails.
     */
    public static boolean isAfterPgSql95(Connection con) throws SQLException {
        DatabaseMetaData dbmd = con.getMetaData();
        return dbmd.getDatabaseMajorVersion() > 9 || (dbmd.getDatabaseMajorVersion() == 9 && dbmd.getDatabaseMinorVersion() >= 5);
    }

    /**
     * Reads the server clock through PostgreSQL's timeofday(), cast to a timestamp without time
     * zone. Because it goes through getScalar, a failed query gives null instead of an exception.
     */
    public static Timestamp getTime() {
        return getScalar("SELECT CAST(timeofday()::TIMESTAMP AS TIMESTAMP WITHOUT TIME ZONE)");
    }

    /**
     * Insert data into the given table. The data is passed as a list of (column
     * name, value) pairs. The columns need not be passed in any particular
     * order.
     *
     * @param table Name of the table to update.
     * @param data Array of Key-Value pairs
     * @throws SQLException
     */
    public static int insert(String table, Object ... data) throws SQLException {
        // The generator is built before the length check, so an odd-length array still fails
        // before any SQL is produced or run.
        MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
        // Arguments must alternate name, value, name, value. For example, ("title", "x", "year",
        // 2001) has length 4 and gives two columns, while a length of 3 throws.
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("Bad data format: array length must be a multiple 2");
        }
        for (int i = 0; i < data.length; i += 2) {
            // An enum key gives its toString() as the column name. Any other key is cast to
            // String, so a non-String, non-enum key fails with ClassCastException.
            final String colName = data[i] instanceof Enum ? data[i].toString() : (String) data[i];
            g.put(colName, data[i+1]);
        }
        // The generated INSERT runs through perform, so the result is the update count, normally
        // 1. perform would give -1 if the statement returned a result set.
        return perform(g.makeQuery());
    }

    /**
     * Insert data into the given table. The data is passed as a map of column
     * names to values. The columns need not be passed in any particular
     * order.
     *
     * @param table Name of the table to update.
     * @param data Map of column names to values
     * @throws SQLException
     */
    public static int insert(String table, Map<String, Object> data) throws SQLException {
        // Same as the varargs form, but each map entry supplies one column. The map's iteration
        // order sets the order in which columns are put into the generator.
        MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
        for (Map.Entry<String, Object> d : data.entrySet()) {
            g.put(d.getKey(), d.getValue());
        }
        return perform(g.makeQuery());
    }

    /**
     * Returns the first row as an array indexed from 0, with column 1 at index 0. Gives null when
     * the query returns no rows, and also when any SQLException occurs (the error is logged), so
     * callers cannot tell the two apart.
     */
    public static Object[] getRow(String query) {
        try {
            try (Connection con = MagicConnectionPool.getConnection()) {
                // A scrollable result set is needed because first() is used to position on, and
                // test for, the first row.
                try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    log.info(query);
                    ResultSet rs = stmt.executeQuery(query);
                    ResultSetMetaData rsm = rs.getMetaData();
                    Object[] result;
                    if (rs.first()) {
                        int colCount = rs.getMetaData().getColumnCount();
                        result = new Object[colCount];

                        for (int col = 1; col <= colCount; col++) {
                            // ARRAY columns are converted to plain Java arrays so the returned
                            // values no longer depend on the open result set. A SQL NULL array
                            // stays null.
                            if (rsm.getColumnType(col) == Types.ARRAY) {
                                Array array = (Array) rs.getObject(col);
                                result[col-1] = array == null ? null : array.getArray();
                            }
                            else {
                                result[col-1] = rs.getObject(col);
                            }
                        }
                    }
                    else {
                        result = null;
                    }
                    return result;
                }
            }
        }
        catch (SQLException e) {
            log.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the first row keyed by column label, or null when there are no rows. Errors
     * propagate, unlike getRow.
     */
    public static Map<String, Object> getRowMap(String query) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                log.info(query);
                ResultSet rs = stmt.executeQuery(query);
                ResultSetMetaData rsm = rs.getMetaData();
                Map<String, Object> result;
                if (rs.first()) {
                    int colCount = rsm.getColumnCount();
                    // TreeMap keeps keys sorted by column name. If two columns share a name, the
                    // later column overwrites the earlier one.
                    result = new TreeMap<String, Object>();

                    for (int col = 1; col <= colCount; col++) {
                        if (rsm.getColumnType(col) == Types.ARRAY) {
                            Array array = rs.getArray(col);
                            // A NULL array column is left out of the map entirely, whereas a NULL
                            // scalar column is stored as a key mapped to null. The array is freed
                            // once it has been copied into a Java array.
                            if (array != null) {
                                result.put(rsm.getColumnName(col), array.getArray());
                                array.free();
                            }
                        }
                        else {
                            result.put(rsm.getColumnName(col), rs.getObject(col));
                        }
                    }
                }
                else {
                    result = null;
                }
                return result;
            }
        }
    }

    /**
     * Formats the query with SQL.format and the given parameters, then delegates to getRowMap.
     */
    public static Map<String, Object> getRowMapf(String query, Object ... param) throws SQLException {
        String queryf = SQL.format(query, param);
        return getRowMap(queryf);
    }

    /**
     * Returns the java.sql.Types code of each column, but only when the query yields at least one
     * row. Gives null for an empty result or for a logged SQLException, even though the signature
     * declares the exception.
     */
    public static int[] getColumnTypes(String query) throws SQLException {
        try {
            try (Connection con = MagicConnectionPool.getConnection()) {
                try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    log.info(query);
                    ResultSet rs = stmt.executeQuery(query);
                    ResultSetMetaData rsm = rs.getMetaData();
                    int[] result;
                    if (rs.first()) {
                        int colCount = rs.getMetaData().getColumnCount();
                        result = new int[colCount];

                        for (int col = 1; col <= colCount; col++)
                            result[col - 1] = rsm.getColumnType(col);
                    }
                    else
                        result = null;
                    return result;
                }
            }
        }
        catch (SQLException e) {
            log.warn("", e);
            return null;
        }
    }

    /**
     * Opens its own connection and statement and delegates to the Statement overload, which reads
     * columns 1 and 2.
     */
    public static <L, R> List<Pair<L, R>> getPairs(String query) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                return getPairs(stmt, query);
            }
        }
    }

    /**
     * The casts to L and R are unchecked and erased, so a type mismatch shows up as
     * ClassCastException only where the caller uses the pair.
     */
    @SuppressWarnings("unchecked")
    public static <L, R>  List<Pair<L, R>> getPairs(Statement stmt, String query) throws SQLException {
        ArrayList<Pair<L, R>> result = new ArrayList<Pair<L, R>>();

        log.info(query);
        ResultSet rs = stmt.executeQuery(query);

        // first() is only a test for emptiness; beforeFirst() then rewinds so the while/next loop
        // also sees the first row. An empty result yields an empty list, not null.
        if (rs.first()) {
            rs.beforeFirst();
            while (rs.next()) {
                Pair<L, R> p = new Pair<L, R>((L) rs.getObject(1), (R) rs.getObject(2));
                result.add(p);
            }
        }

        return result;
    }

    /**
     * Shortcut for getTable without a header row.
     */
    public static Object[][] getTable(String query) throws SQLException {
        return getTable(query, false);
    }

    public static Object[][] getTable(String query, boolean includeHeader) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                return getTable(stmt, query, includeHeader);
            }
        }
    }

    /**
     * Runs the query on the caller's statement, which must be scrollable because first() and
     * beforeFirst() are used. The caller keeps ownership of the statement.
     */
    public static Object[][] getTable(Statement stmt, String query, boolean includeHeader) throws SQLException {
        log.info(query);
        ResultSet rs = stmt.executeQuery(query);
        ResultSetMetaData rsm = rs.getMetaData();

        Object[][] result;
        // No rows gives null, even when includeHeader is true, so a header is never returned on
        // its own.
        if (rs.first()) {
            ArrayList<Object[]> list = new ArrayList<Object[]>();
            int colCount = rs.getMetaData().getColumnCount();
            // With a header, row 0 holds the column names and the data follows. For example, 3
            // result rows give an array of 4 rows.
            if (includeHeader) {
                Object[] row = new Object[colCount];
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 0; i < colCount; i++) {
                    row[i] = md.getColumnName(i + 1);
                }
                list.add(row);
            }

            // Rewinds after the first() test so the loop starts at the first data row.
            rs.beforeFirst();
            while (rs.next()) {
                Object[] row = new Object[colCount];
                for (int col = 1; col <= colCount; col++) {
                    if (rsm.getColumnType(col) == Types.ARRAY) {
                        Array array = (Array) rs.getObject(col);
                        row[col - 1] = array == null ? null : array.getArray();
                    }
                    else {
                        row[col - 1] = rs.getObject(col);
                    }
                }

                list.add(row);
            }
            // The list of rows becomes an Object[][] with one inner array per row, each of length
            // colCount.
            result = list.toArray(new Object[0][0]);
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Builds a HashMap from column 1 (key) and column 2 (value) after formatting the query with
     * SQL.format. When keys repeat, the value from the last row read wins; an empty result gives
     * an empty map.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getMap(String rawQuery, Object ... args) throws SQLException {
        String query = SQL.format(rawQuery, args);
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                Map<K, V> result = new HashMap<K, V>();

                log.info(query);
                ResultSet rs = stmt.executeQuery(query);

                if (rs.first()) {
                    rs.beforeFirst();
                    while (rs.next()) {
                        K key = (K) rs.getObject(1);
                        V value = (V) rs.getObject(2);

                        result.put(key, value);
                    }
                }
                return result;
            }
        }
    }

    /**
     * Wraps getArrayDataSet, which returns an empty data set rather than null for no rows, and
     * converts SQLException to DataSetException.
     */
    public static DataSet getDataSource(String query) throws DataSetException {
        try {
            return getArrayDataSet(query);
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    /**
     * Builds the data set inline instead of through asDataSet. It returns null when there are no
     * rows, uses the column names as key columns, and does not set column size or scale.
     */
    public static ArrayDataSet getArrayDataSource(String query) throws DataSetException {
        try {
            try (Connection con = MagicConnectionPool.getConnection()) {
                try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    log.info(query);
                    ResultSet rs = stmt.executeQuery(query);
                    ResultSetMetaData rsm = rs.getMetaData();

                    ArrayDataSet result;
                    ArrayList<Object[]> list = new ArrayList<Object[]>();
                    int colCount = rs.getMetaData().getColumnCount();
                    String[] colNames = new String[colCount];
                    DataSet.ColType[] types = new DataSet.ColType[colCount];
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 0; i < colCount; i++) {
                        colNames[i] = md.getColumnName(i + 1);
                        // PostgreSQL labels an unnamed expression "?column?". Appending the
                        // zero-based index keeps the names distinct: the third unnamed column
                        // becomes "?column?_2".
                        if (colNames[i].equals("?column?")) {
                            colNames[i] = "?column?_" + i;
                            log.warn("Column " + i + " in query has no name using " + colNames[i] + " instead");
                        }
                        // The type is looked up using the driver's original column name, not the
                        // renamed one.
                        types[i] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(md.getColumnType(i + 1), md.getColumnName(i + 1));
                    }

                    if (rs.first()) {
                        rs.beforeFirst();
                        while (rs.next()) {
                            Object[] row = new Object[colCount];
                            for (int col = 1; col <= colCount; col++) {
                                if (rsm.getColumnType(col) == Types.ARRAY) {
                                    Array array = (Array) rs.getObject(col);
                                    if (array == null) {
                                        row[col - 1] = null;
                                    }
                                    else {
                                        row[col - 1] = array.getArray();
                                    }
                                }
                                else {
                                    row[col - 1] = rs.getObject(col);
                                }
                            }
                            list.add(row);
                        }
                        // The same column-name array is passed as both the column names and the
                        // key columns.
                        result = new SQLArrayDataSource(list.toArray(new Object[0][0]), colNames, types, colNames);
                    }
                    else {
                        result = null;
                    }
                    return result;
                }
            }
        }
        catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    /**
     * Like getDataSource, but with formatting arguments passed on to getArrayDataSet; SQLException
     * becomes DataSetException.
     */
    public static DataSet getDataSet(String query, Object ... args) throws DataSetException {
        try {
            return getArrayDataSet(query, args);
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    public static ArrayDataSet getArrayDataSet(String rawQuery, Object ... args) throws SQLException {
        // With no arguments the raw query is used as is and does not pass through SQL.format.
        String query = args.length == 0 ? rawQuery : SQL.format(rawQuery, args);
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                log.info(query);
                ResultSet rs = stmt.executeQuery(query);
                // Converts with no key columns, no table-name prefixes and no row limit, so the
                // column names become the key.
                return asDataSet(rs);
            }
        }
    }

    /**
     * Null key columns make the column names the key, and -1 disables the row limit.
     */
    public static ArrayDataSet asDataSet(ResultSet rs) throws SQLException {
        return asDataSet((String[]) null, false, rs, -1);
    }

    public static ArrayDataSet asDataSet(boolean withTableNames, ResultSet rs) throws SQLException {
        return asDataSet((String[]) null, withTableNames, rs);
    }

    /**
     * The key column names come from the enum class through ArrayDataSet.toColumnNames.
     */
    public static <T extends Enum<T>> ArrayDataSet asDataSet(Class<T> key, ResultSet rs) throws SQLException {
        String[] keyColumns = ArrayDataSet.toColumnNames(key);
        return asDataSet(keyColumns, false, rs);
    }

    public static <T extends Enum<T>> ArrayDataSet asDataSet(Class<T> key, boolean withTableNames, ResultSet rs) throws SQLException {
        String[] keyColumns = ArrayDataSet.toColumnNames(key);
        return asDataSet(keyColumns, withTableNames, rs);
    }

    public static ArrayDataSet asDataSet(String[] keyColumns, ResultSet rs) throws SQLException {
        return asDataSet(keyColumns, false, rs);
    }

    public static ArrayDataSet asDataSet(String[] keyColumns, boolean withTableName, ResultSet rs) throws SQLException {
        return asDataSet(keyColumns, withTableName, rs, -1);
    }

    /**
     * Main conversion. It reads column metadata first and then copies rows from the current cursor
     * position onward. A limit of zero or below means no limit. The caller keeps ownership of the
     * result set and must close it.
     */
    public static ArrayDataSet asDataSet(String[] keyColumns, boolean withTableName, ResultSet rs, int limit) throws SQLException {
        final ResultSetMetaData rsm = rs.getMetaData();

        ArrayDataSet result;
        ArrayList<Object[]> list = new ArrayList<Object[]>();
        int colCount = rs.getMetaData().getColumnCount();
        String[] colNames = new String[colCount];
        DataSet.ColType[] types = new DataSet.ColType[colCount];
        int[] columnSize = new int[colCount];
        int[] columnScale = new int[colCount];
        ResultSetMetaData md = rsm;
        for (int i = 0; i < colCount; i++) {
            colNames[i] = md.getColumnName(i + 1);
            if (colNames[i].equals("?column?")) {
                colNames[i] = "?column?_" + i;
                log.warn("Column " + i + " in query has no name using " + colNames[i] + " instead");
            }
            types[i] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(md.getColumnType(i + 1), md.getColumnName(i + 1));
            // Precision becomes the column size. A driver report of 0 or less (unknown) is widened
            // to Integer.MAX_VALUE so no size limit is implied.
            columnSize[i] = md.getPrecision(i + 1);
            if (columnSize[i] <= 0) {
                columnSize[i] = Integer.MAX_VALUE;
            }
            columnScale[i] = md.getScale(i + 1);

            // found the round-about-way to determine that this is a NUMERIC, which
            // is defined in Postgres to have 0 precision and scale. If this is the case then
            // we need to properly determine the maximum value the length and scale can have.
            if (md.getColumnType(i + 1) == Types.NUMERIC && md.getPrecision(i + 1) == 0 &&  md.getScale(i + 1) == 0 ) {
                columnSize[i] = Integer.MAX_VALUE ;
                columnScale[i] = (Integer.MAX_VALUE >> 1);
            }

        }

        // Prefixes every column with its table name, using "." as the join separator, so that
        // identically named columns from joined tables stay distinct. The warning is logged
        // whenever this option is on.
        if (withTableName) {
            for (int i = 0; i < colCount; i++) {
                colNames[i] = Strings.join(".", md.getTableName(i + 1), colNames[i]);
            }
            log.warn("Cound duplication column names, adding the table name\n{}", Arrays.toString(colNames));
        }

        // This fallback runs after any table-name prefixing, so default keys include the prefixes.
        if (keyColumns == null) {
            keyColumns = colNames;
        }

        // isBeforeFirst() is false both for an empty result set and for a cursor that has already
        // moved. In either case the else branch builds an empty data set that still carries the
        // column names and types.
        if (rs.isBeforeFirst()) {
            while (rs.next()) {
                Object[] row = new Object[colCount];
                for (int col = 1; col <= colCount; col++) {
                    if (rsm.getColumnType(col) == Types.ARRAY) {
                        Array array = (Array) rs.getObject(col);
                        row[col - 1] = array == null ? null : array.getArray();
                    } else {
                        row[col - 1] = rs.getObject(col);
                    }
                }
                list.add(row);
                // With limit 100, the 100th row is added, the error is logged and reading stops,
                // so at most limit rows are kept.
                if (limit > 0 && list.size() >= limit) {
                    log.error("Query limit {} reached for {} on table {}", limit, keyColumns, colCount <= 0 ? "<Unknown Table>" : md.getTableName(1));
                    break;
                }
            }
            result = new SQLArrayDataSource(list.toArray(new Object[0][0]), colNames, types, keyColumns);
        } else {
            result = new SQLArrayDataSource(new Object[0][0], colNames, types, keyColumns);
        }
        // Size and scale go into the data set's metadata after construction, by zero-based column
        // index.
        for (int i = 0; i < colCount; i++) {
            result.getMetaData().setColumnScale(i, columnScale[i]);
            result.getMetaData().setColumnSize(i, columnSize[i]);
        }
        return result;
    }

    /**
     * Formats the query with SQL.format and then checks it with exists.
     */
    public static boolean existsf(String query, Object ... params) throws SQLException {
        return exists(SQL.format(query, params));
    }

    public static boolean exists(String query) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement pstmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                log.info(query);
                ResultSet r = pstmt.executeQuery(query);
                // True when the query returns at least one row; the values themselves are never
                // read.
                return r.first();
            }
        }
    }

    /**
     * Positional format specifiers let the column name appear twice: %1$s is the table, %2$s the
     * column, %3$s the value. Table and column are wrapped in NString, while the value is passed
     * unchanged to SQL.format.
     */
    public static boolean exists(String table, String column, Object value) throws SQLException {
        String query = SQL.format("SELECT %2$s FROM %1$s WHERE %2$s = %3$s", new NString(table), new NString(column), value);
        return exists(query);
    }

    /**
     * Runs each statement in order on one statement object and commits once at the end. An
     * exception stops the loop and propagates before the commit is reached.
     */
    public static int perform(String ... queries) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                int count = 0;
                boolean result = true;
                for (String query : queries) {
                    log.info(query);
                    // execute returns true when the statement produced a result set. Only
                    // statements without one add their update count to the total.
                    result = stmt.execute(query);
                    if (!result) {
                        count += stmt.getUpdateCount();
                    }
                }
                con.commit();
                // The return value depends only on the last statement. For example, an UPDATE of 3
                // rows followed by a SELECT gives -1 rather than 3. An empty array leaves result
                // true and also gives -1.
                if (result) {
                    // Last query returned a resultset
                    return -1;
                }
                return count;
            }
        }
    }

    /**
     * List form of perform with the same commit and return rules: it returns the summed update
     * counts, or -1 when the last statement returned a result set or the list is empty.
     */
    public static int perform(List<String> queries) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                int count = 0;
                boolean result = true;
                for (String query : queries) {
                    log.info(query);
                    result = stmt.execute(query);
                    if (!result) {
                        count += stmt.getUpdateCount();
                    }
                }
                con.commit();
                if (result) {
                    // Last query returned a resultset
                    return -1;
                }
                return count;
            }
        }
    }

    /**
     * Binds params in order to placeholders 1..n with setObject, executes once and commits. It
     * returns -1 for a result set, otherwise the statement's update count.
     */
    public static int performPrepared(String query, Object ... params) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            try (PreparedStatement stmt = con.prepareStatement(query)) {
                log.info(query);

                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
                boolean result = stmt.execute();

                con.commit();
                if (result) {
                    // Last query returned a resultset
                    return -1;
                }
                return stmt.getUpdateCount();
            }
        }
    }

    /**
     * Calls a stored function through JDBC escape syntax. Placeholder 1 receives the result,
     * registered with returnType from java.sql.Types, and the arguments follow. It commits before
     * reading the result and returns null when the function returned SQL NULL.
     */
    @SuppressWarnings("unchecked")
    public static <T> T executeFunction(int returnType, String name, Object ... args)
            throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            // Build the parameter list first
            StringBuffer argsStr = new StringBuffer();
            if (args.length > 0) {
                argsStr.append("?");
                // An InetAddress in the first position gets a "::INET" cast, while later ones get
                // "::TEXT::INET". For example, args (addr, 5, addr) build "?::INET, ?,
                // ?::TEXT::INET".
                if (args[0] instanceof InetAddress) {
                    argsStr.append("::INET");
                }
                for (int i = 1; i < args.length; i++) {
                    argsStr.append(", ?");
                    if (args[i] instanceof InetAddress) {
                        argsStr.append("::TEXT::INET");
                    }
                }
            }

            // Now call the function
            final String query = "{ ? = call " + name + "(" + argsStr + ") }";
            CallableStatement call = con.prepareCall(query);
            try {
                log.info(query);
                // Parameter indexes shift by one because index 1 is the output slot, so args[0] is
                // bound at index 2.
                call.registerOutParameter(1, returnType);
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof InetAddress) {
                        // The address is sent as its textual host address string, which the SQL
                        // casts built above turn back into INET.
                        String host = args[i] == null ? null : ((InetAddress) args[i]).getHostAddress();
                        call.setObject(i + 2, host);
                    }
                    else {
                        call.setObject(i + 2, args[i]);
                    }
                }
                call.execute();
                con.commit();
                T result = (T) call.getObject(1);
                // wasNull is checked after getObject because it reports on the last value read.
                if (call.wasNull()) {
                    return null;
                }
                return result;
            } finally {
                call.close();
            }
        }
    }

    /**
     * @param name Function to execute.
     * @param args The arguments to the function.
     * @throws SQLException
     */
    public static void executeFunction(String name, Object ... args)
            throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            // Build the parameter list first
            StringBuffer argsStr = new StringBuffer();
            if (args.length > 0) {
                argsStr.append("?");
                for (int i = 1; i < args.length; i++)
                    argsStr.append(", ?");
            }

            // Now call the function
            final String query = "{ call " + name + "(" + argsStr + ") }";
            CallableStatement call = con.prepareCall(query);
            try {
                log.info(query);
                for (int i = 0; i < args.length; i++) {
                    call.setObject(i + 1, args[i]);
                }
                call.execute();
                con.commit();
            }
            finally {
                call.close();
            }
        }
    }

    /**
     * Sequence-name form of nextval that reports failure as DataSetException instead of
     * SQLException.
     */
    public static int nextValue(String sequenceName) throws DataSetException {
        try {
            return nextval(sequenceName);
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    /**
     * Gets a connection from the pool and asks the Connection overload for the next value of the
     * sequence behind a serial column.
     */
    public static int nextval(String tableName, String columnName)
            throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            return nextval(con, tableName, columnName);
        }
    }

    /**
     * Uses the enum constant's name() as the column name.
     */
    public static int nextval(String tableName, Enum<?> columnName)
            throws SQLException {
        return nextval(tableName, columnName.name());
    }

    /**
     * Gets a connection from the pool for a named sequence; no commit is made here.
     */
    public static int nextval(String sequenceName) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            return nextval(con, sequenceName);
        }
    }

    /**
     * pg_get_serial_sequence finds the sequence that owns the table's serial column, and nextval
     * advances it. The BIGINT result is narrowed to int with intValue, so values beyond the int
     * range wrap around.
     */
    public static int nextval(Connection con, String tableName, String columnName) throws SQLException {
        try (CallableStatement call = con.prepareCall("{ ? = call nextval(pg_get_serial_sequence(?,?)) }")) {
            call.registerOutParameter(1, Types.BIGINT);
            call.setString(2, tableName);
            call.setString(3, columnName);
            call.execute();
            return Long.valueOf(call.getLong(1)).intValue();
        }
    }

    /**
     * Advances the named sequence on the caller's connection. The BIGINT result is narrowed to int
     * the same way.
     */
    public static int nextval(Connection con, String sequenceName)
            throws SQLException {
        CallableStatement call = con.prepareCall("{ ? = call nextval(?) }");
        try {
            call.registerOutParameter(1, Types.BIGINT);
            call.setString(2, sequenceName);
            call.execute();
            return Long.valueOf(call.getLong(1)).intValue();
        } finally {
            call.close();
        }
    }

    /**
     * Typed first-column array that leaves out SQL NULL values.
     */
    public static <T> T[] getList(T[] arrayType, String query) {
        return getList(arrayType, query, false);
    }

    /**
     * arrayType sets the component type of the returned array through ArrayList.toArray. Gives
     * null for no rows or for a logged SQLException. When includeNull is false, rows whose first
     * column is NULL are skipped.
     */
    public static <T> T[] getList(T[] arrayType, String query, boolean includeNull) {
        T[] result = null;
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                log.info(query);
                ResultSet rs = stmt.executeQuery(query);
                if (rs.first()) {
                    rs.beforeFirst();
                    ArrayList<Object> cats = new ArrayList<Object>();
                    while (rs.next()) {
                        Object value = rs.getObject(1);
                        // wasNull refers to the getObject call just above, so the check must stay
                        // after that read.
                        if (!includeNull && rs.wasNull()) {
                            continue;
                        }
                        cats.add(value);
                    }
                    result = cats.toArray(arrayType);
                }
            }
        }
        catch (SQLException e) {
            log.warn("", e);
            result = null;
        }
        return result;
    }

    /**
     * First column as strings with NULLs skipped; gives an empty array on no rows or on error.
     */
    public static String[] getArray(String query) {
        return getArray(query, false);
    }

    /**
     * See getList(query);
     *
     * @param rawQuery query to execute
     * @param params arguments for query formatting
     * @return the values of the first column, an empty list if there are none
     * @throws SQLException
     */
    public static List<String> getStringList(String rawQuery, Object ... params) throws SQLException {
        // Always formats the query, even with no params. NULL values are kept as null entries, and
        // the empty-result case returns the immutable Collections.emptyList().
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                String query = SQL.format(rawQuery, params);
                log.info(query);
                ResultSet rs = stmt.executeQuery(query);
                if (rs.first()) {
                    rs.beforeFirst();
                    ArrayList<String> cats = new ArrayList<String>();
                    while (rs.next()) {
                        String value = rs.getString(1);
                        cats.add(value);
                    }
                    // trimToSize shrinks the backing array to the number of collected values.
                    cats.trimToSize();
                    return cats;
                }
                return Collections.emptyList();
            }
        }
    }

    /**
     * Generic Arrays and Lists. Returns an empty list if the result set is empty;
     * untyped arrays are given back as Object[] lists of other types can be used
     * if appropriate
     *
     * @param rawQuery query to execute
     * @param args arguments for query formatting
     * @return A list of values, null values are filtered
     * @throws SQLException if the connection fails, or the query is incorrect
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(final String rawQuery, Object ... args) throws SQLException {
        // Formats only when arguments are given. It skips rows whose first column is SQL NULL and
        // converts ARRAY values to Java arrays. No rows gives the immutable empty list.
        try (Connection con = MagicConnectionPool.getConnection(); Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            String query = args.length == 0 ? rawQuery : SQL.format(rawQuery, args);
            log.info(query);
            ResultSet rs = stmt.executeQuery(query);
            if (rs.first()) {
                rs.beforeFirst();
                ArrayList<T> cats = new ArrayList<T>();
                while (rs.next()) {
                    T value = (T) rs.getObject(1);
                    if (rs.wasNull()) continue;
                    if (value instanceof Array) {
                        value = (T) ((Array)value).getArray();
                    }
                    cats.add(value);
                }
                cats.trimToSize();
                return cats;
            }
            return Collections.emptyList();
        }
    }

    /**
     * @param query query to execute
     * @param includeNull if true nulls are passed into the result array otherwise they
     *          are ignored.
     * @return the values of the first column, an empty array on error
     */
    public static String[] getArray(String query, boolean includeNull) {
        String[] result = new String[0];
        try {
            try (Connection con = MagicConnectionPool.getConnection()) {
                try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    log.info(query);
                    ResultSet rs = stmt.executeQuery(query);
                    if (rs.first()) {
                        rs.beforeFirst();
                        ArrayList<String> cats = new ArrayList<String>();
                        while (rs.next()) {
                            String value = rs.getString(1);
                            if (!includeNull && rs.wasNull()) {
                                continue;
                            }
                            cats.add(value);
                        }
                        // A zero-length String[] passed to toArray makes it allocate a String
                        // array of the right size.
                        result = cats.toArray(result);
                    }
                }
            }
        }
        catch (SQLException e) {
            log.warn("", e);
            result = new String[0];
        }
        return result;
    }

    /**
     * Binds params to placeholders 1..n and returns column 1 of the first row. Gives null for no
     * rows, for SQL NULL, or for a logged SQLException. The cast to T is unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPreparedScalar(String query, Object... params) {
        Object result = null;
        try {
            try (Connection con = MagicConnectionPool.getConnection()) {
                log.info(query + " " + Arrays.toString(params));
                try (PreparedStatement stmt = con.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    for (int i = 0; i < params.length; i++) {
                        stmt.setObject(i + 1, params[i]);
                    }
                    ResultSet rs = stmt.executeQuery();
                    if (rs.first()) {
                        result = rs.getObject(1);
                        if (rs.wasNull())
                            result = null;
                    }
                    return (T) result;
                }
            }
        }
        catch (SQLException e) {
            log.warn("", e);
            result = null;
        }
        return (T) result;
    }

    /**
     * Formats with SQL.format and delegates to getScalar, which inherits its null-on-error
     * behaviour.
     */
    public static <T> T getScalarf(String query, Object ... params) {
        return getScalar(SQL.format(query, params));
    }

    /**
     * Column 1 of the first row, or null for no rows, SQL NULL or any SQLException (logged).
     * getTime relies on this method.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getScalar(String query) {
        T result = null;
        try {
            try (Connection con = MagicConnectionPool.getConnection()) {
                log.info(query);
                try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    ResultSet rs = stmt.executeQuery(query);
                    if (rs.first()) {
                        result = (T) rs.getObject(1);
                        if (rs.wasNull())
                            result = null;
                    }
                    return result;
                }
            }
        }
        catch (SQLException e) {
            log.warn("", e);
            result = null;
        }
        return result;
    }

    /**
     * Formats with SQL.format and delegates to getScalar2, so errors propagate.
     */
    public static <T> T getScalar2f(String query, Object ... params) throws SQLException {
        String queryf = SQL.format(query, params);
        return getScalar2(queryf);
    }

    /**
     * Same result as getScalar, but SQLException reaches the caller instead of being logged and
     * turned into null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getScalar2(String query) throws SQLException {
        Object result = null;
        try (Connection con = MagicConnectionPool.getConnection()) {
            log.info(query);
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                ResultSet rs = stmt.executeQuery(query);
                if (rs.first()) {
                    result = (T) rs.getObject(1);
                    if (rs.wasNull())
                        result = null;
                }
                return (T) result;
            }
        }
    }

    /**
     * Reads column 1 of the first row as a SQL array and copies it into an array of the requested
     * class. No rows, a NULL value or a non-array value all raise SQLException("Result is not an
     * array").
     */
    public static <T> T[] getArray(String query, Class<? extends T[]> type) throws SQLException {
        Object result = null;
        try (Connection con = MagicConnectionPool.getConnection()) {
            log.info(query);
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                ResultSet rs = stmt.executeQuery(query);
                if (rs.first()) {
                    result = rs.getObject(1);
                    if (rs.wasNull())
                        result = null;
                }
                if (result instanceof Array) {
                    Array arr = (Array) result;
                    Object[] a = ((Object[]) arr.getArray());
                    // Arrays.copyOf with the target class converts element storage, for example
                    // Object[] of strings into String[]. An element of the wrong type throws
                    // ArrayStoreException.
                    return Arrays.copyOf(a, a.length, type);
                }
                else {
                    throw new SQLException("Result is not an array");
                }
            }
        }
    }

    /**
     * Drops every view and then every function found in the public schema, each with CASCADE. Each
     * drop is committed on its own, and a failed drop is rolled back and skipped so the rest still
     * run.
     */
    public static void dropDataBase() throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection(false)) {
            DatabaseMetaData metadata = con.getMetaData();

            String[] types = { "VIEW" };
            // Column 3 of a getTables row is the table name, here the view name.
            ResultSet tables = metadata.getTables("public","%", "%", types);

            try (Statement drop = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                tables.beforeFirst();
                while (tables.next())
                    try {
                        final String query = String.format("DROP VIEW %s CASCADE;", tables.getString(3));
                        drop.execute(query);
                        con.commit();
                    }
                    catch (SQLException e) {
                        // Rolling back clears the failed transaction so the next DROP can run on
                        // the same connection.
                        con.rollback();
                    }
            }

            ResultSet func = metadata.getProcedures(null, "public", "%");
            try (Statement drop = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                func.beforeFirst();
                while (func.next()) {
                    try {
                        // Loads the function's parameters so the DROP can name its exact
                        // signature.
                        ResultSet params = metadata.getProcedureColumns(null, "public", func.getString(3), "%");
                        StringBuffer paramStr = new StringBuffer();
                        params.beforeFirst();
                        while (params.next()) {
                            // Column 5 is the column kind. The return value is not part of the
                            // signature, so it is skipped, and column 7, the type name, is
                            // appended for the rest.
                            if (params.getShort(5) == DatabaseMetaData.procedureColumnReturn)
                                continue;
                            paramStr.append(params.getString(7));
                            paramStr.append(", ");
                        }
                        // Strip the trailing ", "
                        if (paramStr.length() > 0) {
                            // Two deleteCharAt calls remove the trailing ", ". For example,
                            // "integer, text, " becomes "integer, text".
                            paramStr.deleteCharAt(paramStr.length() - 1);
                            paramStr.deleteCharAt(paramStr.length() - 1);
                        }

                        final String query = String.format("DROP FUNCTION %s(%s) CASCADE", func.getString(3), paramStr);
                        drop.execute(query);
                        con.commit();
                    }
                    catch (SQLException e) {
                        con.rollback();
                    }
                }
            }
        }
    }

    /**
     * Join data sets into a new one using a common column.
     *
     * @param column the common key column
     * @param sources the data sets to join
     * @return the joined data set
     */
    public static ArrayDataSet join(String column, DataSet ... sources) {
        // Joins the sources on the shared column through DataUtils.join and wraps the result in
        // SQLArrayDataSource.
        ArrayDataSet result = DataUtils.join(column, sources);
        return new SQLArrayDataSource(result);
    }

    /**
     * Tests a connection by running SELECT 1 on a pool thread and waiting at most timeout
     * milliseconds. Failure, interruption or timeout gives false. A SQLException is rethrown only
     * when it arrives as the cause of an ExecutionException.
     */
    public static boolean isActive(Connection con, final int timeout) throws SQLException {
        final Statement stmt = con.createStatement();
        Callable<Boolean> connectionTest = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // setQueryTimeout takes whole seconds, so 2500 ms becomes 2. Any timeout under
                    // 1000 ms becomes 0, which JDBC treats as no query time limit, leaving
                    // future.get as the only bound.
                    stmt.setQueryTimeout(timeout / 1000);
                    stmt.execute("SELECT 1 ;");
                    return true;
                }
                catch (SQLException e) {
                    return false;
                }
            }
        };
        FutureTask<Boolean> future = new FutureTask<Boolean>(connectionTest);
        ThreadPool.execute(future);
        boolean result;
        try {
            result = future.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            result = false;
        }
        catch (TimeoutException e) {
            result = false;
            // After the wait expires, cancel asks the driver to abort the SELECT that may still be
            // running on the pool thread.
            stmt.cancel();
        }
        catch (ExecutionException e) {
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            else {
                result = false;
            }
        }
        finally {
            // The statement is closed on every path, including the timeout and rethrow paths.
            stmt.close();
        }
        if (result) {
            log.debug("Connection ok...");
        }
        else {
            log.debug("Connection closed...");
        }
        return result;
    }

    /**
     * Saves a data set through its PgSQLDataAdapter on the caller's connection. Data sets without
     * persistence support, or with another adapter type, are rejected with
     * IllegalArgumentException. No commit is made here.
     */
    public static void save(Connection con, DataSet ds) throws DataSetException {
        PersistentDataSet<?> pds = DataUtils.getPersistantDataSet(ds);
        if (pds == null) {
            throw new IllegalArgumentException("The data set does not support save");
        }
        DataAdapter da = pds.getDataAdapter();
        if (!(da instanceof PgSQLDataAdapter)) {
            throw new IllegalArgumentException("The data adapter is not a of the correct type");
        }
        PgSQLDataAdapter pg =(PgSQLDataAdapter) da;
        if (da != null) {
            pg.saveAll(con, pds);
        }
    }

    /**
     * Opens a scrollable statement and delegates the query, its arguments and the row conversion
     * to StmtUtils.getStringRows.
     */
    public static List<String[]> getStringRows(String query, Object ... args) throws SQLException {
        try (Connection con = MagicConnectionPool.getConnection()) {
            try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                return StmtUtils.getStringRows(stmt, query, args);
            }
        }
    }

    private SQLUtils() {}
}

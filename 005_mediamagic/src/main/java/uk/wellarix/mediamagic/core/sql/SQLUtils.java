/*
 * Wraps one JDBC connection with helpers that run SQL text and turn the results into arrays,
 * lists, maps or single values. Most query methods first build the text with SQL.format, but only
 * when arguments are given. Each one opens its own statement and closes it before returning, then
 * copies the values out. The connection is the only shared state, and close() ends it for every
 * method. Static helpers strip column-name suffixes and pick a ColType from a column's name and
 * JDBC type.
 */
package uk.wellarix.mediamagic.core.sql;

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
import java.util.OptionalInt;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.DataSet.ColType;
import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SQLUtils {
  /**
   * Most methods log the final SQL text at info level before running it; nextval and arrayValue do
   * not log.
   */
  private static final Logger log = MLogger.log(SQLUtils.class);

  /**
   * Suffixes matched by stripColumnSuffixes and convertSQLType. COLOR_ENDING, WEIGHT_ENDING and
   * VOLUME_ENDING have no leading underscore, so a name such as "netweight" also matches
   * WEIGHT_ENDING.
   */
  public static final String COLOR_ENDING = "color";
  public static final String TIMEINT_ENDING = "_timeint";
  public static final String INTERVAL_ENDING = "_interval";
  public static final String MONEY_ENDING = "_money";
  public static final String PERCENT_ENDING = "_p";
  public static final String CURRENCY_ENDING = "_c";
  public static final String JSON_ENDING = "_json";
  public static final String MEASURE_IN_MM_ENDING = "_mm";
  public static final String WEIGHT_ENDING = "weight";
  public static final String VOLUME_ENDING = "volume";

  /**
   * Every instance method runs on this connection, and close() closes it for all of them.
   */
  private final Connection con;

  public SQLUtils(Connection con) {
    this.con = con;
  }

  public Connection getConnection() {
    return con;
  }

  public void close() throws SQLException {
    con.close();
  }

  /** The Java array of an SQL array column, or null where the column is null. */
  public static Object arrayValue(ResultSet rs, int col) throws SQLException {
    // The cast requires the column to hold an SQL array. getArray() then gives a Java array whose
    // element type depends on the driver.
    Array a = (Array) rs.getObject(col);
    return a == null ? null : a.getArray();
  }

  public int nextval(String sequenceName) throws SQLException {
    // JDBC escape call to the database's nextval function, with the sequence name bound as a
    // parameter.
    CallableStatement call = con.prepareCall("{ ? = call nextval(?) }");
    try {
      call.registerOutParameter(1, Types.BIGINT);
      call.setString(2, sequenceName);
      call.execute();
      // The long is cut to int, so a value above Integer.MAX_VALUE wraps: 2147483648 comes back as
      // -2147483648.
      return Long.valueOf(call.getLong(1)).intValue();
    } finally {
      call.close();
    }
  }

  public Object[][] getTable(String query) throws SQLException {
    return getTable(query, false);
  }

  public Object[][] getTable(String query, boolean includeHeader) throws SQLException {
    Connection con = getConnection();
    // A scrollable result set is needed because the code calls first() and then beforeFirst() on
    // the same rows.
    Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    try {
      log.info(query);
      ResultSet rs = stmt.executeQuery(query);
      ResultSetMetaData rsm = rs.getMetaData();

      Object[][] result;
      // A query with no rows gives null, not an empty array, and no header row either, even when
      // includeHeader is true.
      if (rs.first()) {
        ArrayList<Object[]> list = new ArrayList<>();
        int colCount = rs.getMetaData().getColumnCount();
        // The header is placed first in the list, so data rows start at index 1 when it is
        // included.
        if (includeHeader) {
          Object[] row = new Object[colCount];
          ResultSetMetaData md = rs.getMetaData();
          for (int i = 0; i < colCount; i++) {
            row[i] = md.getColumnName(i + 1);
          }
          list.add(row);
        }

        // first() has already moved onto row 1. Without this rewind the loop would skip the first
        // data row.
        rs.beforeFirst();
        while (rs.next()) {
          Object[] row = new Object[colCount];
          for (int col = 1; col <= colCount; col++) {
            // Array columns are unpacked into Java arrays; every other column keeps the driver's
            // getObject value.
            if (rsm.getColumnType(col) == Types.ARRAY) {
              row[col - 1] = arrayValue(rs, col);
            } else {
              row[col - 1] = rs.getObject(col);
            }
          }
          list.add(row);
        }
        result = list.toArray(new Object[0][0]);
      } else {
        result = null;
      }

      return result;
    } finally {
      stmt.close();
    }
  }

  /**
   * Returns the first column of the first row, or null when there is no row or the value is SQL
   * NULL. The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
   * caller assigns the result.
   */
  public <T> T getScalar(String query, Object... args) throws SQLException {
    String myQuery;
    // With no args the text runs unchanged and never passes through SQL.format.
    if (args.length > 0) {
      myQuery = SQL.format(query, args);
    } else {
      myQuery = query;
    }

    Object result = null;

    log.info(myQuery + " [" + Arrays.toString(args) + "]");
    Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    try {
      ResultSet rs = stmt.executeQuery(myQuery);
      if (rs.first()) {
        result = rs.getObject(1);
        if (rs.wasNull()) {
          result = null;
        }
      }
    } finally {
      stmt.close();
    }
    return (T) result;
  }

  /**
   * Runs any statement and ignores whatever result it produces.
   */
  public void execute(String query, Object... args) throws SQLException {
    String myQuery;
    if (args.length > 0) {
      myQuery = SQL.format(query, args);
    } else {
      myQuery = query;
    }

    log.info(myQuery);
    Statement stmt = con.createStatement();
    try {
      stmt.execute(myQuery);
    } finally {
      stmt.close();
    }
  }

  /**
   * Returns the driver's count of affected rows.
   */
  public int executeUpdate(String query, Object... args) throws SQLException {
    String myQuery;
    if (args.length > 0) {
      myQuery = SQL.format(query, args);
    } else {
      myQuery = query;
    }

    log.info(myQuery);
    Statement stmt = con.createStatement();
    try {
      return stmt.executeUpdate(myQuery);
    } finally {
      stmt.close();
    }
  }

  /**
   * The caller owns the returned statement and must close it. Only the SQL text is logged here,
   * never the later bound values.
   */
  public PreparedStatement prepareStatement(String query) throws SQLException {
    log.info(query);
    return con.prepareStatement(query);
  }

  /**
   * Reads only the first row and returns null when there is none. Unlike the other query methods,
   * it always passes the text through SQL.format, even when args is empty.
   */
  public Object[] getRow(String query, Object... args) throws SQLException {
    Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    Object[] result;
    try {
      String myQuery = SQL.format(query, args);
      log.info(myQuery);
      ResultSet rs = stmt.executeQuery(myQuery);
      ResultSetMetaData rsm = rs.getMetaData();
      if (rs.first()) {
        int colCount = rs.getMetaData().getColumnCount();
        result = new Object[colCount];
        for (int col = 1; col <= colCount; col++) {
          if (rsm.getColumnType(col) == Types.ARRAY) {
            result[col - 1] = arrayValue(rs, col);
          } else {
            result[col - 1] = rs.getObject(col);
          }
        }
      } else {
        result = null;
      }
    } finally {
      stmt.close();
    }

    return result;
  }

  /** Transform the row to a key-value mapping.
   *
   * @param query the sql
   * @param args the optional args
   * @return a mapping from column name to value of the first row, or null if there is no row
   * @throws SQLException
   */
  public Map<String, Object> getRowMap(String query,
      Object... args) throws SQLException {
    // The LinkedHashMap keeps column order. A repeated column name keeps its first position but
    // holds the later column's value.
    String myQuery;
    if (args.length > 0) {
      myQuery = SQL.format(query, args);
    } else {
      myQuery = query;
    }

    Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

    try {
      log.info(myQuery);
      ResultSet rs = stmt.executeQuery(myQuery);
      ResultSetMetaData rsm = rs.getMetaData();
      Map<String, Object> result;
      if (rs.first()) {
        int colCount = rsm.getColumnCount();
        result = new LinkedHashMap<>();
        for (int col = 1; col <= colCount; col++) {
          if (rsm.getColumnType(col) == Types.ARRAY) {
            result.put(rsm.getColumnName(col), arrayValue(rs, col));
          } else {
            result.put(rsm.getColumnName(col), rs.getObject(col));
          }
        }
      } else {
        result = null;
      }

      return result;
    } finally {
      stmt.close();
    }
  }

  /**
   * True when the query returns at least one row.
   */
  public boolean exists(String query, Object... args) throws SQLException {
    String myQuery;
    if (args.length > 0) {
      myQuery = SQL.format(query, args);
    } else {
      myQuery = query;
    }

    Statement pstmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    try {
      log.info(myQuery);
      ResultSet r = pstmt.executeQuery(myQuery);
      return r.first();
    } finally {
      pstmt.close();
    }
  }

  public boolean existsValue(String table, String column, Object value) throws SQLException {
    // Positional format: %1$s is the table, %2$s is the column, used both in the select list and
    // in the WHERE clause, and %3$s is the value.
    return exists("SELECT %2$s FROM %1$s WHERE %2$s = %3$s", new NString(table), new NString(column), value);
  }

  /**
   * Builds one placeholder per argument. An InetAddress gets a cast, written as "::INET" in the
   * first position and "::TEXT::INET" in later ones, so (addr, 5, addr) yields "?::INET, ?,
   * ?::TEXT::INET".
   */
  public void executeFunction(String name, Object... args) throws SQLException {
    StringBuffer argsStr = new StringBuffer();
    if (args.length > 0) {
      argsStr.append("?");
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
    // The function name is joined into the call text as given, and only the arguments are bound.
    String query = "{ call " + name + "(" + argsStr + ") }";
    try (CallableStatement call = con.prepareCall(query);) {
      log.info("*** Params: " + Arrays.toString(args));
      log.info(query);
      for (int i = 0; i < args.length; i++) {
        // An address is bound as the text from getHostAddress, which the placeholder's cast then
        // converts.
        if (args[i] instanceof InetAddress) {
          String host = (args[i] == null) ? null : ((InetAddress) args[i]).getHostAddress();
          call.setObject(i + 1, host);
        } else {
          call.setObject(i + 1, args[i]);
        }
      }
      call.execute();
    }
  }

  /**
   * returnType is a java.sql.Types constant for the out parameter. Because the result takes index
   * 1, argument i is bound at index i + 2.
   */
  public Object executeFunction(int returnType, String name, Object... args) throws SQLException {
    StringBuffer argsStr = new StringBuffer();
    if (args.length > 0) {
      argsStr.append("?");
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
    String query = "{ ? = call " + name + "(" + argsStr + ") }";
    CallableStatement call = con.prepareCall(query);
    try {
      log.info("*** Params: " + Arrays.toString(args));
      log.info(query);
      call.registerOutParameter(1, returnType);
      for (int i = 0; i < args.length; i++) {
        if (args[i] instanceof InetAddress) {
          String host = (args[i] == null) ? null : ((InetAddress) args[i]).getHostAddress();
          call.setObject(i + 2, host);
        } else {
          call.setObject(i + 2, args[i]);
        }
      }
      call.execute();
      Object result = call.getObject(1);
      // Returns null when the function's result is SQL NULL.
      if (!call.wasNull()) {
        return result;
      }
      return null;
    } finally {
      call.close();
    }
  }

  public <T> T[] getArray(Class<T> arrayType, String query) throws SQLException {
    return getArray(arrayType, query, false);
  }

  /**
   * Collects the first column of every row. For String.class the value is read with getString;
   * otherwise getObject is used. SQL NULLs are skipped unless includeNull is true. Because
   * isBeforeFirst() is false for an empty result, no rows gives null rather than an empty array.
   */
  public <T> T[] getArray(Class<T> arrayType, String query, boolean includeNull) throws SQLException {
    boolean isString = arrayType == String.class;
    T[] result = null;
    Connection con = getConnection();
    Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    try {
      log.info(query);
      ResultSet rs = stmt.executeQuery(query);
      if (rs.isBeforeFirst()) {
        ArrayList<Object> cats = new ArrayList<>();
        while (rs.next()) {
          Object value;
          if (isString) {
            value = rs.getString(1);
          } else {
            value = rs.getObject(1);
          }

          if (!includeNull && rs.wasNull()) {
            continue;
          }
          cats.add(value);
        }
        // The typed array is created by reflection. A value that is not an instance of arrayType
        // makes toArray throw ArrayStoreException.
        result = cats.toArray((T[]) java.lang.reflect.Array.newInstance(arrayType, cats.size()));
      }
    } finally {
      stmt.close();
    }
    return result;
  }

  /**
   * First column of every row, with an unchecked cast. No rows gives Collections.emptyList(),
   * which cannot be modified, while a non-empty result is a mutable ArrayList.
   */
  public <T> List<T> getList(String query, Object... args) throws SQLException {
    Connection con = getConnection();
    try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
      String q = SQL.format(query, args);
      log.info(q);
      ResultSet rs = stmt.executeQuery(q);
      if (rs.isBeforeFirst()) {
        List<T> result = new ArrayList<>();
        while (rs.next()) {
          result.add((T) rs.getObject(1));
        }
        return result;
      } else {
        return Collections.emptyList();
      }
    }
  }

  /**
   * data alternates column and value, so ("a", 1, Col.B, 2) sets columns a and B. A key may be an
   * enum constant, which gives its name(), or a String. Any other key type throws
   * ClassCastException.
   */
  public void insert(String table, Object... data) throws SQLException {
    MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
    // An odd length is rejected before any column is added or any SQL runs.
    if (data.length % 2 != 0) {
      throw new IllegalArgumentException("Bad data format: array length must be a multiple 2");
    }
    for (int i = 0; i < data.length; i += 2) {
      if (data[i] instanceof Enum<?>) {
        g.put(((Enum<?>) data[i]).name(), data[i + 1]);
      } else {
        g.put((String) data[i], data[i + 1]);
      }
    }
    execute(g.makeQuery());
  }

  /**
   * The map's iteration order decides the column order in the generated insert.
   */
  public void insert(String table, Map<String, Object> data) throws SQLException {
    MInsertGenerator g = new MInsertGenerator(table, MInsertGenerator.Flavour.POSTGRES);
    for (Map.Entry<String, Object> e : data.entrySet()) {
      g.put(e.getKey(), e.getValue());
    }
    execute(g.makeQuery());
  }

  public int update(String table, Map<String, Object> data, String constraint) throws SQLException {
    return update(table, data, constraint, true);
  }

  /**
   * When updateNulls is false, null entries are left out, so {a=1, b=null} sets only a. constraint
   * is handed to the generator unchanged, and the method returns the affected row count.
   */
  public int update(String table, Map<String, Object> data, String constraint, boolean updateNulls) throws SQLException {
    SQLUpdateGenerator g = new SQLUpdateGenerator(table, "$STR$");
    for (Map.Entry<String, Object> e : data.entrySet()) {
      if (!updateNulls && (e.getValue() == null)) {
        continue;
      }
      g.addField(e.getKey(), e.getValue());
    }
    g.setConstraint(constraint);
    return executeUpdate(g.makeQuery());
  }

  /**
   * A call with (String, Map, String) resolves to the table overload above, because fixed-arity
   * methods are chosen before varargs ones.
   */
  public int update(String query, Object... args) throws SQLException {
    String myQuery;
    if (args.length > 0) {
      myQuery = SQL.format(query, args);
    } else {
      myQuery = query;
    }

    log.info(myQuery);
    Statement stmt = con.createStatement();
    try {
      return stmt.executeUpdate(myQuery);
    } finally {
      stmt.close();
    }
  }

  /**
   * Column 1 becomes the key and column 2 the value, so the query needs at least two columns. A
   * later duplicate key overwrites an earlier one, and HashMap keeps no row order. No rows gives
   * an empty map, not null.
   */
  public <K, V> Map<K, V> getMap(String query, Object... args) throws SQLException {
    try (Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
      String myQuery = args.length == 0 ? query : SQL.format(query, args);
      Map<K, V> result = new HashMap<>();

      log.info(myQuery);
      ResultSet rs = stmt.executeQuery(myQuery);
      ResultSetMetaData rsm = rs.getMetaData();
      if (rs.first()) {
        int colCount = rs.getMetaData().getColumnCount();
        // Rewinds after first() so the loop also reads the first row.
        rs.beforeFirst();
        while (rs.next()) {
          Object[] row = new Object[colCount];
          for (int col = 1; col <= colCount; col++) {
            if (rsm.getColumnType(col) == Types.ARRAY) {
              row[col - 1] = arrayValue(rs, col);
            } else {
              row[col - 1] = rs.getObject(col);
            }
          }
          result.put((K) row[0], (V) row[1]);
        }
      }
      return result;
    }
  }

  /**
   * Strips one known suffix, then passes the rest to Strings.prettyString.
   */
  public static String decorateColumnName(String s) {
    return Strings.prettyString(stripColumnSuffixes(s));
  }

  /**
   * Removes at most one suffix, testing "_c", "_p", "_timeint" and "_mm" in that order. For
   * example, "price_c" becomes "price" and "rate_p_c" becomes "rate_p". Other endings such as
   * "_json" are kept.
   */
  public static String stripColumnSuffixes(String s) {
    if (s.endsWith(CURRENCY_ENDING)) {
      s = s.substring(0, s.length() - CURRENCY_ENDING.length());
    } else if (s.endsWith(PERCENT_ENDING)) {
      s = s.substring(0, s.length() - PERCENT_ENDING.length());
    } else if (s.endsWith(TIMEINT_ENDING)) {
      s = s.substring(0, s.length() - TIMEINT_ENDING.length());
    } else if (s.endsWith(MEASURE_IN_MM_ENDING)) {
      s = s.substring(0, s.length() - MEASURE_IN_MM_ENDING.length());
    } else if (s.endsWith(MEASURE_IN_MM_ENDING)) {
      s = s.substring(0, s.length() - MEASURE_IN_MM_ENDING.length());
    }
    return s;

  }

  /**
   * Turns the SQLException that findColumn throws for an unknown name into an empty OptionalInt.
   * Otherwise it holds the 1-based index.
   */
  public static OptionalInt findColumn(ResultSet rs, String columnName) {
    try {
      return OptionalInt.of(rs.findColumn(columnName));
    } catch (SQLException e) {
      return OptionalInt.empty();
    }
  }

  /**
   * Name suffixes are checked before the JDBC type. "amount_c" is CURRENCY whatever its type,
   * while "score_p" becomes a percent type only for NUMERIC or DOUBLE; an INTEGER "score_p" falls
   * through to the switch and becomes INTEGER.
   */
  public static ColType convertSQLType(int t, String colName) {
    if (colName.endsWith(CURRENCY_ENDING)) {
      return ColType.CURRENCY;
    } else if (colName.endsWith(PERCENT_ENDING) && t == Types.NUMERIC) {
      return ColType.PERCENT_BIG_DECIMAL;
    } else if (colName.endsWith(PERCENT_ENDING) && t == Types.DOUBLE) {
      return ColType.PERCENT_DOUBLE;
    } else if (colName.endsWith(WEIGHT_ENDING)) {
      return ColType.WEIGHT;
    } else if (colName.endsWith("volume")) {
      return ColType.VOLUME;
    } else if (colName.endsWith(TIMEINT_ENDING)) {
      return ColType.TIMEINTERVAL;
    } else if (colName.endsWith(INTERVAL_ENDING)) {
      return ColType.INTERVAL;
    } else if (colName.endsWith(MEASURE_IN_MM_ENDING)) {
      return ColType.LENGTH_MM;
    }

    switch (t) {
      case Types.INTEGER:
        return ColType.INTEGER;

      case Types.BIGINT:
        return ColType.LONG;

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
        // Only text columns can be COLOR or JSON. The name must be exactly "color" or end in
        // "_color", so "watercolor" stays STRING; the same rule applies to "json" and "_json".
        if (colName.equals(COLOR_ENDING) || colName.endsWith("_" +
            COLOR_ENDING)) {
          return ColType.COLOR;
        } else if (colName.endsWith("_json") || colName.equals("json")) {
          return ColType.JSON;
        } else {
          return ColType.STRING;
        }

      case Types.FLOAT:
      case Types.REAL:
        return ColType.FLOAT;

      case Types.DOUBLE:
        return ColType.DOUBLE;

      case Types.NUMERIC:
        return ColType.BIGDECIMAL;

      case Types.BIT:
      case Types.BOOLEAN:
      // BINARY is mapped to BOOLEAN together with BIT and BOOLEAN.
      case Types.BINARY:
        return ColType.BOOLEAN;

      case Types.TIME:
        return ColType.TIME;

      case Types.DATE:
        return ColType.DATE;

      case Types.TIMESTAMP:
        return ColType.TIMESTAMP;

      case Types.ARRAY:
        return ColType.ARRAY;

      case Types.OTHER:
        return ColType.STRING;

      default:
        // The assert fires only when assertions are enabled; otherwise unknown types fall back to
        // STRING.
        assert false : "Unknown column type " + t + " on column " + colName;
        return ColType.STRING;
    }
  }

  public static String[] asKey(Class<? extends Enum<?>> key) {
    // Names of the enum constants in declaration order, so an enum {ID, NAME} gives ["ID",
    // "NAME"].
    String[] keyColumns = Arrays.stream(key.getEnumConstants()).map(Enum::name)
        .toArray(String[]::new);
    return keyColumns;
  }

}

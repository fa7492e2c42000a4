/*
 * Runs a single PostgreSQL SELECT and loads its rows into a data set, while rejecting every write:
 * save, nextValue and nextValueLong all fail. The SQL text comes from the getQuery function, which
 * is either a fixed string from setQuery or a builder installed by build or the static with
 * factories, and it is evaluated again against the data set on every fetch. getMetaData runs the
 * query with LIMIT 0 to learn column names, types, sizes and source tables, then initialises the
 * data set's metadata. getData runs the same query with the requested OFFSET and LIMIT and appends
 * each row. Both open a connection with getConnection(true) and call close() when done, even on
 * failure.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.sql.builder.Finisher;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Sql;
import uk.wellarix.mediamagic.common.sql.builder.SqlSelect;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Adapter for PostgreSQL that provides access to a query, the table fields are discovered
 * automatically.
 */
@SuppressWarnings("WeakerAccess")
public class ReadOnlyPgSQLQueryAdapter extends PgSQLDataAdapterBase {
    private static final Logger log = MLogger.log(ReadOnlyPgSQLQueryAdapter.class);

    /**
     * Produces the SQL text for a given adapter and data set; the default yields an empty string,
     * so setQuery or build must replace it before a fetch.
     */
    private BiFunction<ReadOnlyPgSQLQueryAdapter, DataSet, String> getQuery = (da, ds) -> "";
    /**
     * Only stored by setColumns and returned by getColumns; it starts as an empty immutable list.
     */
    private List<String> columns = List.of();

    public ReadOnlyPgSQLQueryAdapter(Connection con, String query) {
        this(con, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", query);
    }

    /**
     * No connection is passed; the base class gets only the pool name.
     */
    public ReadOnlyPgSQLQueryAdapter(String conName, String query) {
        this(null, conName, query);
    }

    public ReadOnlyPgSQLQueryAdapter(String query) {
        this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", query);
    }

    /**
     * Leaves the query unset; the with factories use this and then install a builder.
     */
    public ReadOnlyPgSQLQueryAdapter() {
        this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", null);
    }

    /**
     * A null query skips setQuery, which leaves the empty default query function in place.
     */
    private ReadOnlyPgSQLQueryAdapter(Connection con, String conName, String query) {
        super(con, conName);
        if (query != null) {
            setQuery(query);
        }
    }

    @Override
    public int nextValue(Connection con, String columnName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long nextValueLong(Connection con, String columnName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void save(Connection con, PersistentDataSet<?> ds) throws DataSetException {
        throw new DataSetException("Save is not allowed.");
    }

    @Override
    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    @Override
    public List<String> getColumns() {
        return columns;
    }

    /**
     * Wraps a builder that needs only the select; the adapter and data set are ignored.
     */
    public static ReadOnlyPgSQLQueryAdapter with(Function<SqlSelect, Finisher> select) {
        var da = new ReadOnlyPgSQLQueryAdapter();
        da.build((adapter, ds, s) -> select.apply(s));
        return da;
    }

    /**
     * Wraps a builder that also receives the data set being filled.
     */
    public static ReadOnlyPgSQLQueryAdapter with(BiFunction<DataSet, SqlSelect, Finisher> select) {
        var da = new ReadOnlyPgSQLQueryAdapter();
        da.build((adapter, ds, s) -> select.apply(ds, s));
        return da;
    }

    public static ReadOnlyPgSQLQueryAdapter with(QueryBuilder select) {
        var da = new ReadOnlyPgSQLQueryAdapter();
        da.build(select);
        return da;
    }

    /**
     * Evaluates the current query function on each call, so a builder-based query is rebuilt for
     * every fetch from the data set's state at that moment.
     */
    public String getQuery(DataSet ds) {
        var query = getQuery.apply(this, ds);
        Strings.requrireNonEmpty(query);
        return query;
    }

    /**
     * The text is checked once here and captured, so every later call returns the same string
     * whatever adapter or data set is passed.
     */
    public void setQuery(String query) {
        Strings.requrireNonEmpty(query);
        getQuery = (x, y) -> query;
    }

    /**
     * Each evaluation starts from a fresh SQLBuilder.query(), so nothing carries over between
     * fetches; the returned Finisher renders the text through asQuery.
     */
    public void build(QueryBuilder queryBuilder) {
        getQuery = (da, ds) -> {
            Sql q = SQLBuilder.query();
            var f = queryBuilder.build(da, ds, q);
            return f.asQuery();
        };
    }

    /**
     * Same as above for builders that need neither the adapter nor the data set.
     */
    public void build(QueryBuilderBase queryBuilder) {
        getQuery = (da, ds) -> {
            Sql q = SQLBuilder.query();
            var f = queryBuilder.build(q);
            return f.asQuery();
        };
    }

    /**
     * Adds OFFSET only when offset is positive and LIMIT whenever limit is zero or more, so a
     * negative limit means no limit. With offset 40 and limit 20 the text ends in OFFSET 40 LIMIT
     * 20; with offset 0 and limit 0 it ends in LIMIT 0, which returns columns but no rows.
     */
    @Override
    public ResultSet getResultSet(DataSet ds, Statement stmt, int offset, int limit) throws SQLException {
        log.trace("entry getResultSet(?,?,{},{})", offset, limit);
        getTaskProgress().updateMessage("Building Query");
        var sqlQuery = new StringBuilder(getQuery(ds));
        if (offset > 0) {
            sqlQuery.append(" OFFSET ").append(offset);
        }
        if (limit >= 0) {
            sqlQuery.append(" LIMIT ").append(limit);
        }
        log.info(sqlQuery.toString());
        getTaskProgress().updateMessage("Submitting request");
        var q = stmt.executeQuery(sqlQuery.toString());
        // Optional extra wait after execution; an interrupt during the sleep sets the thread's
        // interrupt flag again instead of being thrown.
        if (SIMULATE_QUERY_DELAY > 0) {
            try {
                Thread.sleep(SIMULATE_QUERY_DELAY);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
            }
        }
        return q;
    }

    /**
     * Retrieves raw data from the database into the data set.
     *
     * @param ds     The data set to fill
     * @param offset The row to start at
     * @param limit  The limit on the number of rows to return.
     * @throws DataSetException if a problem occurs
     */
    @Override
    public <Row extends PRow> void getData(PersistentDataSet<Row> ds, int offset, int limit) throws DataSetException {
        // The caller must not hold the data set's monitor while the query runs.
        assert !Thread.holdsLock(ds) : "Illegal monitor state on DataSet";
        // i is the absolute row index, starting at offset, so rows go to their place in the full
        // result; after the loop it equals offset plus the number of rows read.
        var i = offset;
        try {
            getTaskProgress().updateMessage("Connecting...");
            var connection = getConnection(true);
            try {
                getTaskProgress().updateMessage("Connection Established");
                // Scroll-insensitive so that beforeFirst below can reposition the cursor.
                var stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                try {
                    log.info("Requesting result set... " + offset);
                    var rs = getResultSet(ds, stmt, offset, limit);
                    log.info("Result set received...");
                    var md = ds.getMetaData();
                    rs.beforeFirst();
                    while (rs.next()) {
                        var value = ds.createNewRow();
                        getDataRow(value, rs, md);
                        ds.addRow(i, value);
                        i++;
                    }
                } finally {
                    // The statement is closed before the adapter's close(), and both steps run
                    // even if reading fails.
                    stmt.close();
                }
            } finally {
                close();
            }
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
        // Reached only after a successful read. For example, offset 100 with 25 rows read fires
        // (100, 125, limit).
        ds.fireRowsLoaded(offset, i, limit);
    }

    /**
     * Retrieves raw meta data from the database into the data set.
     *
     * @param ds The data set to fill
     * @throws DataSetException if a problem occurs
     */
    @Override
    public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) throws DataSetException {
        assert !Thread.holdsLock(ds) : "Illegal monitor state on DataSet";
        // Refuses to initialise again a data set that is already initialised, not read on demand
        // and holding rows.
        if (ds.isInitialised() && !ds.isReadOnDemand() && ds.getRowCount() > 0) {
            throw new DataSetException("Multiple initialisations " + ds.getClass().getName() + " INIT: " + ds.isInitialised() + " ROWS: " + ds.getRowCount() + " ROD: " + ds.isReadOnDemand());
        }
        // clear the tableMap
        Map<String, String> columnName2Table = getColumName2TableMap();
        // Cleared so that column-to-table entries from an earlier query do not remain.
        columnName2Table.clear();

        try {
            getTaskProgress().updateMessage("Connecting...");
            Function<String, String> columnNameConverter = getTableNameConverter();
            Connection connection = getConnection(true);
            try {
                getTaskProgress().updateMessage("Connection Established");
                try (Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    getTaskProgress().updateMessage("Fetching Meta Data");
                    // Offset 0 and limit 0 append LIMIT 0, so only the result's column metadata is
                    // needed, not its rows.
                    ResultSet rs = getResultSet(ds, stmt, 0, 0);
                    final ResultSetMetaData metaData = rs.getMetaData();
                    final int columnCount = metaData.getColumnCount();
                    final String[] columnNames = new String[columnCount];
                    final DataSet.ColType[] columnType = new DataSet.ColType[columnCount];
                    final int[] columnSize = new int[columnCount];
                    final int[] columnScale = new int[columnCount];
                    final boolean[] writable = new boolean[columnCount];

                    // JDBC columns are numbered from 1, while the arrays start at 0, hence i - 1.
                    for (int i = 1; i <= columnCount; i++) {
                        // If two columns share a name, the later one's table overwrites the
                        // earlier entry.
                        columnName2Table.put(metaData.getColumnName(i), metaData.getTableName(i));
                        writable[i - 1] = metaData.isWritable(i);
                        columnNames[i - 1] = metaData.getColumnName(i);
                        columnType[i - 1] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(metaData.getColumnType(i), metaData.getColumnName(i));
                        columnSize[i - 1] = metaData.getPrecision(i);
                        // A precision of zero or less is treated as unbounded size.
                        if (columnSize[i - 1] <= 0) {
                            columnSize[i - 1] = Integer.MAX_VALUE;
                        }
                        columnScale[i - 1] = metaData.getScale(i);
                        // A NUMERIC column that reports both precision and scale as zero gets size
                        // Integer.MAX_VALUE and scale Integer.MAX_VALUE / 2.
                        if (metaData.getColumnType(i) == Types.NUMERIC && (metaData.getPrecision(i) == 0 && metaData.getScale(i) == 0)) {
                            columnSize[i - 1] = Integer.MAX_VALUE;
                            columnScale[i - 1] = Integer.MAX_VALUE / 2;
                        }
                    }
                    // Second pass prefixes each column name with its table name, after that name
                    // goes through the converter, joined with a dot.
                    for (int i = 0; i < columnCount; i++) {
                        final String tableName = columnNameConverter.apply(metaData.getTableName(i + 1));
                        columnNames[i] = Strings.join(".", tableName, columnNames[i]);
                    }
                    // The data set's metadata is initialised first and then passed to the base
                    // class's init.
                    ds.getMetaData().init(columnNames, writable, columnType, columnSize, columnScale);
                    super.init(ds.getMetaData());
                }
            } finally {
                close();
            }
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    /**
     * Rows read by this adapter are never considered empty.
     */
    public boolean isEmptyRow(PRow r, DataSetMetaData md) {
        return false;
    }

    /**
     * Receives the adapter, the data set being filled and a fresh select, and returns the Finisher
     * whose asQuery text becomes the query.
     */
    @FunctionalInterface
    public interface QueryBuilder {
        Finisher build(ReadOnlyPgSQLQueryAdapter adapter, DataSet ds, SqlSelect select);
    }

    /**
     * Variant for builders that see only the select.
     */
    @FunctionalInterface
    public interface QueryBuilderBase {
        Finisher build(SqlSelect select);
    }
}

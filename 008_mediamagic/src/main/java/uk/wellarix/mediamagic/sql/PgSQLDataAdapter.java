/*
 * Loads rows of a table into a persistent data set through generated SELECT statements, and writes
 * changes back as INSERT, UPDATE and DELETE statements chosen by each row's state. Construction
 * fixes the source table, the selected fields and the key parameters. getMetaData reads column
 * descriptions from an empty result before getData pages rows in with OFFSET and LIMIT.
 * saveAll(ds) runs beforeSave hooks, saves this set and then, recursively, its children that need
 * saving on one connection, commits, and only then lets afterCommit reset row states and drop
 * deleted rows. The nested ReadOnly variant keeps loading but turns save into a no-op.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.Projector;
import uk.wellarix.mediamagic.common.data.Sortable;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLInsertGenerator;
import uk.wellarix.mediamagic.core.sql.SQLUpdateGenerator;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.user.UserManager;

/**
 * Query settings held in fields are read by buildLoadQuery each time it runs, so a setter call
 * takes effect on the next load or estimate.
 */
public class PgSQLDataAdapter
extends PgSQLDataAdapterBase {
    private static final Logger log = MLogger.log(PgSQLDataAdapter.class);

    /**
     * Named in the FROM clause of every load query, and also the write target unless
     * _writableTable is set.
     */
    private String tableName;
    /**
     * Null means writes go to tableName; see getWritableTable.
     */
    private String _writableTable = null;
    /**
     * -1 means no adapter-side limit. getData uses Math.max of this and the requested limit: -1
     * with a request of 50 gives LIMIT 50, while 100 with a request of 50 gives LIMIT 100.
     */
    private int _limit = -1;
    /**
     * Column expressions joined with ", " into the SELECT list in this order.
     */
    private List<String> _fields;
    /**
     * Extra WHERE text, appended in parentheses and ANDed after any key conditions.
     */
    private String _constraint;
    /**
     * The empty default means no GROUP BY clause.
     */
    private String[] _groupFields = new String[0];
    /**
     * When true, key columns come last in ORDER BY, after the Sortable columns and the explicit
     * order fields.
     */
    private boolean _orderByKey = true;
    /**
     * Stays null until addOrderField is called. Being a LinkedHashMap, it keeps ORDER BY columns
     * in the order they were added; re-adding a column changes its direction but not its position.
     */
    private Map<String,Sortable.SortOrder> _orderFields = null;

    /**
     * Uses no explicit connection and the default pool name. Arrays.asList on a null array throws
     * NullPointerException before any argument check.
     */
    public PgSQLDataAdapter(final String tName, final Object[] params, final String[] f) {
        this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, Arrays.asList(f));
    }

    public PgSQLDataAdapter(final Connection connection, final String tName, final Object[] params, final String[] fields) {
        this(connection, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, Arrays.asList(fields));
    }

    /**
     * Here the String is a connection name, not a table, and no explicit Connection is passed.
     */
    public PgSQLDataAdapter(final String connection, final String tName, final Object[] params, final String[] fields) {
        this(null, connection, tName, params, Arrays.asList(fields));
    }

    /**
     * The List variants pass the caller's list through and store it as the field list.
     */
    public PgSQLDataAdapter(final String tName, final Object[] params, final List<String> f) {
        this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, f);
    }

    public PgSQLDataAdapter(final Connection connection, final String tName, final Object[] params, final List<String> fields) {
        this(connection, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, fields);
    }

    public PgSQLDataAdapter(final String connection, final String tName, final Object[] params, final List<String> fields) {
        this(null, connection, tName, params, fields);
    }

    /**
     * All parameters may be null except for table name and fields
     *
     * @param connection override for default connection if required
     * @param conName override for default managed connection
     * @param tName table name
     * @param params key parameters
     * @param fields fields to select
     */
    protected PgSQLDataAdapter(final Connection connection, final String conName, final String tName, final Object[] params, final List<String> fields) {
        // Both the explicit connection and the connection name go to the base class, which owns
        // connection handling.
        super(connection, conName);
        setParameters(params);
        setFields(fields);
        setTableName(tName);
        // This loop runs before the check below, so a null list fails here with
        // NullPointerException. Only an empty list reaches the IllegalArgumentException.
        for (String field : fields) {
            addFieldMapping(field);
        }
        if (getFields() == null || getFields().size() == 0) {
            throw new IllegalArgumentException("The field parameter must not be null or empty");
        }
    }

    /**
     * Hook for subclasses to lock related data before saving; does nothing by default.
     *
     * @param con
     * @param ds
     * @throws DataSetException
     */
    public <Row extends PRow> void lockForUpdate(final Connection con, final PersistentDataSet<Row> ds) throws DataSetException {
    }

    /** {@inheritDoc} */
    @Override
    public <Row extends PRow> void saveAll(final PersistentDataSet<Row> ds) throws DataSetException {

        // Children's beforeSave hooks run before the parent's, and all of them run before a
        // connection is opened, so a hook that throws leaves the database untouched.
        final String[] childrenNames = ds.getAllChildren();
        for (String name : childrenNames) {
            ds.getChild(name).beforeSave();
        }
        ds.beforeSave();
        try {
            // The whole tree is written on this one connection and committed once. An exception
            // from any save skips commit and afterCommit, and close still runs.
            Connection con = getConnection(false);
            try {
                saveAll(con, ds);
                commit();
                // Runs only after commit returns, so in-memory row states change only when the
                // database write went through.
                afterCommit(ds);
            } finally {
                close();
            }
        } catch (SQLException e) {
            throw new DataSetException(e);
        }
    }

    /**
     * This set's rows are written before any child's rows, on the same connection. The updated
     * flag is cleared before the children are visited.
     */
    public void saveAll(final Connection con, final PersistentDataSet<?> ds) throws DataSetException {
        String[] childrenNames = ds.getAllChildren();
        save(con, ds);
        ds.setUpdated(false);
        for (String name : childrenNames) {
            DataSet child = ds.getChild(name);
            PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
            if (pChild != null && child.saveRequired()) {
                DataAdapter da = pChild.getDataAdapter();
                // Children using this adapter type share the caller's connection and transaction.
                // Other adapters save through their own saveAll, outside this connection.
                if (da instanceof PgSQLDataAdapter) {
                    ((PgSQLDataAdapter) da).saveAll(con, pChild);
                } else {
                    da.saveAll(pChild);
                }
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public int nextValue(final Connection con, final String columnName) throws IllegalArgumentException {
        try {
            // The sequence name is built from the writable table and the column: table orders with
            // column id gives orders_id_seq. A SQLException is rethrown as
            // IllegalArgumentException.
            return SQLUtils.nextval(con, getWritableTable() + '_' + columnName + "_seq");
        } catch (SQLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
	public <Row extends PRow> void getData(final PersistentDataSet<Row> ds, final int offset, final int limit) throws DataSetException {
        // i is the data-set index for the next row, starting at offset. After the loop it equals
        // offset plus the number of rows read, which fireRowsLoaded receives.
        int i = offset;
        try {
            getTaskProgress().updateMessage("Connecting...");
            Connection connection = getConnection(true);
            try {
                getTaskProgress().updateMessage("Connection Established");
                // A scroll-insensitive statement is needed because the result set is rewound with
                // beforeFirst.
                Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                try {
                    log.info("Requesting result set... " + offset);
                    // The larger of the adapter limit and the requested limit wins; with both at
                    // -1 the query has no LIMIT at all.
                    ResultSet rs = getResultSet(ds, stmt, offset, Math.max(getLimit(), limit));
                    log.info("Result set received...");
                    DataSetMetaData md = ds.getMetaData();
                    rs.beforeFirst();
                    while (rs.next()) {
                        Row value = ds.createNewRow();
                        getDataRow(value, rs, md);
                        ds.addRow(i, value);
                        ++i;
                    }

                } finally {
                    stmt.close();
                }
            } finally {
                close();
            }
        } catch (SQLException e) {
            throw new DataSetException(e);
        }

        // Fired only when loading completed without exception. With zero rows it reports the range
        // offset to offset.
        ds.fireRowsLoaded(offset, i, limit);

    }

    /** {@inheritDoc} */
    @Override
    public <Row extends PRow> void getMetaData(final PersistentDataSet<Row> ds) throws DataSetException {
        // Refuses to re-initialise a set that is already initialised, not read on demand, and
        // holding rows. A read-on-demand set, or one with no rows, passes.
        if(ds.isInitialised() && !ds.isReadOnDemand() && ds.getRowCount()>0) {
            throw new DataSetException("Multiple initialisations " + ds.getClass().getName() + " INIT: " + ds.isInitialised() + " ROWS: " + ds.getRowCount() + " ROD: " + ds.isReadOnDemand());
        }
        try {
            // NEXT_SEQ placeholders are replaced with sequence values before the query is built,
            // so the key constraint uses real values.
            checkAndUpdateParameters(ds.getMetaData().getKeyColumns());
            getTaskProgress().updateMessage("Connecting...");
            Connection connection = getConnection(true);
            try {
                getTaskProgress().updateMessage("Connection Established");
                try (Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    getTaskProgress().updateMessage("Fetching Meta Data");
                    // Offset 0 adds no OFFSET, and limit 0 adds " LIMIT 0", so the query returns
                    // no rows but still carries column metadata.
                    ResultSet rs = getResultSet(ds, stmt, 0, 0);
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    String[] columnNames = new String[columnCount];
                    DataSet.ColType[] columnType = new DataSet.ColType[columnCount];
                    int[] columnSize = new int[columnCount];
                    int[] columnScale = new int[columnCount];
                    boolean[] writable = new boolean[columnCount];

                    // JDBC columns are numbered from 1 and the arrays from 0, hence i-1.
                    for (int i = 1; i <= columnCount; ++i) {
                        writable[i-1] = metaData.isWritable(i);
                        columnNames[i-1] = metaData.getColumnName(i);
                        columnType[i-1] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(metaData.getColumnType(i), metaData.getColumnName(i));
                        columnSize[i-1] = metaData.getPrecision(i);
                        // A precision of zero or less is treated as unbounded size.
                        if (columnSize[i - 1] <= 0) {
                            columnSize[i-1] = Integer.MAX_VALUE;
                        }
                        columnScale[i-1] = metaData.getScale(i);
                        if ((metaData.getColumnType(i) == Types.NUMERIC) // If it is a free format number Column set the scale & size for weirdness in PgSQL numbers
                            && metaData.getPrecision(i) == 0 && metaData.getScale(i) == 0) {
                            // A NUMERIC column reporting precision 0 and scale 0 ends with size
                            // Integer.MAX_VALUE and scale 1073741823.
                            columnSize[i - 1] = Integer.MAX_VALUE;
                            columnScale[i - 1] = Integer.MAX_VALUE / 2;
                        }

                    }
                    ds.getMetaData().init(columnNames, writable, columnType, columnSize, columnScale);
                    init(ds.getMetaData()); // Call Init for sub classes to retrieve any additional data
                }
            } finally {
                close();
            }
        } catch (SQLException e) {
            throw new DataSetException(e);
        }

    }

    /**
     * Per-row hook that does nothing by default; any exception it throws is wrapped by saveRow in
     * a DataSetException.
     */
    public void lockForUpdate(final Statement stmt, final DataSetMetaData md, final PRow row) throws Exception {
    }

    /**
     * The row state chooses the statements. INSERT inserts unless isEmptyRow says otherwise,
     * UPDATE updates, DELETE deletes, and UPDATE_THEN_DELETE updates and then deletes. Any other
     * state writes nothing. A SQLException is rethrown with the row's original keys and the
     * writable table.
     */
    public void saveRow(Statement stmt, DataSetMetaData md, PRow row) throws DataSetException, SQLException {
        try {
            try {
                lockForUpdate(stmt, md, row);
            } catch (Exception e) {
                throw new DataSetException(e);
            }

            if (row.getState() == PersistentDataSet.RowState.INSERT) {
                if (!isEmptyRow(row, md)) {
                    boolean inserted = insert(stmt, md, row);
                    if (inserted) {
                        // The action is recorded through the inherited log method only when a
                        // statement was actually executed.
                        log(stmt, getWritableTable(), row.getOriginalKeys(), "INSERT");
                    }
                }
            } else if (row.getState() == PersistentDataSet.RowState.UPDATE || row.getState() == PersistentDataSet.RowState.UPDATE_THEN_DELETE) {
                boolean updated = update(stmt, md, row);
                if (updated) {
                    log(stmt, getWritableTable(), row.getOriginalKeys(), "UPDATE");
                }
            }
            // This is a separate if rather than an else, so UPDATE_THEN_DELETE reaches it after
            // its update.
            if (row.getState() == PersistentDataSet.RowState.DELETE || row.getState() == PersistentDataSet.RowState.UPDATE_THEN_DELETE) {
                boolean deleted = delete(stmt, md, row);
                if (deleted) {
                    log(stmt, getWritableTable(), row.getOriginalKeys(), "DELETE");
                }
            }
        } catch(SQLException e) {
            log.error("Error on {}", Arrays.toString(row.getOriginalKeys()));
            throw new DataSetException(e, row.getOriginalKeys(), getWritableTable());
        }
    }

    /**
     * By default no row counts as empty, so every INSERT-state row is passed to insert. Subclasses
     * can override this to skip blank rows.
     */
    public <Row extends PRow> boolean isEmptyRow(final Row r, final DataSetMetaData md) {
        return false;
    }

    /**
     * Holds the data set's monitor while the rows are iterated, so other code synchronizing on the
     * same set waits.
     */
    public <Row extends PRow> void save(final Connection con, final PersistentDataSet<Row> ds) throws DataSetException {
        synchronized(ds) {

            // The set-level lock hook runs before any row statement.
            lockForUpdate(con, ds);

            Iterator<Row> rows = ds.getRows();
            DataSetMetaData md = ds.getMetaData();
            try {
                // One Statement is reused for every row and closed in the finally block.
                Statement stmt = con.createStatement();
                try {
                    while(rows.hasNext()) {
                        Row row = rows.next();
                        saveRow(stmt, md, row);
                    }
                    // The after-save callback runs once all rows are written, on the same
                    // connection and before commit.
                    if (getOnAfterSave() != null) {
                        getOnAfterSave().onSave(con);
                    }

                } finally {
                    stmt.close();
                }
            } catch (SQLException e) {
                throw new DataSetException(e);
            }
        }
    }

    /**
     * Only do this after a successful commit
     * @param ds
     */
    public void afterCommit(final PersistentDataSet<? extends PRow> ds) {
        // Rows saved as DELETE or UPDATE_THEN_DELETE are removed through the iterator. Every other
        // row becomes UPDATE, has its updated flags cleared and its key refreshed via updateKey.
        DataSetMetaData md = ds.getMetaData();
        Iterator<? extends PRow> rows = ds.getRows();
        while (rows.hasNext()) {
            PRow row = rows.next();
            if (row.getState() == PersistentDataSet.RowState.DELETE || row.getState() == PersistentDataSet.RowState.UPDATE_THEN_DELETE) {
                rows.remove();
            } else {
                // Inserted rows become UPDATE here, so a later save issues an UPDATE for them
                // rather than a second INSERT.
                row.setState(PersistentDataSet.RowState.UPDATE);
                row.resetUpdated();
                row.updateKey(md);
            }

        }
        // Picks children the same way saveAll does, but only children backed by this adapter type
        // get afterCommit; others are left as they are.
        for (String name : ds.getAllChildren()) {
            DataSet child = ds.getChild(name);
            PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
            if (pChild != null && child.saveRequired()) {
                DataAdapter da = pChild.getDataAdapter();
                if (da instanceof PgSQLDataAdapter) {
                    ((PgSQLDataAdapter) da).afterCommit(pChild);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String decorateColumnName(final String columnName) {
        return uk.wellarix.mediamagic.core.sql.SQLUtils.decorateColumnName(columnName);
    }



    /**
     * Parameters line up with key columns by position. Each entry identical to NEXT_SEQ is
     * replaced with nextValue for the key column at the same index, and the array is stored back.
     */
    private void checkAndUpdateParameters(final String[] keyColumns) throws DataSetException {
        Object[] params = getParameters();
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            if (params[i] == NEXT_SEQ) {
                params[i] = nextValue(keyColumns[i]);
            }
        }
        setParameters(params);
    }

    /**
     * Builds the load query, logs it and executes it on the given statement. The caller owns the
     * statement and therefore the returned result set.
     */
    public ResultSet getResultSet(final DataSet ds, final Statement stmt, final int offset, final int limit) throws SQLException {
        log.atTrace().addArgument(offset).addArgument(limit).log("entry getResultSet({},{})");

        getTaskProgress().updateMessage("Building Query");
        String sqlQuery = buildLoadQuery(stmt, ds, offset, limit);
        log.info(sqlQuery);

        getTaskProgress().updateMessage("Submitting request");
        ResultSet q = stmt.executeQuery(sqlQuery);

        // When the delay is positive, the thread sleeps that many milliseconds. An interrupt
        // restores the interrupt flag, and the result is still returned.
        if (SIMULATE_QUERY_DELAY > 0) {
            try {
                Thread.sleep(SIMULATE_QUERY_DELAY);
            } catch (InterruptedException e) {
                // Restore interrupted status.
                Thread.currentThread().interrupt();
            }
        }

        return q;
    }

    /** {@inheritDoc} */
    @Override
    public <Row extends PRow> int getRowCountEstimate(final PersistentDataSet<Row> ds) throws DataSetException {
        // Returns -1 when a SQLException occurs. It returns 1 when the plan has no first row or
        // the row count cannot be parsed as an integer.
        int estimate = 1;
        try {
            Connection con = getConnection(true);
            try {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // -1 for both offset and limit adds no OFFSET and no LIMIT, so the estimate covers
                // the whole constrained query.
                String query = "explain " + buildLoadQuery(stmt, ds, -1, -1);

                log.info(query);
                try {
                  ResultSet rs = stmt.executeQuery(query);
                  if (!rs.first()) {
                      return 1;
                  }
                  // Plan line, e.g. "Aggregate  (cost=1.02..1.03 rows=1 width=24)"
                  String meta = rs.getString(1);
                  // Tracing the sample line: rowIndex points at "rows=", the substring starts five
                  // characters later and ends at the next space, giving "1".
                  int rowIndex = meta.indexOf("rows=");
                  String rows = meta.substring(rowIndex + 5, meta.indexOf(" ", rowIndex));

                  try {
                      return Integer.valueOf(rows);
                  } catch (NumberFormatException e) {
                      log.error(MLogger.formatException(e));
                      return 1;
                  }

                } finally {
                    stmt.close();
                }

            } finally {
                close();
            }
        } catch (SQLException e) {
            log.error(MLogger.formatException(e));
            estimate = -1;
        }
        return estimate;
    }



    /**
     * Builds the WHERE text from the row's original keys. With keys id=7 and code=null it yields
     * "id = E'7' AND code IS NULL", after deleting the first five characters, " AND ".
     */
    protected String createRowConstraint(final DataSetMetaData md, final PRow row) {
        String[] KEY = md.getKeyColumns();
        Object[] keys = row.getOriginalKeys();
        StringBuilder constraint = new StringBuilder();
        for (int i = 0; i < KEY.length; i++) {
            constraint.append(" AND ").append(KEY[i]);
            constraint.append(keys[i] == null ? " IS NULL" : " = E'" + SQL.escape(keys[i] + "") + "'");
        }
        constraint.delete(0, 5);
        return constraint.toString();
    }

    /**
     * Returns false for a null row or when nothing qualifies. Otherwise it issues one UPDATE for
     * the writable, changed columns, matched by original keys, and returns true.
     */
    protected boolean update(final Statement stmt, final DataSetMetaData md, final PRow row) throws SQLException, DataSetException {
        if (row == null) {
            return false;
        }
        String myTableName = getWritableTable();

        boolean updateRequired = false;
        SQLUpdateGenerator update = new SQLUpdateGenerator(myTableName, "$STR$");

        update.setConstraint(createRowConstraint(md, row));
        for (String colName : md.getColumnsList()) {
            // The four audit columns are skipped even when changed, because they are filled below.
            if (row.isUpdated(colName)
                && (md.isWriteable(colName)
                        && !"stamp".equals(colName)
                        && !"updated_at".equals(colName)
                        && !"updated_by".equals(colName)
                        && !"terminal".equals(colName)
                    )) {
                String value = toSQLString(colName, row.getValue(colName));
                update.addField(colName, value);
                updateRequired = true;
            }
        }

        // Audit columns are added only when a real change exists. A row with only name changed, on
        // a table with stamp and updated_by, gives SET name, stamp = now(), updated_by = current
        // user. terminal is filled only when the row's own value is blank.
        if (updateRequired) {
            if (md.columnExists("stamp") && md.isWriteable("stamp")) {
                update.addExpression("stamp", "now()");
            }
            if (md.columnExists("updated_at") && md.isWriteable("updated_at")) {
                update.addExpression("updated_at", "now()");
            }
            if (md.columnExists("updated_by") && md.isWriteable("updated_by")) {
                update.addField("updated_by", UserManager.getUser());
            }
            if (md.columnExists("terminal") && md.isWriteable("terminal") && Strings.isBlank((String)row.getValue("terminal"))) {
                update.addField("terminal", LicenseQuery.getUID());
            }
            String query = update.makeQuery();
            log.info(query);
            stmt.execute(query);
            return true;
        }
        return false;
    }

    /**
     * Key columns are included even when unchanged, so the row's key values are written.
     * updated_by and terminal are skipped in the loop and added afterwards whenever the column
     * exists, without a writability check. stamp and updated_at are not excluded here.
     */
    protected  boolean insert(final Statement stmt, final DataSetMetaData md, final PRow row) throws SQLException {
        if (row == null) {
            return false;
        }
        String myTableName = getWritableTable();

        boolean updateRequired = false;
        SQLInsertGenerator insert = new SQLInsertGenerator(myTableName, "$STR$");

        for (String colName : md.getColumnsList()) {
            if ((row.isUpdated(colName) || md.isKeyColumn(colName))
                    && (md.isWriteable(colName)
                            && !"updated_by".equals(colName)
                            && !"terminal".equals(colName))) {
                String value = toSQLString(colName, row.getValue(colName));
                insert.addField(colName, value);
                updateRequired = true;
            }
        }

        if (updateRequired) {
            if (md.columnExists("updated_by")) {
                insert.addField("updated_by", UserManager.getUser());
            }
            if (md.columnExists("terminal")) {
                insert.addField("terminal", LicenseQuery.getUID());
            }
            String query = insert.makeQuery();
            log.info(query);
            stmt.execute(query);
            return true;
        }
        return false;
    }

    /**
     * Builds DELETE with the original-key constraint and returns true once the statement runs,
     * whatever the number of affected rows.
     */
    protected boolean delete(final Statement stmt, final DataSetMetaData md, final PRow row) throws SQLException, DataSetException {
        String myTableName = getWritableTable();

        String rowConstraint = createRowConstraint(md, row);
        String sqlQuery = "DELETE FROM " + myTableName + " WHERE " + rowConstraint + ";";
        log.info(sqlQuery);
        stmt.execute(sqlQuery);
        return true;
    }

    /**
     * Builds the SELECT query used to load the data set.
     *
     * @param stmt
     * @param ds
     * @param offset rows to skip, ignored unless positive
     * @param limit maximum rows, ignored if negative
     * @return the query
     * @throws SQLException
     */
    public String buildLoadQuery(final Statement stmt, final DataSet ds, final int offset, final int limit) throws SQLException {
        // Assembles SELECT fields FROM table, then WHERE, GROUP BY, ORDER BY, OFFSET and LIMIT,
        // each part omitted when empty.
        String[] KEY = ds.getMetaData().getKeyColumns();
        String constraint = buildConstraint(stmt, ds);
        if (constraint.length() > 0) {
            constraint = " WHERE " + constraint;
        }

        // GROUP BY - Use getter for allow override for effective columns (tableName is not nessesarily effective)
        StringBuilder groupBy = new StringBuilder();
        for (String k : getGroupFields()) {
            groupBy.append(", ").append(k);
        }
        if (groupBy.length() > 0) {
            groupBy.delete(0, 2);
            groupBy.insert(0, " GROUP BY ");
        }

        // ORDER BY
        StringBuilder orderBy = new StringBuilder();
        // Sortable columns come first in ORDER BY, then the adapter's order fields, then the keys.
        // A column named in more than one place appears more than once.
        if (ds instanceof Sortable) { // Prioritise Sortable over any other order by
            Sortable sortable = (Sortable) ds;
            for (String k : sortable.getSortColumns()) {
                String orderDir = sortable.getOrderFieldDirection(k) == Sortable.SortOrder.ASCENDING ? "ASC" : "DESC";
                orderBy.append(", ").append(k).append(" ").append(orderDir);
            }

        }
        for (String k : getOrderFields()) {
            String orderDir = getFieldSortOrder(k) == Sortable.SortOrder.ASCENDING ? "ASC" : "DESC";
            orderBy.append(", ").append(k).append(" ").append(orderDir);
        }
        if (isOrderByKey() && KEY != null) {
            for (String k : KEY) {
                orderBy.append(", ").append(k);
            }
        }
        if (orderBy.length() > 0) {
            orderBy.delete(0, 2);
            orderBy.insert(0, " ORDER BY ");
        }

        // SELECT FIELDS Use getter to allow override for effective columns
        StringBuilder selectFields = new StringBuilder();
        for (String name : getFields()) {
            selectFields.append(", " + name);
        }
        selectFields.delete(0, 2);

        // Offset 0 with limit 50 gives " LIMIT 50"; offset 100 with limit 50 gives " OFFSET 100
        // LIMIT 50"; -1 and -1 give an empty string.
        String limitCond = (offset > 0 ? " OFFSET " + offset : "") + (limit >= 0 ? " LIMIT " + limit : "");


        // Fields id and name on table items, key id, parameter 5 and limit 10 give "SELECT id,
        // name FROM items WHERE id=E'5' ORDER BY id LIMIT 10;".
        String sqlQuery = "SELECT " + selectFields + " FROM " + getTableName() + constraint + groupBy + orderBy + limitCond + ";";
        return sqlQuery;
    }

    /**
     * Replicates parameter constraints without query access, only for underlying fields not Projections etc, so must be overridden in any class
     * using
     *
     * @param ds
     * @return
     */
    public String buildConstraintUnsafe(final DataSet ds) throws Exception {
        // The null Statement is passed through to getProjectConstraintString when the data set is
        // a Projector.
        return buildConstraint(null, ds);
    }

    protected String buildConstraint(final Statement stmt, final DataSet ds) throws SQLException {
        // Parameters match key columns by position, and entries equal to DataSet.IGNORE are
        // skipped. With keys {id, type} and parameters {5, IGNORE} the result is "id=E'5'". With a
        // null array, or all entries IGNORE, no key condition is added.
        String[] KEY = ds.getMetaData().getKeyColumns();
        Object keys[] = getParameters();
        boolean keysExist = false;
        if (keys != null) {
            for (Object k : keys) {
                if (k != DataSet.IGNORE) {
                    keysExist = true;
                    break;
                }
            }
        }
        StringBuilder constraint = new StringBuilder();
        if (keysExist) {
            for (int i = 0; i < KEY.length; i++) {
                if (keys[i] != DataSet.IGNORE) {
                    constraint.append(" AND ").append(KEY[i]).append("=");
                    if (keys[i] == null) {
                        constraint.append("null");
                    } else {
                        constraint.append("E'").append(SQL.escape(keys[i] + "")).append("'");
                    }
                }
            }
            constraint.delete(0, 5);
        }

        // The extra constraint is wrapped in parentheses, so an OR inside it cannot bind with the
        // key conditions.
        String extraCst = getConstraint();
        if (extraCst != null && extraCst.length() > 0) {
            constraint.append(constraint.length() > 0 ? " AND " : "");
            constraint.append("(");
            constraint.append(extraCst);
            constraint.append(")");
        }

        // A Projector data set adds its own criteria the same way, ANDed in parentheses after
        // everything else.
        if (ds instanceof Projector) {
            Projector projector = (Projector) ds;
            String projectCst = getProjectConstraintString(stmt, projector.getProjectConstraint());
            if (projectCst != null && projectCst.length() > 0) {
                constraint.append(constraint.length() > 0 ? " AND " : "");
                constraint.append("(");
                constraint.append(projectCst);
                constraint.append(")");
            }
        }

        return constraint.toString();
    }

    /**
     * Limit imposed by the query, -1 for none. Loading uses the larger of this and the requested limit.
     *
     * @return the limit
     */
    public synchronized int getLimit() {
        return _limit;
    }

    public synchronized void setLimit(final int limit) {
        _limit = limit;
    }

    public synchronized String getConstraint() {
        return _constraint;
    }

    public synchronized void setConstraint(final String constraint) {
        _constraint = constraint;
    }

    public synchronized String[] getGroupFields() {
        return _groupFields;
    }

    /**
     * Calling this with no arguments stores an empty array, which removes the GROUP BY clause.
     */
    public synchronized void setGroupFields(final String... groupFields) {
        _groupFields = groupFields;
    }

    public synchronized boolean isOrderByKey() {
        return _orderByKey;
    }

    public synchronized void setOrderByKey(final boolean orderByKey) {
        _orderByKey = orderByKey;
    }

    /**
     * final, so the constructor's calls to these setters and getters cannot reach a subclass
     * override.
     */
    public final synchronized List<String> getFields() {
        return _fields;
    }

    public final synchronized void setFields(final List<String> fields) {
        this._fields = fields;
    }

    /**
     * Falls back to the read table when no separate write table has been set.
     */
    public synchronized String getWritableTable() {
        if (_writableTable == null) {
            return getTableName();
        }
        return _writableTable;
    }

    public synchronized String getTableName() {
        return tableName;
    }

    public final synchronized void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public synchronized void setWritableTable(final String writableTable) {
        _writableTable = writableTable;
    }

    /**
     * Resetting to null makes getOrderFields return an empty array.
     */
    public synchronized void clearOrderBy() {
        if (_orderFields != null) {
            _orderFields = null;
        }
    }

    /**
     * The map is created on first use, sized for two entries.
     */
    public synchronized void addOrderField(final String columnName, final Sortable.SortOrder order) {
        if (_orderFields == null) {
            _orderFields = new LinkedHashMap<String, Sortable.SortOrder>(2);
        }
        _orderFields.put(columnName, order);
    }

    public synchronized String[] getOrderFields() {
        if (_orderFields == null)
            return new String[0];
        return _orderFields.keySet().toArray(new String[_orderFields.size()]);
    }

    /**
     * buildLoadQuery calls this only for names taken from getOrderFields, which are always keys of
     * a non-null map.
     */
    public synchronized Sortable.SortOrder getFieldSortOrder(final String field) {
        return _orderFields.get(field);
    }

    /**
     * The default ignores the statement and delegates to the base class; overrides receive the
     * statement in case they need to query.
     */
    protected String getProjectConstraintString(final Statement stmt, final List<RowCriterion<?>> rcs) throws SQLException {
        return super.getProjectConstraintString(rcs);
    }

    @Override
    public String toString() {
        // Debug text showing both the read table and the write table.
        return "\nTable          : " + tableName + "\nWritable Table : " + getWritableTable();
    }

    /**
     * Per-column hook for subclasses; the default ignores the column name.
     */
    protected String toSQLString(final String columnName, final Object value) {
        return toSQLString(value);
    }

    /**
     * Converts a value to its SQL string form; null stays null.
     *
     * @param value
     * @return the SQL string
     */
    public static String toSQLString(final Object value) {
        // Checks order matters: java.sql.Date, Time and Timestamp all extend java.util.Date, so
        // they are matched first and converted with toString, with an empty result becoming null.
        // Any other java.util.Date is rejected. Booleans become TRUE or FALSE, and numbers and
        // strings are used as given.
        String result;
        if (value == null) {
            result = null;
        } else if (value instanceof Date) {
            result = value.toString();
            result = result.length() > 0 ? result : null;
        } else if (value instanceof Time) {
            result = value.toString();
            result = result.length() > 0 ? result : null;
        } else if (value instanceof Timestamp) {
            result = value.toString();
            result = result.length() > 0 ? result : null;
        } else if (value instanceof java.util.Date) {
            // With assertions enabled this throws AssertionError instead of the
            // IllegalArgumentException below.
            assert(false) : "java.util.Date is no longer supported use Timestamp instead - " + value;
            throw new IllegalArgumentException("java.util.date is no longer supported.");

        } else if (value instanceof Boolean) {
            result = ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        } else if (value instanceof Number) {
            result = ((Number) value).toString();
        } else if (value instanceof String) {
            result = (String) value;
        } else if (value.getClass().isArray()) {
            // Object arrays become the SQL.commaSepDouble output wrapped in braces.
            return "{" + SQL.commaSepDouble((Object[]) value) + "}";
        } else if (value.getClass().isEnum()) {
            return value.toString(); // It's a string (Don't add quotes it will go in later)
        } else {
            // Unsupported types fail only when assertions are enabled; otherwise toString is used.
            assert(false) : "The class " + value.getClass().getName() + " is not supported by SQLTableModel.getSQLString";
            result = value.toString();
        }
        return result;

    }


    /**
     * Same as its parent except that save does nothing.
     */
    public static class ReadOnly extends PgSQLDataAdapter {

        public ReadOnly(final Connection connection, final String tName, final Object[] params, final List<String> fields) {
            super(connection, tName, params, fields);
        }

        public ReadOnly(final Connection connection, final String tName, final Object[] params, final String[] fields) {
            super(connection, tName, params, fields);
        }

        public ReadOnly(final Connection connection, final String conName, final String tName, final Object[] params, final List<String> fields) {
            super(connection, conName, tName, params, fields);
        }

        public ReadOnly(final String tName, final Object[] params, final List<String> f) {
            super(tName, params, f);
        }

        public ReadOnly(final String tName, final Object[] params, final String[] f) {
            super(tName, params, f);
        }

        public ReadOnly(final String connection, final String tName, final Object[] params, final List<String> fields) {
            super(connection, tName, params, fields);
        }

        public ReadOnly(final String connection, final String tName, final Object[] params, final String[] fields) {
            super(connection, tName, params, fields);
        }

        /**
         * Only writing is disabled. saveAll still runs the beforeSave hooks, recurses into the
         * children, commits, and lets afterCommit reset row states.
         */
        @Override
        public <Row extends PRow> void save(final Connection con, final PersistentDataSet<Row> ds) throws DataSetException {
        }
    }

}

package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.PersistentDataSet.RowState;
import uk.wellarix.mediamagic.common.data.Projector;
import uk.wellarix.mediamagic.common.data.Sortable;
import uk.wellarix.mediamagic.common.data.Sortable.SortOrder;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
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

public class PgSQLDataAdapter extends PgSQLDataAdapterBase
{
    private static final Logger log = MLogger.log(PgSQLDataAdapter.class);

    /** The name of the main table for this data adapter */
    private String tableName;
    /**
     * An optional table for inserts and updates - default is to use the
     * tableName
     */
    private String _writableTable;
    /** A limit on the number of any retrived rows, -1 means no limit */
    private int _limit = -1;
    /** The list of fields that this data adapter supports */
    private List<String> _fields;
    /** A selection constraint for the fields */
    private String _constraint;
    /** Feilds to GROUP BY */
    private String[] _groupFields = {};

    /**
     * Flag to indicate that the data should be returned sorted by the primary
     * keys fields
     */
    private boolean _orderByKey = true;

    /** A number of order fields, in the order of preference */ 
    private Map<String, SortOrder> _orderFields = null;
    
    private boolean sendBatchQueries = false;    

    @SuppressWarnings("javadoc")
    public PgSQLDataAdapter(String tName, Object[] params, String[] f)
    {
        // Constructors without a connection name use the default pool name.
        this((Connection)null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, Arrays
                .asList(f));

    }

    @SuppressWarnings("javadoc")
    public PgSQLDataAdapter(Connection connection, String tName, Object[] params, String[] fields)
    {
        this(connection, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, Arrays
                .asList(fields));

    }

    @SuppressWarnings("javadoc")
    public PgSQLDataAdapter(String connection, String tName, Object[] params, String[] fields)
    {
        this((Connection) null, connection, tName, params, Arrays.asList(fields));
    }

    @SuppressWarnings("javadoc")
    public PgSQLDataAdapter(String tName, Object[] params, List<String> f)
    {
        this((Connection) null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, f);
    }

    @SuppressWarnings("javadoc")
    public PgSQLDataAdapter(Connection connection, String tName, Object[] params, List<String> fields)
    {
        this(connection, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", tName, params, fields);
    }

    @SuppressWarnings("javadoc")
    public PgSQLDataAdapter(String connection, String tName, Object[] params, List<String> fields)
    {
        this((Connection) null, connection, tName, params, fields);
    }

    @SuppressWarnings("javadoc")
    protected PgSQLDataAdapter(Connection connection, String conName, String tName, Object[] params,
        List<String> fields)
    {
        super(connection, conName);

        setParameters(params);
        setColumns(fields);
        setTableName(tName);

        // An empty column list is rejected after the columns have been stored.
        if (getColumns() == null || getColumns().size() == 0)
            throw new IllegalArgumentException("The field parameter must not be null or empty");
    }

    /**
     * A callback to notify the dataadapter before the database is going to be
     * updated The implementation can lock all affected rows in the database or
     * acquire any other lock that is required.
     *
     * @param <Row>
     * @param ds dataset
     * @param con an open connection to the database with an ongoing transaction for
     *        that has not been committed yet.
     *
     * @exception DataSetException
     *                if an error occurs
     */
    public <Row extends PRow> void lockForUpdate(Connection con, PersistentDataSet<Row> ds)
        throws DataSetException
    {

    }


    /**
     * Save the entire provider
     *
     * @param con an open connection
     * @param ds the dataset to save
     *
     * @throws DataSetException
     *             when an error occurs
     */
    @Override
    public void saveAll(Connection con, PersistentDataSet<?> ds) throws DataSetException
    {
        // Parent rows are saved before children. Children with a PgSQLDataAdapter reuse the same
        // connection; other adapters save through their own saveAll without it.
        String[] children = ds.getAllChildren();

        save(con, ds);
        // The parent is marked not updated before the children are saved.
        ds.setUpdated(false);

        for (String name:children)
            {
            DataSet child = ds.getChild(name);
            PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
            if (pChild != null && child.saveRequired())
                {
                DataAdapter da = pChild.getDataAdapter();
                if (da instanceof PgSQLDataAdapter)
                    {
                    ((PgSQLDataAdapter) da).saveAll(con, pChild);
                    }
                else
                    {
                    da.saveAll(pChild);
                    }
                }
            }
    }

    /**
     * Return the next value in the sequence called 'tablename'_'columnname'_seq,
     * where the table is the writable table.
     *
     * @param con an open connection
     * @param columnName name of sequence field
     *
     * @return the next value in the 'tablename'_'fieldname'_seq
     *
     * @throws SQLException
     *             on error
     *
     * @see SQLBuilder#nextval(String)
     */
    @Override
    public int nextValue(Connection con, String columnName) throws SQLException
    {
        // Sequence name example: writable table "orders" and column "id" give "orders_id_seq". The
        // cast narrows to int, so sequences past Integer.MAX_VALUE need nextValueLong.
        return (int) SQLBuilder.create(con).nextval(getWritableTable() + "_" + columnName + "_seq");
    }

    /**
     * Return the next value in the sequence called 'tablename'_'columnname'_seq,
     * where the table is the writable table.
     *
     * @param con an open connection
     * @param columnName name of sequence field
     *
     * @return the next value in the 'tablename'_'fieldname'_seq
     *
     * @throws SQLException
     *             on error
     *
     * @see SQLBuilder#nextval(String)
     */
    @Override
    public long nextValueLong(Connection con, String columnName) throws SQLException
    {
        return SQLBuilder.create(con).nextval(getWritableTable() + "_" + columnName + "_seq");
    }

    /**
     * Populates the supplied PersistentDataSet with data.
     *
     * @param <Row>
     * @param ds
     *            A PersistentDataSet to populate
     * @param offset
     *            Offset in the PersistentDataSet to begin populating
     * @param limit
     *            Maximum number of rows to load; the larger of this and the
     *            adapter's limit is used.
     * @exception DataSetException
     *                if an error occurs
     */
    @Override
    public <Row extends PRow> void getData(PersistentDataSet<Row> ds, int offset, int limit)
        throws DataSetException
    {
        int i = offset;
        try
        {
            getTaskProgress().updateMessage("Connecting...");
            Connection connection = getConnection(true); // Create a connection
            try
            {
                getTaskProgress().updateMessage("Connection Established");
                // Create a scrollable cursor statement
                 Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                     ResultSet.CONCUR_READ_ONLY);
                try
                {
                    // Execute the SQL SELECT and get a result set.
                    log.info("Requesting result set... " + offset);
                    // A negative value means no limit, so the larger value wins. An adapter limit
                    // of -1 with a caller limit of 50 gives LIMIT 50, an adapter limit of 100 with
                    // 50 gives LIMIT 100, and -1 with -1 gives no LIMIT.
                    ResultSet rs = getResultSet(ds, stmt, offset, Math.max(getLimit(), limit));
                    log.info("Result set received...");
                    DataSetMetaData md = ds.getMetaData();
                    // beforeFirst needs the scrollable statement created above. A forward-only
                    // result set would throw here.
                    rs.beforeFirst();
                    while (rs.next()) // For each row...
                    {
                        Row value = ds.createNewRow();
                        getDataRow(value, rs, md);
                        // Rows are placed from the offset onward, so a page loaded at offset 40
                        // fills positions 40, 41, and so on.
                        ds.addRow(i, value);// Populate Row in PersistentDataSet
                        i++;
                    }
                }
                finally
                {
                    stmt.close();
                }
            }
            finally
            {
                close();
            }
        }
        catch (SQLException e)
        {
            // Throw DataSetException
            throw new DataSetException(e);
        }
        // Only reached when loading succeeded. The end index is exclusive: with offset 40 and 20
        // rows read, i is 60.
        ds.fireRowsLoaded(offset, i, limit);
    }

    /**
     * Obtains metadata from a JDBC result set and populates the DataSet's MetaData
     * collection. Must be called before data can be loaded into a DataSet.
     * 
     * @param <Row>
     *
     * @param ds A DataSet to populate
     * @exception DataSetException
     *                If an error occurs
     */
    @Override
    public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) throws DataSetException
    {
        // Ensure that we have not already been initialised
        if (ds.isInitialised() && !ds.isReadOnDemand() && ds.getRowCount() > 0)
            throw new DataSetException("Multiple initialisations " + ds.getClass().getName()
                + " INIT: " + ds.isInitialised() + " ROWS: " + ds.getRowCount()
                + " ROD: " + ds.isReadOnDemand());

        try
        {
            Map<String, String> columnName2Table = getColumName2TableMap();
            // Cleared first so that columns from an earlier initialisation do not remain in the
            // map.
            columnName2Table.clear();
            // NEXT_SEQ placeholders must be replaced before the query is built, because
            // buildConstraint reads the parameters as key values.
            checkAndUpdateParameters(ds.getMetaData().getKeyColumns());
            
            getTaskProgress().updateMessage("Connecting...");
            Function<String, String> columnNameConverter = getTableNameConverter();

            Connection connection = getConnection(true); // Create a connection
            try
            {
                getTaskProgress().updateMessage("Connection Established");

                // Create a result set
                try (Statement stmt =
                    connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, 
                                               ResultSet.CONCUR_READ_ONLY); )
                {
                    getTaskProgress().updateMessage("Fetching Meta Data");
                    
                    // Get a result set from the database.
                    ResultSet rs = getResultSet(ds, stmt, 0, 0);
                    
                    // Now start the actual addition of metadata
                    ResultSetMetaData metaData = rs.getMetaData();
                    
                    // Retreive the required data from the ResultSetMetaData
                    int columnCount = metaData.getColumnCount();
                    String[] columnNames = new String[columnCount];
                    DataSet.ColType[] columnType = new DataSet.ColType[columnCount];
                    int[] columnSize = new int[columnCount];
                    int[] columnScale = new int[columnCount];
                    boolean[] writable = new boolean[columnCount];
    
                    for (int i = 1; i <= columnCount; i++)
                    {
                        // Keyed by the unqualified column name. If two tables return the same
                        // column name, the later one replaces the earlier entry.
                        columnName2Table.put(metaData.getColumnName(i), metaData.getTableName(i));
                        writable[i - 1] = metaData.isWritable(i);
                        
                        columnNames[i - 1] = metaData.getColumnName(i);
                        columnType[i - 1] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(metaData.getColumnType(i),metaData.getColumnName(i));
                        // Note: column size has a special meaning for varchars (it's the number
                        // of characters in the field)
                        columnSize[i - 1] = metaData.getPrecision(i);
                        // A precision of zero or less means the driver reports no bound, so the
                        // column is treated as unbounded.
                        if (columnSize[i - 1] <= 0)
                          columnSize[i - 1] = Integer.MAX_VALUE;
                        columnScale[i - 1] = metaData.getScale(i);
                        
                        // Postgres numeric without declared precision/scale can have any precision/scale
                        if (metaData.getColumnType(i) == Types.NUMERIC && metaData.getPrecision(i) == 0 && metaData.getScale(i) == 0)
                            {
                            columnSize[i - 1] = Integer.MAX_VALUE;
                            columnScale[i - 1] = Integer.MAX_VALUE/2;
                            }
                    }
                    
                    
                 // Calculate column names
                    for (int i = 0; i < columnCount; ++i)
                        {
                        String tableName = columnNameConverter.apply(metaData.getTableName(i + 1));
                        // Metadata column names become "table.column". This is why update strips
                        // the "table." prefix before writing a field.
                        columnNames[i] = Strings.join(".",tableName,columnNames[i]);
                        }
   
                    // Initialise MetaDataImpl
                    ds.getMetaData().init(columnNames, writable, columnType, columnSize, columnScale);
                    
                    // Runs only after the dataset metadata has been initialised, because init
                    // receives that same metadata object.
                    init(ds.getMetaData());
                    
                }
            }
            finally
            {
                close();
            }
        }
        catch (SQLException e)
        {
            // Wrap and throw
            throw new DataSetException(e);
        }
        
        System.out.println("METADATA: " + ds.getMetaData().toString() );
    }
    
    /**
     * A callback to notify the dataadapter before the database is going to be
     * updated The implementation can lock all affected rows in the database or
     * acquire any other lock that is required.
     *
     * @param stmt open statement
     * @param md dataset meta data
     * @param row row to be persisted
     *
     * @exception DataSetException
     *                if an error occurs
     * @throws Exception on eny DB error
     */
    public void lockForUpdate(Statement stmt, DataSetMetaData md, PRow row) throws Exception
    {
        
    }

    /**
     * @param stmt open statement
     * @param md dataset meta data
     * @param row row to be persisted
     *
     * @throws DataSetException
     * @throws SQLException
     */
    public void saveRow(Statement stmt, DataSetMetaData md, PRow row) throws DataSetException, SQLException
        {
        // Compare original with current values and produce update table
        try
            {
            try
                {
                // SQLException and DataSetException from the lock callback pass through unchanged.
                // Any other exception is wrapped.
                lockForUpdate(stmt, md, row);
                }
            catch (SQLException|DataSetException e)
            {
                throw e;
            }
            catch (Exception e)
            {
               throw new DataSetException(e);
            }
            // An INSERT row is skipped when isEmptyRow returns true. Here it always returns false.
            if (row.getState() == RowState.INSERT)
                {
                if (!isEmptyRow(row, md))
                    {
                    boolean inserted = insert(stmt, md, row);
                    if (inserted)
                        log(stmt, getWritableTable(), row.getOriginalKeys(), "INSERT");
                    }
                }
            else if (row.getState() == RowState.UPDATE || row.getState() == RowState.UPDATE_THEN_DELETE)
                {
                if (update(stmt, md, row))
                    log(stmt, getWritableTable(), row.getOriginalKeys(), "UPDATE");
                }
            // UPDATE_THEN_DELETE issues the UPDATE first and then the DELETE, both matched by the
            // row's original keys.
            if (row.getState() == RowState.DELETE || row.getState() == RowState.UPDATE_THEN_DELETE)
                {
                if (delete(stmt, md, row))
                    log(stmt, getWritableTable(), row.getOriginalKeys(), "DELETE");
                }
            }
        catch (SQLException e)
            {
            log.error("Error on {}", Arrays.toString(row.getOriginalKeys()));
            // Only SQLException reaches this handler. It is rethrown with the row's original keys
            // and the writable table so the failing row can be identified.
            throw new DataSetException(e, row.getOriginalKeys(), getWritableTable());
            }
        }

    /**
     *
     * @param r row to persist    
     * @param md dataset meta data
     *
     * @return true if this row is empty and need not be persisted.
     */
    public boolean isEmptyRow(PRow r, DataSetMetaData md)
    {
        return false;
    }

    /**
     * Save the data set
     *
     * @throws DataSetException
     */
    @Override
    public void save(Connection con, PersistentDataSet<?> ds) throws DataSetException
    {
        // Other code synchronising on the same dataset waits until all rows are written.
        synchronized (ds)
        {
            lockForUpdate(con, ds);
            
            DataSetMetaData md = ds.getMetaData();
            // Open a new non-scrolling and read-only statement
            int queryCount = 0;
            try (Statement stmt = con.createStatement();)
            {
                for (PRow row : ds.iterateRows())
                {
                    saveRow(stmt, md, row);
                    queryCount ++;
                    
                    // The count is incremented before this check, so the batch is flushed once it
                    // holds 101 rows. It counts rows, not statements: an unchanged row adds none,
                    // and UPDATE_THEN_DELETE adds two.
                    if ( isSendBatchQueries() && queryCount > 100 )
                    {
                        stmt.executeBatch();
                        stmt.clearBatch();
                        stmt.clearWarnings();
                        queryCount = 0;
                    }
                }
                
                // Sends whatever is left after the last full batch. With batching on, failures
                // from earlier rows only show up here or at a flush above.
                if ( isSendBatchQueries() )
                {
                    stmt.executeBatch();
                    stmt.clearBatch();
                    stmt.clearWarnings();
                }                
                
                // Runs only after every row statement has been executed or flushed. Its
                // SQLException is wrapped like the others.
                if (getOnAfterSave() != null)
                {
                    getOnAfterSave().onSave(con);
                }
            }
            catch (SQLException e)
            {
                // Throw as DataSetException
                throw new DataSetException(e);
            }
        }
    }
    
    /**
     * Update the contents of the data set to reflect the changes that ware made to the database. The purpose of
     * this is to reset the state of the rows. Calling this ensures that update can be called again. 
     */
    @Override
    public void afterCommit(PersistentDataSet<?> ds)
    {
        DataSetMetaData md = ds.getMetaData();
        
        Iterator<? extends PRow> rowIterator = (Iterator<? extends PRow>) ds.getRows();
        while (rowIterator.hasNext())
            {
            PRow row = rowIterator.next();
            // Deleted rows leave the dataset here, through the iterator so the iteration is not
            // disturbed.
            if (row.getState() == RowState.DELETE || row.getState() == RowState.UPDATE_THEN_DELETE)
                {
                rowIterator.remove();
                }
            else
                {
                // Surviving rows become UPDATE, so the next save issues UPDATE rather than INSERT.
                // updateKey makes the current key the one later constraints use.
                row.setState(RowState.UPDATE);
                row.resetUpdated();
                row.updateKey(md);
                }
            }
        
        for (String name:ds.getAllChildren())
            {
            DataSet child = ds.getChild(name);
            PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
            // Only child datasets that report saveRequired and use a PgSQLDataAdapter are reset.
            if (pChild != null && child.saveRequired())
                {
                DataAdapter da = pChild.getDataAdapter();
                if (da instanceof PgSQLDataAdapter)
                    {
                    ((PgSQLDataAdapter) da).afterCommit(pChild);
                    }
                }
            }
    }

    /**
     * Returns a decorated column name. This is database specific, in this case Postgres.
     */
    @Override
    public String decorateColumnName(String columnName)
    {
        return uk.wellarix.mediamagic.core.sql.SQLUtils.decorateColumnName(columnName);
    }

    /**
     * Check for the existence of parameters designated by NEXT_SEQ and 
     * substitute the correct value
     * @param keyColumns the key columns
     */
    private void checkAndUpdateParameters(String[] keyColumns) throws DataSetException
    {
        Object[] params = getParameters();
        if (params == null)
            return;
        for (int i = 0; i < params.length; ++i)
        {
            // Identity comparison: only the NEXT_SEQ marker object itself is replaced, never an
            // equal value.
            if ( params[i] == NEXT_SEQ )
            {
                // Parameters line up with key columns by position, so parameter i takes the next
                // value of the sequence for key column i.
                params[i] = nextValue(keyColumns[i]);
            }
        }
        
        // The array was changed in place. It is stored again so the adapter keeps the substituted
        // values.
        setParameters(params);
    }


    @Override
    public ResultSet getResultSet(DataSet ds, Statement stmt, int offset, int limit) throws SQLException
    {
        log.atTrace().addArgument(offset).addArgument(limit).log("entry getResultSet({},{})");
        
        getTaskProgress().updateMessage("Building Query");
        String sqlQuery = buildLoadQuery(stmt, ds, offset, limit);
        log.info(sqlQuery);
        
        getTaskProgress().updateMessage("Submitting request");
        ResultSet rs = stmt.executeQuery(sqlQuery);
        // The optional delay runs after the query has returned, before the result set is handed
        // back.
        if (SIMULATE_QUERY_DELAY > 0)
            {
            try
                {
                Thread.sleep(SIMULATE_QUERY_DELAY);
                }
            catch (InterruptedException e)
                {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
                }
            }
        return rs;
    }
    
    /**
     * @see uk.wellarix.mediamagic.common.data.DataAdapter#getRowCountEstimate(uk.wellarix.mediamagic.common.data.PersistentDataSet)
     */
    @Override
    public <Row extends PRow> int getRowCountEstimate(PersistentDataSet<Row> ds) throws DataSetException
    {
        int estimate = 1;
        try
        {
            Connection con = getConnection(true);
            try
            {
                Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                
                // Offset and limit of -1 leave out both OFFSET and LIMIT, so the estimate covers
                // the whole filtered query.
                String query = "explain "+buildLoadQuery(stmt, ds, -1, -1);
                log.info(query);
                
                try
                {
                    ResultSet rs = stmt.executeQuery(query);
                    // If EXPLAIN returns no lines, the estimate is 1.
                    if ( !rs.first() ) return 1;
                    String meta = rs.getString(1);
                    
                    // Reads the planner's row estimate from the first line of the EXPLAIN output.
                    // For "Seq Scan on t  (cost=0.00..35.50 rows=2550 width=4)" the text between
                    // "rows=" and the next space gives 2550.
                    int rowIndex = meta.indexOf("rows=");
                    String rows = meta.substring(rowIndex+5, meta.indexOf(" ", rowIndex));
                    try
                    {
                        // A number that will not parse is logged, and the method falls through to
                        // return the default estimate of 1.
                        return Integer.valueOf(rows);
                    }
                    catch (NumberFormatException e)
                    {
                        log.error(MLogger.formatException(e));
                    }
                }
                finally
                {
                    stmt.close();
                }
            }
            finally
            {
                close();
            }
        }
        catch (SQLException e)
        {
            log.error(MLogger.formatException(e));
            // Any SQLException gives -1, which callers can tell apart from the estimates of 1 for
            // an empty or unparsable plan.
            return -1;
        }
        
        return estimate;
    }


    @Override
    protected String createRowConstraint(DataSetMetaData md, PRow row)
        {
        String[] KEY = md .getKeyColumns();
        Object[] keys = row.getOriginalKeys();
        
        StringBuilder constraint = new StringBuilder();
        for (int i = 0; i < KEY.length; i++ )
            {
            constraint.append(" AND ").append(KEY[i]);
            constraint.append(( keys[i] == null ?
                    " IS NULL" : " = E'"+SQL.escape(""+keys[i])+"'" ));
            }
        // Drops the leading " AND " (five characters). Keys id=5 and code=null give "id = E'5' AND
        // code IS NULL". Original keys are used so a row whose key was edited is still found.
        constraint.delete(0, 5);
        return constraint.toString();
        }


    /**
     * @param stmt open statement
     * @param md dataset meta data
     * @param row row
     *
     * @return true if the row was updated
     *
     * @throws SQLException
     * @throws DataSetException
     */
    protected boolean update(Statement stmt, DataSetMetaData md, PRow row) throws SQLException, DataSetException
    {
        return update(stmt, getWritableTable(), md, row);
    }

    /**
     * @param stmt open statement
     * @param myTableName write table
     * @param md meta data
     * @param row row
     *
     * @return true if row was updated
     *
     * @throws SQLException
     * @throws DataSetException
     */
    protected boolean update(Statement stmt, String myTableName, DataSetMetaData md, PRow row) throws SQLException, DataSetException
    {
        if (row == null)
            return false;
        boolean updateRequired = false;
        SQLUpdateGenerator update = new SQLUpdateGenerator(myTableName, "$STR$");
        update.setConstraint(createRowConstraint(md, row));
        
        for (String colName : md.getColumnsList())
            {
            // Only update if data has been modified
            if (row.isUpdated(colName) &&
                // Only update if column is part of this table
                 (isColumnForTable(colName, myTableName)  &&
                 md.isWriteable(colName) && // Don't update read only fields
                 !"stamp".equals(colName) && !"updated_at".equals(colName) && !"updated_by".equals(colName)) && !"terminal".equals(colName) )
                {
                String value = toSQLString(colName, row.getValue(colName));
                // Dataset column names are "table.column", but the SET list needs the bare field
                // name.
                String fieldName = Strings.removeStarting(colName, myTableName+".");
                update.addField(fieldName, value);
                updateRequired = true;
                }
            }

        // Audit columns are touched only when a data column changed, so an unchanged row issues no
        // UPDATE and returns false.
        if (updateRequired)
            {
            // now() is evaluated by the database server, not the client.
            if (md.columnExists("stamp") && md.isWriteable("stamp"))
                update.addExpression("stamp", "now()");
            if (md.columnExists("updated_at") && md.isWriteable("updated_at"))
                update.addExpression("updated_at", "now()");
            if (md.columnExists("updated_by") && md.isWriteable("updated_by"))
                update.addField("updated_by", UserManager.getUser());
            // Only filled when the row's terminal is blank. COALESCE keeps a value already stored
            // in the database and writes the UID only where it is NULL.
            if (md.columnExists("terminal") && md.isWriteable("terminal") && Strings.isBlank((String)row.getValue("terminal")))
                update.addExpression("terminal", SQL.formatPrepared("COALESCE(terminal,?)", LicenseQuery.getUID()));

            String query = update.makeQuery();
            log.info(query);
            if (isSendBatchQueries())
            {
                stmt.addBatch(query);
            }
            else
            {
                stmt.execute(query);
            }
            // True once the statement has run or been queued. A queued statement's failure appears
            // later, at executeBatch.
            return true;
            }
        return false;
        }

    /**
     * @param stmt open statement
     * @param md meta data for row
     * @param row row to persist
     *
     * @return true if row was inserted
     *
     * @throws SQLException
     */
    protected boolean insert(Statement stmt, DataSetMetaData md, PRow row) throws SQLException
    {
        return insert(stmt, getWritableTable(), md, row);
    }
    
    /**
     * @param stmt open statement
     * @param myTableName write table
     * @param md meta data for row
     * @param row row to persist
     *
     * @return true if row was inserted
     *
     * @throws SQLException
     */
    protected boolean insert(Statement stmt, String myTableName, DataSetMetaData md, PRow row) throws SQLException
    {
        if (row == null) return false;

        boolean updateRequired = false;
        SQLInsertGenerator insert = new SQLInsertGenerator(myTableName, "$STR$");
        for (String colName : md.getColumnsList())
        {
           // Key columns are always included, even when unmodified. updated_by and terminal are
           // excluded here and filled from the current user and UID below.
           if ( isColumnForTable(colName, myTableName)  
               && ( row.isUpdated(colName) 
               || md.isKeyColumn(colName) )
               && md.isWriteable(colName)
               && !"updated_by".equals(colName)
               && !"terminal".equals(colName) )
           {
               String value = toSQLString(colName, row.getValue(colName));
               insert.addField(colName, value);
               updateRequired = true;
           }
        }
        
        // A row with no column to write gets no audit fields and no INSERT, and the method returns
        // false.
        if ( updateRequired )
        {
            if (md.columnExists("updated_by"))
                insert.addField("updated_by", UserManager.getUser());
            if (md.columnExists("terminal"))
                insert.addField("terminal", LicenseQuery.getUID());
        }
        if ( updateRequired )
        {
            String query = insert.makeQuery();
            log.info(query);
            if (isSendBatchQueries())
            {
                stmt.addBatch(query);
            }
            else
            {
                stmt.execute(query);
            }
            return true;
        }
        return false;
    }
    
    /**
     * @param stmt open statement
     * @param md dataset meta data
     * @param row row to persist
     *
     * @return true if row was deleted
     *
     * @throws SQLException
     * @throws DataSetException
     */
    protected boolean delete(Statement stmt, DataSetMetaData md, PRow row) throws SQLException, DataSetException
    {
        String myTableName = getWritableTable();
        // Get the key column from the dataset meta data
        String rowConstraint = createRowConstraint(md, row);
        String sqlQuery = "DELETE FROM " + myTableName + " WHERE " + rowConstraint +";";
        log.info(sqlQuery);
        if (isSendBatchQueries())
        {
            stmt.addBatch(sqlQuery);
        }
        else
        {
            stmt.execute(sqlQuery);
        }
        // Always true, whether or not any row matched the DELETE.
        return true;
    }    

    /**
     * @param stmt statement to execute
     * @param ds dataset to load
     * @param offset offset for limit statement
     * @param limit limit statement
     *
     * @return a Query that can be executed to retrieve the DataSet's data.
     *
     * @throws SQLException
     */
    public String buildLoadQuery(Statement stmt, DataSet ds, int offset, int limit) throws SQLException
    {
        /*
         * This method essentially builds a SELECT statement to retrieve
         * row data from the DataAdpter's table. It applies the key
         * parameters, the constraint (if any), the projection constraint
         * (if the dataset is a Projector), GROUP BY and an ORDER BY ...
         */
        String[] KEY = ds.getMetaData().getKeyColumns();

        String constraint =  buildConstraint(stmt, ds);

        if (constraint.length() > 0)
            constraint = " WHERE " + constraint;

        // Do we have GROUP BY fields?
        StringBuilder groupBy = new StringBuilder();
        for (String k:getGroupFields())
        {
            groupBy.append(", ").append(k);
        }
        if (groupBy.length() > 0)
        {
            groupBy.delete(0, 2);
            groupBy.insert(0, " GROUP BY ");
        }

        // Add ORDER BY
        StringBuilder orderBy = new StringBuilder();
        // Any sort order parameters
        if (ds instanceof Sortable)
        {
            Sortable sortable = (Sortable)ds;
            for (String k:sortable.getSortColumns())
            {
                // Any direction other than ASCENDING, including null, becomes DESC.
                String orderDir = sortable.getOrderFieldDirection(k) == SortOrder.ASCENDING ? "ASC" : "DESC";
                orderBy.append(", ").append(k).append(" ").append(orderDir);
            }
        }
        // Any retrieval sort order parameters
        for (String k:getOrderFields())
        {
            String orderDir = getFieldSortOrder(k) == SortOrder.ASCENDING ? "ASC" : "DESC";
            orderBy.append(", ").append(k).append(" ").append(orderDir);
        }
        // Any sort by keys specified
        if (isOrderByKey() && KEY != null)
        {
            // Key columns get no direction, so the database sorts them ascending.
            for (String k:KEY)
            {
                orderBy.append(", ").append(k);
            }
        }
        if (orderBy.length() > 0)
        {
            orderBy.delete(0, 2);
            orderBy.insert(0, " ORDER BY ");
        }

        // Generate a comma separated list of all field names
        StringBuilder selectFields = new StringBuilder();
        for (String name : getColumns())
        {
            selectFields.append(", "+name);
        }
        // The constructor rejects an empty column list, so there is always a leading ", " to
        // remove here.
        selectFields.delete(0, 2);

        // Has a limit value been specified?
        String limitCond = (offset > 0 ? " OFFSET " + offset : "" ) + ( limit >= 0 ? " LIMIT "+limit : "" );

        // Build the SELECT statement
        String sqlQuery = "SELECT " + selectFields + " FROM "+getTableName() + constraint + groupBy + orderBy+limitCond+";";

        // Return the complete SQL
        return sqlQuery;

    }

    /**
     * Build the constraint clause of the query as defined by {@link PgSQLDataAdapter}. The
     * result is a String containing the condition of the WHERE clause, without the
     * WHERE keyword.
     *
     * @param ds
     *        The data set being used.
     *
     * @return a string containing the SQL Constraint
     * @throws Exception 
     */
    public String buildConstraintUnsafe(DataSet ds) throws Exception
    {
        // No statement is passed, so the projection constraint is built without one.
        return buildConstraint(null, ds);
    }

    protected String buildConstraint(Statement stmt, DataSet ds) throws SQLException
    {
        String[] KEY = ds.getMetaData().getKeyColumns();

        // Construct SQL constraints
        Object[] keys = getParameters();
        // A key filter is built only when at least one parameter is not IGNORE. A null array, or
        // an array of only IGNORE, adds no key condition.
        boolean keysExist = false;
        if ( keys != null )
            for (Object k:keys)
            {
                if ( k != DataSet.IGNORE )
                {
                    keysExist = true;
                    break;
                }
            }
            
        StringBuilder constraint = new StringBuilder();

        if (keysExist)
        {
            for (int i = 0; i < KEY.length; i++)
            {
                // Skip keys marked as ignored
                if ( keys[i] != DataSet.IGNORE )
                {
                    constraint.append(" AND ").append(getFieldMapping(KEY[i])).append("=");
                    if (keys[i] == null)
                        constraint.append("null");
                    else
                        constraint.append("E'").append(SQL.escape("" + keys[i])).append("'");
                }
            }
            // Drops the leading " AND ". On an empty builder this changes nothing, because delete
            // clamps the end to the length.
            constraint.delete(0, 5); // Remove leading ' AND'
        }
        
        String extraCst = getConstraint();
        if ( (extraCst != null) && (extraCst.length() > 0) )
        {
            constraint.append((constraint.length() > 0 ? " AND " : ""));
            // The extra constraint is wrapped in parentheses so that any OR inside it cannot bind
            // with the key conditions. Example: "id=E'5' AND (a=1 OR b=2)".
            constraint.append("(");
            constraint.append(extraCst);
            constraint.append(")");
        }
        
         if ( ds instanceof Projector )
        {
            // The projection constraint is appended in the same parenthesised way after the fixed
            // constraint.
            String projectCst = getProjectConstraintString(stmt, ((Projector)ds).getProjectConstraint());
             if ( (projectCst != null) && (projectCst.length() > 0) )
            {
                constraint.append((constraint.length() > 0 ? " AND " : ""));
                constraint.append("(");
                constraint.append(projectCst);
                constraint.append(")");
            }
        }
        return constraint.toString();

    }    

    //////////////////////////////////////////////////////////////////////////////////
    // Table Configuration
    //////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Returns the current limit of the quantity of rows that will be returned
     * from a query. A negative value indicates no limit. The default
     * value is -1.
     *
     * @return qty limit
     */
    public synchronized int getLimit()
    {
        return _limit;
    }

    /**
     * Sets the limit on the quantity of rows returned from a query. A negative
     * value will result in all available rows being available.
     * The default value is -1.
     *
     * @param limit qty limit
     */
    public synchronized void setLimit(final int limit)
    {
        this._limit = limit;
    }

    /**
     * Returns the current constraint as a SQL statement. This constraint is
     * inserted into a query to filter the results.
     *
     * @return a constrant string
     */
    public synchronized String getConstraint()
    {
        return _constraint;
    }

    /**
     * Sets the constraint that will be quied to filter the results. The format
     * is identical to that that would be used to supply the WHERE clause of a
     * SELECT query, however the actual WHERE keyword itself is omitted.<br>
     * <br>
     * Where arguments are supplied they are formatted into the constraint as
     * prepared statement parameters.
     *
     * @param constraint a constrait string
     * @param args arguments for the prepare statement
     */
    public synchronized void setConstraint(final String constraint, final Object... args)
    {
        // With no arguments the constraint is stored exactly as given. With arguments it is
        // formatted through SQL.formatPrepared.
        if (args.length == 0)
        {
            this._constraint = constraint;
        }
        else
        {
            this._constraint = SQL.formatPrepared(constraint, args);
        }
    }

    /**
     * Returns an array of fields that are to be grouped by.
     */
    public synchronized String[] getGroupFields()
    {
        return _groupFields;
    }

    /**
     * Sets the grouping fields. Use an empty array for not grouping.
     *
     * @param groupFields the fields to group by (optional)
     */
    public synchronized void setGroupFields(final String... groupFields)
    {
        this._groupFields = groupFields;
    }

    /**
     * Return flag to indicate if the data should be returned sorted by the primary keys fields
     */
    public synchronized boolean isOrderByKey()
    {
        return _orderByKey;
    }

    /**
     * Set the flag to indicate if the date should be sorted by the key fields
     * 
     * @param orderByKey default true
     */
    public synchronized void setOrderByKey(boolean orderByKey)
    {
        this._orderByKey = orderByKey;
    }

    /**
     * Sets the table columns that this PgSQLDataAdapter represents. The table
     * may also have other columns not of interest to this adapter at this time.
     *
     * @param fields
     *  PgSQLDataSets fields that can be mapped.
     */
    @Override
    public synchronized final void setColumns(final List<String> fields)
    {
        this._fields = fields;
        // The list is kept as given, not copied. Entries containing "*" are selected but get no
        // field mapping.
        for (String f:fields)
            {
            if (!f.contains("*"))
                addFieldMapping(f);
            }
    }

    /**
     * Returns the list of columns mapped by this PgSQLDataAdapter
     */
    @Override
    public final synchronized List<String> getColumns()
    {
        return _fields;
    }

    /**
     * Gets the current table which is used for insert and update operations.
     *
     * @return the name of the table
     */
    public synchronized String getWritableTable()
    {
        // Without a writable table, inserts, updates, deletes and sequence names use the query
        // table.
        if (_writableTable == null)
            return getTableName();
        return _writableTable;
    }

    /**
     * Gets the private name of the database table to be queried 
     *
     * @return the name of the table
     */
    public synchronized String getTableName()
    {
        return tableName;
    }

    /**
     * Sets the name of the database table to be queried 
     *
     * @param tableName name of table
     */
    public final synchronized void setTableName(final String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * Sets a table which is to be used for insert and update operations. This is
     * useful where a database is operating a view and the view does not support
     * data writing.
     * <p><b>Note:</b> setting a table which does not contain a subset of
     * the columns of the default table will result in errors.
     *
     * @param writableTable name of writeable table
     */
    public synchronized void setWritableTable(final String writableTable)
    {
        this._writableTable = writableTable;
    }

    /**
     * Clears the order fields previously registered
     */
    public synchronized void clearOrderBy()
    {
        if (_orderFields != null)
            _orderFields = null;
    }

    /**
     * Add an order field to the sort order of the SQL that return the data. This order will be
     * preceeded by any sort columns specified by the DataSet.
     *
     * @param columnName name of field to add
     * @param order sort order for field
     */
    public synchronized void addOrderField(final String columnName, SortOrder order)
    {
        // LinkedHashMap keeps insertion order, which becomes the ORDER BY precedence. Adding an
        // existing column again changes its direction but keeps its position.
        if (_orderFields == null)
            _orderFields = new LinkedHashMap<>(2);
        _orderFields.put(columnName, order);
    }

    /**
     * Return the names of the order fields for this DataAdapter. This order will be
     * preceeded by any sort columns specified by the DataSet.
     *
     * @return array of requird columns
     * @see #addOrderField(String, SortOrder)
     */
    public synchronized String[] getOrderFields()
    {
        if (_orderFields == null)
            return new String[0];
        return _orderFields.keySet().toArray(new String[_orderFields.size()]);
    }

    /**
     * @param field field name
     *
     * @return the field sort order for the passed in field.
     */
    public synchronized SortOrder getFieldSortOrder(String field)
    {
        // buildLoadQuery calls this only for names returned by getOrderFields, so the map is set
        // at that point.
        return _orderFields.get(field);
    }

    /**
     * @param stmt open statement
     * @param rcs row criterias
     *
     * @return the SQL for the row criterias.
     *
     * @throws SQLException
     */
    protected String getProjectConstraintString(Statement stmt, List<RowCriterion<?>> rcs) throws SQLException
    {
        return super.getProjectConstraintString(rcs);
    }

    public boolean isSendBatchQueries()
    {
        return sendBatchQueries;
    }

    public void setSendBatchQueries(boolean sendBatchQueries)
    {
        this.sendBatchQueries = sendBatchQueries;
    }


    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("\nTable          : "+tableName);
        sb.append("\nWritable Table : "+getWritableTable());
        return sb.toString();
    }

    /**
     * A simple PGSQL read-only dataadapter.
     *
     */
    public static class ReadOnly extends PgSQLDataAdapter
    {
        /**
         * @param connection open connection
         * @param tName table name
         * @param params query parameters
         * @param fields colum names
         */
        public ReadOnly(Connection connection, String tName, Object[] params, List<String> fields)
        {
            super(connection, tName, params, fields);
        }

        /**
         * @param connection open connection
         * @param tName table name
         * @param params query parameters
         * @param fields colum names
         */
        public ReadOnly(Connection connection, String tName, Object[] params, String[] fields)
        {
            super(connection, tName, params, fields);
        }

        /**
         * @param connection open connection
         * @param conName connection name
         * @param tName table name
         * @param params query parameters
         * @param fields colum names
         */
        public ReadOnly(Connection connection, String conName, String tName, Object[] params,
            List<String> fields)
        {
            super(connection, conName, tName, params, fields);
        }

        /**
         * @param tName table name
         * @param params query parameters
         * @param f colum names
         */
        public ReadOnly(String tName, Object[] params, List<String> f)
        {
            super(tName, params, f);
        }

        /**
         * @param tName table name
         * @param params query parameters
         * @param f colum names
         */
        public ReadOnly(String tName, Object[] params, String[] f)
        {
            super(tName, params, f);
        }

        /**
         * @param connection open connection
         * @param tName table name
         * @param params query parameters
         * @param fields colum names
         */
        public ReadOnly(String connection, String tName, Object[] params, List<String> fields)
        {
            super(connection, tName, params, fields);
        }

        /**
         * @param connection open connection
         * @param tName table name
         * @param params query parameters
         * @param fields colum names
         */
        public ReadOnly(String connection, String tName, Object[] params, String[] fields)
        {
            super(connection, tName, params, fields);
        }

        /**
         * @see uk.wellarix.mediamagic.sql.PgSQLDataAdapterBase#save(java.sql.Connection,
         *      uk.wellarix.mediamagic.common.data.PersistentDataSet)
         */
        @Override
        public void save(Connection con, PersistentDataSet<?> ds) throws DataSetException {}
    }
}

package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.sql.builder.Finisher;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Select;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * A PgSQLDataAdapter with some default implementations.
 */
public class PgSQLQueryAdapter extends PgSQLDataAdapterBase {

	/**
	 * Logger for this class.
	 */
	private final static Logger log = MLogger.log(PgSQLQueryAdapter.class);

	/**
	 * The default gives empty text, so getQuery fails until setQuery or build replaces it.
	 */
	private BiFunction<PgSQLQueryAdapter, DataSet, String> getQuery = //
			(da, ds) -> "";

	/**
	 * Rebuilt on each getMetaData call; when a column name appears twice, the last table read
	 * wins.
	 */
	private final TreeMap<String, String> columnName2Table = new TreeMap<String, String>();

	/** Construct a new PgSQLQueryAdapter for use in a transaction */
	public PgSQLQueryAdapter(Connection con, String query) {
		// The default connection name is only used if the given transaction connection is null.
		this(con, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", query);
	}

	/** Construct a new instance PgSQLQueryAdapter using the named connection
	 * @param conName the name of the connection.
	 * @param query
	 *        A valid postgres SQL select query.
	 */
	public PgSQLQueryAdapter(String conName, String query) {
		this(null, conName, query);
	}

	/** Construct a new instance PgSQLQueryAdapter using the default connection
	 * @param query
	 *        A valid postgres SQL select query.
	 */
	public PgSQLQueryAdapter(String query) {
		this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", query);
	}

	/** Used by callers who really should know what they are doing... */
	public PgSQLQueryAdapter() {
		// With no query, setQuery or build must be called before any data is read.
		this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", null);
	}

	/** Construct a new PgSQLQueryAdapter.
	 * @param conName the name of the connection used when no transaction connection is given.
	 */
	private PgSQLQueryAdapter(Connection con, String conName, String query) {
		super(con, conName);
		if (query != null) {
			setQuery(query);
		}
	}

	/**
	 * The Select is built afresh for each DataSet when the query text is asked for.
	 */
	public static PgSQLQueryAdapter with(final Function<Select, Finisher> select) {
		PgSQLQueryAdapter da = new PgSQLQueryAdapter();
		da.build((daa, ds, s) -> select.apply(s));
		return da;
	}

	/**
	 * Returns a valid SQL string for this query
	 * @param ds a valid dataset ready to query the column mapping.
	 * @return a valid SQL select statement.
	 */
	public String getQuery(DataSet ds) {
		String query;
		query = getQuery.apply(this, ds);
		Strings.requireNonEmpty(query);
		return query;
	}

	/**
	 * Set a valid SQL string for this query
	 * 
	 * @param query
	 *            SQL 'SELECT ... FROM;' query
	 */
	public void setQuery(String query) {
		Strings.requireNonEmpty(query);
		getQuery = (x, y) -> query;
	}

	/**
	 * Sets the query with a query builder.
	 * 
	 * @param queryBuilder
	 *            builder of the SQL 'SELECT ... FROM;' query
	 */
	public void build(final QueryBuilder queryBuilder) {
		getQuery = (da, ds) -> {
			// A new offline Select is made on every call, so one build never carries state into
			// the next.
			Select q = SQLBuilder.offline().select();
			return queryBuilder.build(da, ds, q).asQuery();
		};
	}

	/**
	 * Create a result set based on this query's text apply an offset and a limit.
	 * 
	 * @param offset
	 *            records to skip.
	 * @param limit
	 *            the number of records to return.
	 * @return the requested result set.
	 * @throws SQLException
	 */
	public ResultSet getResultSet(DataSet ds, Statement stmt, int offset, int limit) throws SQLException {

		log.atTrace().addArgument(offset).addArgument(limit).log("entry getResultSet(?,?,{},{})");
		getTaskProgress().updateMessage("Building Query");
		StringBuilder sqlQuery = new StringBuilder(getQuery(ds));
		// The clauses are appended to the end, so the query must not end with ';' or already have
		// its own OFFSET or LIMIT. Offset 20 and limit 10 give "... OFFSET 20 LIMIT 10". A
		// negative limit means no limit, and limit 0 returns only the columns.
		if (offset > 0) {
			sqlQuery.append(" OFFSET ").append(offset);
		}
		if (limit >= 0) {
			sqlQuery.append(" LIMIT ").append(limit);
		}

		log.info(sqlQuery.toString());
		getTaskProgress().updateMessage("Submitting request");
		ResultSet q = stmt.executeQuery(sqlQuery.toString());

		/*
		 * Optional artificial delay for testing.
		 */
		if (SIMULATE_QUERY_DELAY > 0) {
			try {
				Thread.sleep(SIMULATE_QUERY_DELAY);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

		}
		return q;
	}

	@Override
	public <Row extends PRow> void getData(PersistentDataSet<Row> ds, int offset, int limit) throws DataSetException {

		// The caller must not hold the DataSet's monitor while rows are being loaded.
		assert (!Thread.holdsLock(ds)) : "Illegal monitor state on DataSet";

		// Rows are placed at absolute positions: with offset 20 and 5 rows they go to 20..24 and i
		// ends at 25.
		int i = offset;

		try {

			getTaskProgress().updateMessage("Connecting...");
			Connection connection = getConnection(true);
			try {

				getTaskProgress().updateMessage("Connection Established");
				// A scrollable result set is needed for beforeFirst().
				Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				try {

					log.info("Requesting result set... " + offset);
					ResultSet rs = getResultSet(ds, stmt, offset, limit);
					log.info("Result set received...");
					DataSetMetaData md = ds.getMetaData();

					rs.beforeFirst();
					while (rs.next()) {
						Row value = ds.createNewRow();
						getDataRow(value, rs, md);
						ds.addRow(i++, value);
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

		// Listeners are told only after the statement and connection have been released.
		ds.fireRowsLoaded(offset, i, limit);

	}

	@SuppressWarnings({ "noinitialization", "null" })
	@Override
	public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) throws DataSetException {

		assert (!Thread.holdsLock(ds)) : "Illegal monitor state on DataSet";

		// A read-on-demand set, or one with no rows yet, may be initialised again.
		if (ds.isInitialised() && !ds.isReadOnDemand() && ds.getRowCount() > 0) {
			throw new DataSetException("Multiple initialisations "
				+ ds.getClass().getName() + " INIT: " + ds.isInitialised() + " ROWS: " + ds.getRowCount() + " ROD: " + ds.isReadOnDemand());
		}

		columnName2Table.clear();

		try {
			getTaskProgress().updateMessage("Connecting...");
			Connection connection = getConnection(true);
			try {
				getTaskProgress().updateMessage("Connection Established");
				try (Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					getTaskProgress().updateMessage("Fetching Meta Data");
					// Limit 0 fetches the column descriptions without any rows.
					ResultSet rs = getResultSet(ds, stmt, 0, 0);

					ResultSetMetaData metaData = rs.getMetaData();
					int columnCount = metaData.getColumnCount();

					// Populate column details
					String[] columnNames = new String[columnCount];
					DataSet.ColType[] columnType = new DataSet.ColType[columnCount];
					int[] columnSize = new int[columnCount];
					int[] columnScale = new int[columnCount];
					boolean[] writable = new boolean[columnCount];

					for (int i = 1; i <= columnCount; i++) {
						columnName2Table.put(metaData.getColumnName(i), metaData.getTableName(i));

						writable[i - 1] = metaData.isWritable(i);
						columnNames[i - 1] = metaData.getColumnName(i);

						columnType[i - 1] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(metaData.getColumnType(i), metaData.getColumnName(i));

						columnSize[i - 1] = metaData.getPrecision(i);
						// A precision of 0 or less is treated as unbounded.
						if (columnSize[i - 1] <= 0) {
							columnSize[i - 1] = Integer.MAX_VALUE;
						}
						columnScale[i - 1] = metaData.getScale(i);

						/*
						 * Unlimited NUMERIC do not return a precision or a
						 * scale
						 */
						if (metaData.getColumnType(i) == Types.NUMERIC && metaData.getPrecision(i) == 0 && metaData.getScale(i) == 0) {
							columnSize[i - 1] = Integer.MAX_VALUE;
							// A NUMERIC with no declared precision or scale gets the largest size
							// and half of that as its scale.
							columnScale[i - 1] = Integer.MAX_VALUE / 2;
						}
					}

					ds.getMetaData().init(columnNames, writable, columnType, columnSize, columnScale);
					init(ds.getMetaData());
				}

			} finally {
				close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}

	}

	@Override
	public <Row extends PRow> void saveAll(PersistentDataSet<Row> ds) throws DataSetException {
		if (!ds.saveRequired()) {
			return;
		}

		Iterator<Row> l = ds.getRows();

		DataSetMetaData md = ds.getMetaData();

		try {
			// Auto-commit is off, so the deletes below are applied together by commit(), or not at
			// all if an exception skips it.
			Connection con = getConnection(false);
			try {

				try (Statement stmt = con.createStatement()) {
					while (l.hasNext()) {

						Row row = l.next();

						// Only deletions are handled here; new and changed rows are not written by
						// this method.
						if (row.getState() == PersistentDataSet.RowState.DELETE || row.getState() == PersistentDataSet.RowState.UPDATE_THEN_DELETE) {
							delete(stmt, md, row);
						}
					}
					commit();
				}
			} finally {
				close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * Does nothing here; subclasses supply the delete statement for a row.
	 */
	protected void delete(Statement stmt, DataSetMetaData md, PRow row) throws SQLException, DataSetException {

	}

	@FunctionalInterface
	public interface QueryBuilder {
		uk.wellarix.mediamagic.common.sql.builder.Finisher build(PgSQLQueryAdapter da, DataSet ds, Select select);
	}
}

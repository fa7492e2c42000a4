/*
 * Runs a SQL query against PostgreSQL and writes a dataset's changes back to one chosen table.
 * getMetaData runs the query to learn its columns. A column becomes writable only if the driver
 * reports it writable and it comes from the table named by setWritableTable. save walks the
 * dataset's rows while holding the dataset's monitor. saveRow turns each row into update
 * statements and matching log statements, and sendBatches runs them as JDBC batches, the data
 * statements first and then the logs. If no writable table is set, saveRow returns null for every
 * state it handles, so nothing is written.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.sql.builder.Finisher;
import uk.wellarix.mediamagic.common.sql.builder.SqlSelect;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;

public class PgSQLQueryAdapter extends ReadOnlyPgSQLQueryAdapter {

	private static final Logger log = MLogger.log(PgSQLQueryAdapter.class);

	private String writableTableName = null;

	public PgSQLQueryAdapter(Connection con, String query) {
		// Without a connection name, the default pool name shown here is used.
		this(con, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", query);
	}

	public PgSQLQueryAdapter(String conName, String query) {
		this(null, conName, query);
	}

	public PgSQLQueryAdapter(String query) {
		this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", query);
	}

	public PgSQLQueryAdapter() {
		this(null, "uk.wellarix.mediamagic.sql.MagicConnectionPool.default", null);
	}

	private PgSQLQueryAdapter(Connection con, String conName, String query) {
		super(con, conName);
		if (query != null)
			setQuery(query);
	}

	public boolean isWritableTableSet() {
		return writableTableName != null;
	}

	public String getWritableTable() {
		return Objects.requireNonNull(writableTableName, "Writable table name has not been set");
	}

	public void setWritableTable(String writableTableName) {
		this.writableTableName = writableTableName;
	}

	/**
	 * The static factories adapt the given lambda to a QueryBuilder and register it through build
	 * on a new adapter with the default connection.
	 */
	public static PgSQLQueryAdapter with(Function<SqlSelect, Finisher> select) {
		PgSQLQueryAdapter da = new PgSQLQueryAdapter();
		da.build((daa, ds, s) -> select.apply(s));
		return da;
	}

	public static PgSQLQueryAdapter with(BiFunction<DataSet, SqlSelect, Finisher> select) {
		PgSQLQueryAdapter da = new PgSQLQueryAdapter();
		da.build((daa, ds, s) -> select.apply(ds, s));
		return da;
	}

	public static PgSQLQueryAdapter with(QueryBuilder select) {
		PgSQLQueryAdapter da = new PgSQLQueryAdapter();
		da.build(select);
		return da;
	}

	@Override
	public <Row extends PRow> void getMetaData(PersistentDataSet<Row> ds) throws DataSetException {
		// save locks the dataset's monitor, so this must not run inside that lock.
		assert !Thread.holdsLock(ds) : "Illegal monitor state on DataSet";
		// Re-initialising is allowed while the dataset is uninitialised, reads on demand, or is
		// still empty.
		if (ds.isInitialised() && !ds.isReadOnDemand() && ds.getRowCount() > 0)
			throw new DataSetException("Multiple initialisations " + ds.getClass().getName() + " INIT: " + ds.isInitialised() + " ROWS: " + ds.getRowCount() + " ROD: " + ds.isReadOnDemand());
		// The column-to-table map is rebuilt from the new result metadata.
		getColumName2TableMap().clear();
		String writableTable = (isWritableTableSet() ? getWritableTable() : null);
		try {
			getTaskProgress().updateMessage("Connecting...");
			Function<String, String> columnNameConverter = getTableNameConverter();
			Connection connection = getConnection(true);
			try {
				getTaskProgress().updateMessage("Connection Established");
				try (Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
					getTaskProgress().updateMessage("Fetching Meta Data");
					ResultSet rs = getResultSet(ds, stmt, 0, 0);
					ResultSetMetaData metaData = rs.getMetaData();

					int columnCount = metaData.getColumnCount();
					String[] columnNames = new String[columnCount];
					DataSet.ColType[] columnType = new DataSet.ColType[columnCount];
					int[] columnSize = new int[columnCount];
					int[] columnScale = new int[columnCount];
					boolean[] writable = new boolean[columnCount];
					for (int i = 1; i <= columnCount; i++) {
						getColumName2TableMap().put(metaData.getColumnName(i), metaData.getTableName(i));
						// A column from a joined table never becomes writable, even if the driver
						// allows writing it.
						writable[i - 1] = metaData.isWritable(i) && Strings.equals(writableTable, metaData.getTableName(i));
						columnNames[i - 1] = metaData.getColumnName(i);
						columnType[i - 1] = uk.wellarix.mediamagic.core.sql.SQLUtils.convertSQLType(metaData.getColumnType(i), metaData.getColumnName(i));
						columnSize[i - 1] = metaData.getPrecision(i);
						// A precision of zero or below means the size is unknown, so the size is
						// treated as unlimited.
						if (columnSize[i - 1] <= 0)
							columnSize[i - 1] = Integer.MAX_VALUE;
						columnScale[i - 1] = metaData.getScale(i);
						// A NUMERIC with precision 0 and scale 0, as PostgreSQL reports for an
						// unconstrained numeric, gets unlimited size and half the maximum int as
						// its scale. Example: 0/0 becomes 2147483647/1073741823.
						if (metaData.getColumnType(i) == Types.NUMERIC && metaData.getPrecision(i) == 0 && metaData.getScale(i) == 0) {
							columnSize[i - 1] = Integer.MAX_VALUE;
							columnScale[i - 1] = Integer.MAX_VALUE / 2;
						}
					}
					// The first loop has already filled the map with the bare names. This loop
					// then prefixes each name with its converted table name, for example a table
					// "a" and a column "b" give "a.b".
					for (int i = 0; i < columnCount; i++) {
						String tableName = columnNameConverter.apply(metaData.getTableName(i + 1));
						columnNames[i] = Strings.join(".", tableName, columnNames[i]);
					}
					ds.getMetaData().init(columnNames, writable, columnType, columnSize, columnScale);
					init(ds.getMetaData());
				}
			} finally {
				// close() sits in the finally block, so the connection is released even when
				// fetching the metadata fails.
				close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * Holds the statements produced for one row. updates and logs are in matching order, and
	 * sendBatches skips an entry whose updates is null.
	 */
	protected record SaveRow(PRow row, List<String> updates, List<String> logs) {
		SaveRow(PRow row, String update, String log) {
			// Wraps a single statement and log in one-element lists. A null stays null rather than
			// becoming an empty list.
			this(row, (update == null ? null : List.of(update)), (log == null ? null : List.of(log)));
		}
	}

	public SaveRow saveRow(Connection con, DataSetMetaData md, PRow row)
			throws DataSetException, SQLException {
		try {
			if (row.getState() == PersistentDataSet.RowState.INSERT) {
				// isEmptyRow always returns false here, so an insert is skipped only when no
				// writable table is set.
				if (isEmptyRow(row, md) || !isWritableTableSet())
					return null;
				String inserted = createInsertQuery(getWritableTable(), md, row);
				// When the builder returns no insert, the entry carries null updates and no log,
				// so sendBatches ignores it.
				if (inserted != null) {
					String log = createLogQuery(getWritableTable(), row.getOriginalKeys(), "INSERT");
					return new SaveRow(row, inserted, log);
				} else
					return new SaveRow(row, inserted, (String) null);
			} else if (row.getState() == PersistentDataSet.RowState.UPDATE) {
				if (!isWritableTableSet())
					return null;
				String updated = createUpdateQuery(getWritableTable(), md, row);
				if (updated != null) {
					String log = createLogQuery(getWritableTable(), row.getOriginalKeys(), "UPDATE");
					return new SaveRow(row, updated, log);
				} else
					return new SaveRow(row, updated, (String) null);
			} else if (row.getState() == PersistentDataSet.RowState.DELETE) {
				beforeDelete(con, md, row);
				if (!isWritableTableSet())
					return null;
				String delete = createDeleteQuery(getWritableTable(), md, row);
				String log = createLogQuery(getWritableTable(), row.getOriginalKeys(), "DELETE");
				return new SaveRow(row, delete, log);
			} else if (row.getState() == PersistentDataSet.RowState.UPDATE_THEN_DELETE) {
				if (!isWritableTableSet())
					return null;
				String updated = createUpdateQuery(getWritableTable(), md, row);
				String updateLog = createLogQuery(getWritableTable(), row.getOriginalKeys(), "UPDATE");
				String delete = createDeleteQuery(getWritableTable(), md, row);
				String deleteLog = createLogQuery(getWritableTable(), row.getOriginalKeys(), "DELETE");
				if (updated == null)
					return new SaveRow(row, delete, deleteLog);
				return new SaveRow(row, Arrays.asList(updated, delete), Arrays.asList(updateLog, deleteLog));
			} else
				throw new IllegalStateException("Cannot update for row state " + row.getState());
		} catch (SQLException e) {
			// The row's original keys are logged and passed on, so the failing row can be
			// identified.
			log.error("Error on {}", Arrays.toString(row.getOriginalKeys()));
			throw new DataSetException(e, row.getOriginalKeys(), getWritableTable());
		}
	}

	private void beforeDelete(Connection con, DataSetMetaData md, PRow row) throws SQLException {
	}

	@Override
	public boolean isEmptyRow(PRow r, DataSetMetaData md) {
		return false;
	}

	@Override
	public void save(Connection con, PersistentDataSet<?> ds) throws DataSetException {
		// Holding the dataset's monitor keeps other synchronized users from changing the rows
		// while they are saved.
		synchronized (ds) {
			try {
				lockForUpdate(con, ds);
				Iterator<? extends PRow> l = ds.getRows();
				DataSetMetaData md = ds.getMetaData();
				try (Statement stmt = con.createStatement()) {
					ArrayList<SaveRow> updates = new ArrayList<>();
					while (l.hasNext()) {
						PRow row = l.next();
						SaveRow sr = saveRow(con, md, row);
						if (sr != null)
							updates.add(sr);
						// The buffer is flushed once it holds more than 100 entries, that is at
						// 101. sendBatches then clears it.
						if (updates.size() > 100) {
							sendBatches(stmt, updates);
							stmt.clearBatch();
							stmt.clearWarnings();
						}
					}
					// Sends the rest of the buffer. An empty buffer returns at once.
					sendBatches(stmt, updates);
					// The after-save callback runs on the same connection, only after every batch
					// has gone through.
					if (getOnAfterSave() != null)
						getOnAfterSave().onSave(con);
				}
			} catch (SQLException e) {
				throw new DataSetException(e);
			}
		}
	}

	private void sendBatches(Statement stmt, ArrayList<SaveRow> updates) throws DataSetException {
		if (updates.isEmpty())
			return;
		ArrayList<String> logs = new ArrayList<>(0);
		try {
			for (SaveRow q : updates) {
				// The continue comes before the logs are collected, so an entry without statements
				// adds no logs either.
				if (q.updates == null)
					continue;
				if (q.logs() != null)
					logs.addAll(q.logs);
				for (String q1 : q.updates()) {
					log.info(MLogger.SQL_MARKER, q1);
					stmt.addBatch(q1);
				}
			}
			// The data statements run as one batch. The logs go in a second batch only if the
			// first one succeeds.
			stmt.executeBatch();
		} catch (BatchUpdateException e) {
			System.out.println("Updates " + Arrays.toString(e.getUpdateCounts()));
			System.out.println(e.getMessage());
			// The failed statement's index is matched to its row by counting statements across the
			// entries. Example: entries A[u1] and B[u2, d2] with a failure index of 2 give u1=0,
			// u2=1, d2=2, so B is reported.
			long rowCount = SQL.getFailedStatementIndex(e);
			int index = 0;
			SaveRow sr = null;
			loop:
			for (SaveRow r : updates) {
				if (r != null && r.updates != null)
					for (String q : r.updates) {
						if (index >= rowCount) {
							sr = r;
							break loop;
						}
						index++;
					}
			}
			// The chained next exception becomes the cause. If no entry reaches the index, the
			// error is raised without row keys.
			SQLException sqlExc = e.getNextException();
			if (sr == null)
				throw new DataSetException(sqlExc);
			throw new DataSetException(sqlExc, sr.row.getOriginalKeys(), (String) null);
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
		try {
			if (!logs.isEmpty()) {
				for (String q : logs)
					stmt.addBatch(q);
				stmt.executeBatch();
			}
		} catch (BatchUpdateException e) {
			// The number of update counts is used as an index into updates. If it points past the
			// end, the error carries no row keys.
			int rowCount = e.getUpdateCounts().length;
			if (rowCount >= updates.size())
				throw new DataSetException(e);
			SaveRow sr = updates.get(rowCount);
			throw new DataSetException(e.getMessage(), sr.row.getOriginalKeys(), e);
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
		// Clearing the list lets save keep filling the same buffer without sending entries again.
		updates.clear();
	}

	private void lockForUpdate(Connection con, PersistentDataSet<?> ds) throws SQLException {
	}

}

package uk.wellarix.mediamagic.sql;

import java.awt.Color;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.data.AbstractDataAdapter;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.Sortable;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.user.UserManager;

/** This data adapter extracts data from a postgres SQL ResultSet.
 * This class is meant to be used as a superclass; the subclass supplies the data loading,
 * meta data and saving logic.
 */
public abstract class PgSQLDataAdapterBase extends AbstractDataAdapter {

	/**
	 * Logger for this class; subclasses keep their own.
	 */
	private final static Logger log = MLogger.log(PgSQLDataAdapterBase.class);

	/** Delay in milliseconds added after each query is executed, for testing. **/
	public static int SIMULATE_QUERY_DELAY = 0;

	/**
	 * Every call to getTaskProgress returns this same instance.
	 */
	private final IProgress taskInstruments = new IProgress.Null();

	/**
	 * A name/value map of astract fields to real fields.
	 */
	private Map<String, String> fieldMappings;

	/**
	 * If this connection is left null then a new connection is established, if supplied the
	 * this DataAdapter works within it's transactional context.
	 */
	private Connection TRANS_CONNECTION;

	/**
	 * Set by getConnection and cleared by close; it is either the transaction connection or a
	 * pooled one.
	 */
	private Connection currentConnection = null;

	/** The connection name used with {@link MagicConnectionPool} **/
	private final String CONNECTION_NAME;

	/** This lock prevents another connection being created until the current one has been cleared **/
	private final ReentrantLock connectionLock = new ReentrantLock();

	private AfterSave onAfterSave;

	/**
	 * Holds the call stack of the last getConnection so that a nested call can log where the first
	 * one came from.
	 */
	@SuppressWarnings("dereference.of.nullable")
	private StackTraceElement[] stacktrace;

	/** Set a callback method that will be executed on save] */
	public interface AfterSave {
		void onSave(Connection con) throws SQLException;
	}

	/** Create a new DataAdapter.
	 * If it is not given a transaction connection then the connection required is obtained from the {@link MagicConnectionPool}
	 * using the name supplied.
	 * @param conName required for multiple data sources.
	 */
	protected PgSQLDataAdapterBase(Connection connection, String conName) {
		// This name is used only when no transaction connection is supplied.
		this.CONNECTION_NAME = conName;

		this.TRANS_CONNECTION = connection;
	}

	public IProgress getTaskProgress() {
		return taskInstruments;
	}

	@Override
	@SuppressWarnings("argument")
	public int nextValue(String columnName) throws IllegalArgumentException, DataSetException {
		try {
			// Auto-commit is on, so the sequence value is taken without a separate commit; close
			// in the finally releases the adapter lock even on failure.
			Connection con = getConnection(true);
			try {
				return nextValue(con, columnName);
			} finally {
				close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/** Returns the time on the server. */
	@Override
	public Date getCurrentTime() throws DataSetException {
		try {
			uk.wellarix.mediamagic.core.sql.SQLUtils u = new uk.wellarix.mediamagic.core.sql.SQLUtils(getConnection(true));
			try {
				// timeofday() gives the wall clock at the moment of the call, while now() stays
				// fixed at the start of the transaction.
				return (Timestamp) u.getScalar("SELECT CAST(timeofday()::TIMESTAMP AS TIMESTAMP WITHOUT TIME ZONE)");
			} finally {
				close();
			}

		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * Set the transaction connection.
	 * @param connection
	 * @throws SQLException
	 */
	public void setConnection(Connection connection) throws SQLException {

		// The lock is held while any thread has a connection out, so swapping mid-use is refused.
		if (connectionLock.isLocked()) {
			throw new SQLException("Cannot change connection while connection is in use");
		}

		this.TRANS_CONNECTION = Objects.requireNonNull(connection, "Connection cannot be null");
	}

	/** Used as an optimisation. If this is a transactional connection then the same one is always used. */
	protected Connection getConnection(boolean autoCommit) throws SQLException {
		// The lock is re-entrant, so this check is what stops one thread from taking a second
		// connection before close().
		if (connectionLock.isHeldByCurrentThread()) {
			log.info("Last connection called from \n" + MLogger.format(stacktrace));
			throw new SQLException("Multiple calls to getConnection()");
		}

		stacktrace = Thread.currentThread().getStackTrace();

		try {
			// Other threads wait here until the holder calls close(), which gives one connection
			// per adapter at a time.
			connectionLock.lock();
			synchronized (this) {
				if (isTransaction()) {
					currentConnection = TRANS_CONNECTION;
				} else {
					currentConnection = MagicConnectionPool.getConnection(CONNECTION_NAME, autoCommit);
				}
				return currentConnection;
			}
		} catch (SQLException e) {
			// If the pool fails, the lock is released here because the caller will get no
			// connection and so will never call close().
			connectionLock.unlock();
			throw e;
		}
	}

	/** Commit this transaction  */
	protected synchronized void commit() throws SQLException {
		// A transaction connection is committed by whoever owns the transaction, not by this
		// adapter.
		if (!isTransaction())
			currentConnection.commit();
	}

	/** Closes the current connection unless it belongs to a transaction, and releases the lock. */
	protected synchronized void close() throws SQLException {
		// Every successful getConnection must be matched by exactly one close() on the same
		// thread, because this always unlocks.
		try {
			if (currentConnection == null) {
				throw new SQLException("There is not connection in use.");
			}

			if (!isTransaction()) {
				currentConnection.close();
			}
		} finally {
			connectionLock.unlock();
			currentConnection = null;
		}
	}

	/**
	 * true if this DataAdapter is part of a transaction.
	 */
	protected boolean isTransaction() {
		return (TRANS_CONNECTION != null);
	}

	/**
	 * Returns true if the named field is mapped.
	 * @param fieldName
	 * @return true if the named field is mapped.
	 */
	public boolean hasFieldMapping(String fieldName) {
		if (fieldMappings == null) {
			return false;
		}
		return fieldMappings.containsKey(fieldName);
	}

	/**
	 * Maps a named field to another field name.
	 * @param fieldName a "table.field" name or an "expression AS alias" select item
	 */
	public final synchronized void addFieldMapping(String fieldName) {
		// "t.name AS n" maps n to t.name; the pattern is case-sensitive on "AS".
		String[] split = Regexp.match("^(.*)\\s+AS\\s+(\\S*)\\s*$", fieldName);
		if (split == null) {
			// Without an alias, "orders.id" maps id to "orders.id". A leading dot (index 0) or no
			// dot adds no mapping.
			int index = fieldName.lastIndexOf('.');
			if (0 < index && index < fieldName.length()) {
				addFieldMapping(fieldName.substring(fieldName.lastIndexOf('.') + 1), fieldName);
			}
		} else {

			// Three elements are expected: the expression is element 1 and the alias element 2.
			if (split.length != 3)
				throw new IllegalArgumentException(fieldName);

			// COALESCE expressions are mapped whole; any other function call is only logged and
			// left unmapped.
			if (split[1].toUpperCase().contains("COALESCE(")) {
				addFieldMapping(split[2].trim(), split[1].trim());
			}
			else if (split[1].contains("("))
				log.warn("Cannot parse this expression {}", fieldName);

			else addFieldMapping(split[2].trim(), split[1].trim());
		}
	}

	/**
	 * Maps a named field to another field name.
	 * @param field the field name
	 * @param map the name it maps to
	 */
	public synchronized void addFieldMapping(String field, String map) {
		if (fieldMappings == null) {
			fieldMappings = new HashMap<>();
		}
		fieldMappings.put(field, map);
	}

	/**
	 * Returns the name a field is mapped to, or the field itself if it is not mapped.
	 * 
	 * @param field the field name
	 */
	public synchronized String getFieldMapping(String field) {
		if (fieldMappings == null) {
			return field;
		}
		String map = fieldMappings.get(field);
		if (map == null) {
			return field;
		}
		return map;
	}

	protected RowCriterion.MapColumn getColumnNameMapping() {
		// Lets RowCriterion write SQL using real column names in place of the abstract ones.
		return new RowCriterion.MapColumn() {
			@Override
			public String toName(String string) {
				return getFieldMapping(string);
			}
		};
	}

	/** Gets the method used to do some action after the records has been saved. */
	public AfterSave getOnAfterSave() {
		return onAfterSave;
	}

	/** Sets the method used to do some action after the records has been saved. */
	public void setOnAfterSave(final AfterSave onAfterSave) {
		if (this.onAfterSave != null)
			throw new IllegalStateException("After save has alread been set");

		this.onAfterSave = onAfterSave;
	}

	public void init(DataSetMetaData md) {
		// Does nothing by default
	}

	/** First call next() on the ResultSet, then call this method to load the row.
	 * @see ResultSet#next()
	 */
	protected void getDataRow(PRow row, ResultSet rs, DataSetMetaData md) throws SQLException {

		ResultSetMetaData rsmd = rs.getMetaData();

		int columnCount = rsmd.getColumnCount();

		// Loaded rows start in UPDATE state, so saving them later updates rather than inserts.
		row.setState(PersistentDataSet.RowState.UPDATE);

		int sc = 1;
		for (int i = 1; i <= columnCount; i += sc) {
			// The value is read first only so that wasNull() reports on this column.
			rs.getObject(i);
			String columnName = rsmd.getColumnName(i);

			if (rs.wasNull()) {
				row.setValue(columnName, null);
			} else {
				switch (rsmd.getColumnType(i)) {
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.OTHER: {

					// A COLOR column is stored as text such as "#FF0000" and becomes a Color; text
					// that Color.decode cannot parse throws NumberFormatException.
					if (md.getColumnType(columnName) == DataSet.ColType.COLOR) {
						row.setValue(columnName, Color.decode(rs.getString(i)));
					} else {
						row.setValue(columnName, rs.getString(i));
					}
				}
					break;

				case Types.BOOLEAN:
				case Types.BIT: {
					row.setValue(columnName, rs.getBoolean(i));
				}
					break;

				case Types.INTEGER:
				case Types.SMALLINT: {
					row.setValue(columnName, rs.getInt(i));
				}
					break;
				case Types.BIGINT: {
					row.setValue(columnName, rs.getLong(i));
				}
					break;
				case Types.NUMERIC: {
					row.setValue(columnName, rs.getBigDecimal(i));
				}
					break;
				case Types.DOUBLE: {
					row.setValue(columnName, rs.getDouble(i));
				}
					break;
				case Types.FLOAT:
				case Types.REAL: {
					row.setValue(columnName, rs.getFloat(i));
				}
					break;
				case Types.TIME: {
					row.setValue(columnName, rs.getTime(i));
				}
					break;
				case Types.DATE: {
					row.setValue(columnName, rs.getDate(i));
				}
					break;
				case Types.TIMESTAMP: {
					row.setValue(columnName, rs.getTimestamp(i));
				}
					break;
				case Types.ARRAY: {
					Array array = (Array) rs.getObject(i);
					if (array == null) {
						row.setValue(columnName, null);
					} else {
						row.setValue(columnName, array.getArray());
					}
				}
					break;
				// Unsupported types leave the column unset in the row and fail the assertion when
				// assertions are enabled.
				default:
					log.warn("The type {0} in column {1} is not supported by {2}", rsmd.getColumnType(i), columnName,
							PgSQLDataAdapter.class);
					assert false : "The type " + rsmd.getColumnType(i) + " is not supported by "
							+ PgSQLDataAdapter.class.getName();
					break;
				}
			}

			// Clears the updated flags so values that were just loaded do not count as user edits.
			row.resetUpdated();
		}

	}

	@SuppressWarnings("return")
	protected String[] getOrderBy(DataSet ds) {
		Sortable sortable = DataUtils.getSortable(ds);
		if (sortable == null) {
			return new String[] {};
		}

		// Any direction other than ASCENDING gives DESC.
		Predicate<String> asc = //
				col -> sortable.getOrderFieldDirection(col) == Sortable.SortOrder.ASCENDING;

		// Columns "name" (ascending) and "date" (descending) give {"name ASC", "date DESC"}.
		return Arrays.stream(sortable.getSortColumns())
				.map(c -> c + " " + (asc.test(c) ? "ASC" : "DESC"))
				.toArray(String[]::new);
	}

	protected String getProjectConstraintString(java.util.List<RowCriterion<?>> rcs) {
		StringBuilder sb = new StringBuilder();

		final RowCriterion.MapColumn columnNameMapping = getColumnNameMapping();
		for (RowCriterion<?> c : rcs) {
			// Two criteria a and b build "(a) AND(b) AND"; cutting the last four characters
			// removes the trailing " AND" to give "(a) AND(b)". An empty list gives "".
			sb.append("(").append(c.toSQLString(columnNameMapping)).append(") AND");
		}
		if (sb.length() >= 4) {
			sb.delete(sb.length() - 4, sb.length());
		}

		return sb.toString();
	}

	/** Writes an entry to the access log if logging is enabled for the table, using a new connection. */
	public static void log(String table, Object[] key, String type) throws SQLException {
		// Uses its own connection and commits, so the entry stays even if the caller's work is
		// rolled back.
		Connection c = MagicConnectionPool.getConnection();
		try {
			Statement stmt = c.createStatement();
			try {
				PgSQLDataAdapterBase.log(stmt, table, key, type);
			} finally {
				stmt.close();
			}
			c.commit();
		} finally {
			c.close();
		}
	}

	/** Writes an entry to the access log if logging is enabled for the table. */
	public static void log(Statement stmt, String table, Object[] key, String type) throws SQLException {
		// Nothing is written unless logging is on for the table; the insert then runs in the
		// statement's own transaction.
		if (MagicProperties.isTableLogging(table)) {
			String q = SQL.format("INSERT INTO large.access_log (terminal, username, table_name, type, key) VALUES (%s, %s, %s, %s, ARRAY[%s])", //
					LicenseQuery.getUID(), UserManager.getUser(), table, type, SQL.commaSep(key));
			log.info(q);
			stmt.execute(q);
		}
	}
}

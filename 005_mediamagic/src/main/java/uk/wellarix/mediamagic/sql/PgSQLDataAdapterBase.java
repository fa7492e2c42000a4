package uk.wellarix.mediamagic.sql;

import java.awt.Color;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.crypto.LicenseQuery;
import uk.wellarix.mediamagic.common.data.AbstractDataAdapter;
import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.common.data.Projector;
import uk.wellarix.mediamagic.common.data.Sortable;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.jsonq.Match;
import uk.wellarix.mediamagic.common.sql.builder.Insert;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.sql.builder.Update;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.core.data.RowCriterion;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.ConstraintBuilder;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.user.UserManager;

/**
 * Base class for database adapters using the postgres transaction model. If a
 * transaction connection has been supplied it is used for all statements, otherwise
 * connections are taken from the connection pool. Only one connection can be in use
 * at a time; it is obtained with {@link PgSQLDataAdapterBase#getConnection(boolean)}
 * and released with {@link PgSQLDataAdapterBase#close()}.
 */
public abstract class PgSQLDataAdapterBase extends AbstractDataAdapter {
	private static final Logger log = MLogger.log(PgSQLDataAdapterBase.class);

	public static int SIMULATE_QUERY_DELAY = 0;

	private final IProgress taskInstruments = new IProgress.Null();

	private final String CONNECTION_NAME;
	private Map<String, String> fieldMappings;
	private Connection TRANS_CONNECTION;
	private Connection currentConnection = null;
	private final ReentrantLock connectionLock = new ReentrantLock();
	private AfterSave onAfterSave;

	private Function<String, String> tableNameConverter = t -> null;
	private final TreeMap<String, String> columnName2Table = new TreeMap<>();

	protected PgSQLDataAdapterBase(Connection connection, String conName) {
		this.CONNECTION_NAME = conName;
		this.TRANS_CONNECTION = connection;
	}

	protected Map<String, String> getColumName2TableMap() {
		return columnName2Table;
	}

	protected boolean isColumnForTable(String column, String table) {
		// A null table, or a column with no known table, matches any table.
		if (table == null) return true;

		final String colTable = columnName2Table.get(column);
		if ((colTable == null) || (colTable.isBlank())) return true;

		if (Strings.equals(table, colTable)) return true;
		// Allows a schema prefix, so table "public.media" matches column table "media".
		if (table.endsWith("." + colTable)) return true;

		log.trace("Column not matched to table column '{}'.{} with table name {}", colTable, column, table);
		return false;
	}

	public abstract ResultSet getResultSet(DataSet ds, Statement stmt, int offset, int rows)
	    throws SQLException;

	public abstract void setColumns(List<String> columns);

	public abstract List<String> getColumns();

	public IProgress getTaskProgress() {
		return taskInstruments;
	}

	private StackTraceElement[] stacktrace;

	@Override
	public int nextValue(String columnName) throws IllegalArgumentException, DataSetException {
		// The connection is released in finally even when the abstract call throws.
		try {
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

	public abstract int nextValue(Connection con, String columnName) throws SQLException;

	public abstract long nextValueLong(Connection con, String columnName) throws SQLException;

	@Override
	public long nextValueLong(String columnName) throws IllegalArgumentException, DataSetException {
		try {
			Connection con = getConnection(true);
			try {
				return nextValueLong(con, columnName);
			} finally {
				close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	@Override
	public Date getCurrentTime() throws DataSetException {
		try {
			Connection con = getConnection(true);
			try {
				// timeofday() gives the wall clock at the time of the call, while now() is fixed
				// at the start of the transaction. orElseThrow fails when no row comes back.
				return SQLBuilder.create(con)
				    .executeQuery("SELECT CAST(timeofday()::TIMESTAMP AS TIMESTAMP WITHOUT TIME ZONE)")
				    .asScalar(ResultSet::getTimestamp)
				    .orElseThrow();
			} finally {
				close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * Sets the transaction connection. If the connection is currently locked then an
	 * exception is thrown. The connection cannot be null.
	 *
	 * @param connection the connection to be used as the transaction connection.
	 * @throws SQLException if the connection is in use.
	 */
	public void setConnection(Connection connection) throws SQLException {
		// Checked before the null test. Swapping while locked would change isTransaction() under
		// close(), which could then skip closing a pooled connection or close the caller's one.
		if (connectionLock.isLocked()) throw new SQLException("Cannot change connection while connection is in use");
		Objects.requireNonNull(connection, "Connection cannot be null");
		this.TRANS_CONNECTION = connection;
	}

	/**
	 * Locks the connection so only one statements can be open at a time. This statement
	 * MUST be followed by a close.
	 *
	 * @param autoCommit If true the connection was retrieved in autcommit mode otherwise
	 *                   in transaction mode.
	 * @return The current connection attached to this DataSet.
	 * @throws SQLException on SQL error.
	 */
	protected Connection getConnection(boolean autoCommit) throws SQLException {
		// A ReentrantLock would let the same thread lock again, so a nested call is turned into an
		// error here; otherwise the inner close() would release the connection the outer caller
		// still uses.
		if (connectionLock.isHeldByCurrentThread()) {
			log.info("Last connection called from \n" + MLogger.format(stacktrace));
			throw new SQLException("Multiple calls to getConnection()");
		}
		// Kept so that the next nested call can log where the connection still in use was taken.
		stacktrace = Thread.currentThread().getStackTrace();

		try {
			// Other threads block here until the holder calls close(), so each adapter hands out
			// one connection at a time.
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
			connectionLock.unlock();
			throw e;
		}
	}

	protected synchronized void commit() throws SQLException {
		// In a transaction the owner of the connection decides when to commit, so this does
		// nothing.
		if (!isTransaction()) {
			currentConnection.commit();
		}
	}

	/**
	 * Closes the connection when not in a transaction and unlocks it.
	 * 
	 * @throws SQLException on database error or if no connection is in use.
	 */
	protected synchronized void close() throws SQLException {
		// Must pair with getConnection on the same thread; ReentrantLock.unlock throws
		// IllegalMonitorStateException when the thread does not hold the lock.
		try {
			if (currentConnection == null) throw new SQLException("There is no connection in use.");
			// The transaction connection belongs to whoever supplied it, so it stays open.
			if (!isTransaction()) {
				currentConnection.close();
			}
		} finally {
			connectionLock.unlock();
			currentConnection = null;
		}
	}

	protected boolean isTransaction() {
		// The constructor may be given a null connection, which selects pooled connections.
		return (TRANS_CONNECTION != null);
	}

	/**
	 * 
	 * @param fieldName
	 * @return True if there is a field mapping for fieldName
	 */
	public boolean hasFieldMapping(String fieldName) {
		if (fieldMappings == null) return false;
		return fieldMappings.containsKey(fieldName);
	}

	/**
	 * Adds a field mapping. Currently supports "EXPRESSION AS FIELDNAME" format. So
	 * fragments of SQL statements is also supported. ie "COALESCE(A, B) AS FIELDNAME"
	 * and "tableA.FIELDNNAME"
	 * 
	 * @param fieldName
	 */
	public final synchronized void addFieldMapping(String fieldName) {
		// 123 AS XXX
		// COALSECE(1, 2) AS XXX
		String[] split = Regexp.match("^(.*)\\s+AS\\s+(\\S*)\\s*$", fieldName);
		if (split == null) {
			// Strip of anything upto the last .
			final int index = fieldName.lastIndexOf('.');
			// Needs a dot after the first character. "tableA.name" maps name to "tableA.name",
			// while a name without a dot adds no mapping.
			if ((0 < index) && (index < fieldName.length())) {
				addFieldMapping(fieldName.substring(fieldName.lastIndexOf('.') + 1), fieldName);
			}
		} else {
			if (split.length != 3) throw new IllegalArgumentException(fieldName);
			if (split[1].toUpperCase().contains("COALESCE(")) {
				addFieldMapping(split[2].trim(), split[1].trim());
			} else if (split[1].contains("(")) {
				log.warn("Cannot parse this expression {}", fieldName);
			} else {
				addFieldMapping(split[2].trim(), split[1].trim());
			}
		}
	}

	/**
	 * Adds a field mapping. A mapping for the field "*" is used for fields without
	 * their own mapping, with the "*" replaced by the field name.
	 * 
	 * @param field String
	 * @param map String
	 */
	public synchronized void addFieldMapping(String field, String map) {
		if (fieldMappings == null) {
			fieldMappings = new HashMap<>();
		}
		fieldMappings.put(field, map);
	}

	/**
	 * Looks for a field mapping record for this field.
	 * 
	 * @param field Field to be mapped, cannot be null
	 * @return String replacement field or if no replacement then the same field name is
	 *         returned.
	 */
	public synchronized String getFieldMapping(String field) {
		if (fieldMappings == null) return field;
		String map = fieldMappings.get(field);
		// An exact mapping wins over "*". With "*" mapped to "m.*", the field "title" becomes
		// "m.title".
		if (map == null) {
			String starMapping = fieldMappings.get("*");
			if (starMapping != null) {
				return starMapping.replace("*", field);
			}
			return field;
		} else {
			return map;
		}
	}

	protected RowCriterion.MapColumn getColumnNameMapping() {
		return new RowCriterion.MapColumn() {

			@Override
			public String toName(String string) {
				return getFieldMapping(string);
			}
		};
	}

	/**
	 * @return on after save call back.
	 */
	public AfterSave getOnAfterSave() {
		return onAfterSave;
	}

	/**
	 * Sets the on after save call back.
	 *
	 * @param onAfterSave call back
	 */
	public void setOnAfterSave(AfterSave onAfterSave) {
		// Can be set only once; setting null leaves it unset.
		if (this.onAfterSave != null) throw new IllegalStateException("After save has alread been set");
		this.onAfterSave = onAfterSave;
	}

	public void init(final DataSetMetaData md) {}

	/**
	 * Gets a row of data from the resultset
	 */
	protected void getDataRow(PRow row, ResultSet rs, DataSetMetaData md) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();

		// The row already exists in the database, so a later save updates it rather than inserting
		// it.
		row.setState(PersistentDataSet.RowState.UPDATE);
		@SuppressWarnings("unused")
		int sc = 1;
		Function<String, String> tableNameConverter = getTableNameConverter();
		for (int i = 1; i <= columnCount; i++) {
			// Read the value so that wasNull() reports on this column
			rs.getObject(i);
			final String columnName = Strings.join(".", tableNameConverter.apply(rsmd.getTableName(i)), rsmd.getColumnName(i));
			if (rs.wasNull()) {
				row.setValue(columnName, null);
			} else {
				switch (rsmd.getColumnType(i)) {
				case Types.BOOLEAN:
				case Types.BIT:
					row.setValue(columnName, rs.getBoolean(i));
					break;
				case Types.BIGINT:
					row.setValue(columnName, rs.getLong(i));
					break;
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
				// Postgres reports types such as json as OTHER, so they are read as text and
				// converted by the column type.
				case Types.OTHER: {
					if (md.getColumnType(columnName) == DataSet.ColType.COLOR) {
						// Color.decode accepts forms such as "#FF0000" and throws
						// NumberFormatException on any other text.
						row.setValue(columnName, Color.decode(rs.getString(i)));
					} else if (md.getColumnType(columnName) == DataSet.ColType.JSON) {
						row.setValue(columnName, JsonQ.$(rs.getString(i)));
					} else {
						row.setValue(columnName, rs.getString(i));
					}
				}
					break;
				case Types.NUMERIC:
					row.setValue(columnName, rs.getBigDecimal(i));
					break;
				case Types.FLOAT:
				case Types.REAL:
					row.setValue(columnName, rs.getFloat(i));
					break;
				case Types.DOUBLE:
					row.setValue(columnName, rs.getDouble(i));
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
					row.setValue(columnName, rs.getInt(i));
					break;
				case Types.DATE:
					row.setValue(columnName, rs.getDate(i));
					break;
				case Types.TIME:
					row.setValue(columnName, rs.getTime(i));
					break;
				case Types.TIMESTAMP:
					row.setValue(columnName, rs.getTimestamp(i));
					break;
				case Types.ARRAY: {
					Array array = (Array) rs.getObject(i);
					if (array == null) {
						row.setValue(columnName, null);
					} else {
						row.setValue(columnName, array.getArray());
					}
					break;
				}
				default:
					log.warn("The type {0} in column {1} is not supported by {2}", rsmd.getColumnType(i), columnName, PgSQLDataAdapter.class);
					assert (false) : "The type " + rsmd.getColumnType(i) + " is not supported by " + PgSQLDataAdapter.class.getName();
					break;
				}
			}
			// Runs after each column is read so values loaded from the database are not counted as
			// edits. createUpdateQuery then writes only columns changed later.
			row.resetUpdated();
		}
	}

	/**
	 * gets orderBy field list
	 * 
	 * @param ds DataSet
	 * @param orderByKey boolean
	 * @return colName + " " + asc/desc
	 */
	public String[] getOrderBy(DataSet ds, boolean orderByKey, String... thenOrderBy) {
		Sortable sortable = DataUtils.getSortable(ds);
		List<String> sortColumns = new ArrayList<>();
		if (sortable != null) {
			sortColumns.addAll(Arrays.asList(sortable.getSortColumns()));
		}
		if (orderByKey) {
			sortColumns.addAll(Arrays.asList(ds.getMetaData().getKeyColumns()));
		}
		if (thenOrderBy.length > 0) {
			sortColumns.addAll(Arrays.asList(thenOrderBy));
		}
		// An empty array means no ORDER BY terms.
		if (sortColumns.isEmpty()) return new String[0];
		// Order is sort columns, then key columns, then thenOrderBy. Duplicates are kept.
		// Direction comes only from the sortable, so a column without one is given an empty
		// direction.
		return sortColumns.stream()
		    .map(c -> c + " " + sortOrderToOrderBy(sortable == null ? null : sortable.getOrderFieldDirection(c)))
		    .toArray(String[]::new);
	}

	protected static String sortOrderToOrderBy(Sortable.SortOrder o) {
		if (o == null) return "";
		return o.toSQL();
	}

	/**
	 * If true, all field names will include the table name such as DATASET_NAME.fieldName
	 *
	 * @param includeTableNames True if the generated fields names are to include table
	 *                          name.
	 */
	public void setIncludeTableNames(boolean includeTableNames) {
		if (includeTableNames) {
			setTableNameConverter(t -> t);
		} else {
			// Null leaves result set column names without a table prefix.
			setTableNameConverter(t -> null);
		}
	}

	/**
	 * Creates the Projector WHERE clause
	 * 
	 * @param ds PDataSet
	 * @return String
	 */
	public String getProjectConstraintString(DataSet ds) {
		Projector projector = DataUtils.getProjector(ds);
		// With no projector nothing is filtered.
		if (projector == null) return "TRUE";
		return getProjectConstraintString(projector.getProjectConstraint());
	}

	/**
	 * Creates the Projector WHERE clause
	 * 
	 * @param rcs row criteria
	 * @return String
	 */
	protected String getProjectConstraintString(List<RowCriterion<?>> rcs) {
		// "TRUE" lets the result go straight into a WHERE clause when there are no criteria.
		if (rcs.isEmpty()) return "TRUE";
		final StringBuilder sb = new StringBuilder();
		RowCriterion.MapColumn columnNameMapping = getColumnNameMapping();
		for (RowCriterion<?> c : rcs) {
			sb.append("(").append(c.toSQLString(columnNameMapping)).append(") AND");
		}
		// Removes the last " AND". Two criteria give "(a=1) AND(b=2)".
		if (sb.length() >= 4) sb.delete(sb.length() - 4, sb.length());
		return sb.toString();
	}

	/**
	 * Creates {@link ConstraintBuilder} to correctly match this row when use in WHERE
	 * clauses.
	 * 
	 * @param row                     PRow - important: Must be the row unaltered.
	 * @return String Return
	 */
	protected String createRowConstraint(DataSetMetaData md, PRow row) {
		String[] KEY = md.getKeyColumns();
		// Uses the keys as first loaded, so a row whose key columns were edited still matches the
		// stored row. Keys pair with the key columns by position.
		Object[] keys = row.getOriginalKeys();
		ConstraintBuilder constraint = new ConstraintBuilder();
		for (int i = 0; i < KEY.length; i++) {
			constraint.and(KEY[i] + "=?", keys[i]);
		}

		return constraint.toString();
	}

	/**
	 * Used to write a value in column specific format.
	 * @param columnName Name of column
	 * @param value      Value to be written.
	 * @return String
	 */
	@SuppressWarnings("unused")
	protected String toSQLString(String columnName, Object value) {
		return toSQLString(value);
	}

	/**
	 * The string representation of the value be correctly formated for a SQL statement.
	 * 
	 * @param value The value to be written in the correct Postgres SQL format.
	 * @return String
	 */
	public static String toSQLString(Object value) {
		String result;
		if (value == null) {
			result = null;
		} else if (value instanceof java.sql.Date) {
			result = ((java.sql.Date) value).toString();
			result = (result.length() > 0) ? result : null;
		} else if (value instanceof Time) {
			result = ((Time) value).toString();
			result = (result.length() > 0) ? result : null;
		} else if (value instanceof Timestamp) {
			result = ((Timestamp) value).toString();
			result = (result.length() > 0) ? result : null;
		} else if (value instanceof java.util.Date) {
			assert (false) : "java.util.Date is no longer supported use Timestamp instead - " + value;
			throw new IllegalArgumentException("java.util.date is no longer supported.");
		} else if (value instanceof Boolean) {
			result = (((Boolean) value).booleanValue()) ? "TRUE" : "FALSE";
		} else if (value instanceof Number) {
			result = ((Number) value).toString();
		} else if (value instanceof String) {
			result = (String) value;
		} else if (value instanceof Match) {
			result = ((Match) value).toJson();
		} else if (value.getClass().isArray()) {
			// Gives the Postgres array literal form, for example {1,2,3}.
			return "{" + SQL.commaSepDouble((Object[]) value) + "}";
		} else if (value.getClass().isEnum()) {
			return value.toString();
		} else {
			assert (false) : "The class " + value.getClass().getName() + " is not supported by SQLTableModel.getSQLString";
			result = value.toString();
		}
		return result;
	}

	public void afterCommit(PersistentDataSet<? extends PRow> ds) {
		DataSetMetaData md = ds.getMetaData();
		Iterator<? extends PRow> rows = ds.getRows();

		while (rows.hasNext()) {
			PRow row = rows.next();
			// Deleted rows are dropped from the set; the rest become unchanged UPDATE rows.
			if (row.getState() == PersistentDataSet.RowState.DELETE || row.getState() == PersistentDataSet.RowState.UPDATE_THEN_DELETE) {
				rows.remove();
			} else {
				row.setState(PersistentDataSet.RowState.UPDATE);
				row.resetUpdated();
				// Brings the stored original keys up to date so the next update or delete matches
				// the saved key values.
				row.updateKey(md);
			}
		}
		for (String name : ds.getAllChildren()) {
			DataSet child = ds.getChild(name);
			PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
			if (pChild != null) {
				if (child.saveRequired()) {
					DataAdapter da = pChild.getDataAdapter();
					if (da instanceof PgSQLDataAdapter) {
						((PgSQLDataAdapter) da).afterCommit(pChild);
					}
				}
			}
		}
	}

	@Override
	public final <Row extends PRow> void saveAll(PersistentDataSet<Row> ds) throws DataSetException {
		// beforeSave runs on every child before the parent.
		String[] childrenNames = ds.getAllChildren();
		for (String name : childrenNames) {
			ds.getChild(name).beforeSave();
		}
		ds.beforeSave();
		try {
			// All rows and children are written on one connection with autocommit off, so a single
			// commit covers the whole tree.
			Connection con = getConnection(false);
			try {
				saveAll(con, ds);
				// A failure before this point skips both commit and afterCommit, leaving row
				// states unchanged.
				this.commit();
				this.afterCommit(ds);
			} finally {
				this.close();
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	/**
	 * Saves the data set and all its children into the database using the supplied
	 * con.
	 * 
	 * @param con Connection must not be null
	 * @param ds  The PDataSet to be saved together with its children.
	 * @throws DataSetException on save error.
	 */
	@SuppressWarnings("unchecked")
	public void saveAll(Connection con, PersistentDataSet<?> ds) throws DataSetException {
		String[] childrenNames = ds.getAllChildren();
		// The parent is saved before its children.
		save(con, ds);
		ds.setUpdated(false);
		for (String name : childrenNames) {
			DataSet child = ds.getChild(name);
			PersistentDataSet<?> pChild = DataUtils.getPersistantDataSet(child);
			if (pChild != null) {
				if (child.saveRequired()) {
					DataAdapter da = pChild.getDataAdapter();
					if (da instanceof PgSQLDataAdapterBase) {
						PgSQLDataAdapterBase pgBase = (PgSQLDataAdapterBase) da;
						pgBase.saveAll(con, pChild);
					} else {
						// This path saves and commits on the other adapter's own connection,
						// outside this transaction.
						da.saveAll(pChild);
					}
				}
			}
		}
	}

	/**
	 * Saves the data set into the database using the supplied con.
	 * 
	 * @param con Connection must not be null
	 * @param ds  The PDataSet to be saved. No children are saved.
	 * @throws DataSetException on save error.
	 */
	public abstract void save(Connection con, PersistentDataSet<?> ds) throws DataSetException;

	protected String createUpdateQuery(String tableName, DataSetMetaData md, PRow row) throws SQLException, DataSetException {
		if (row == null) return null;
		List<String> columnsToUpdate = new ArrayList<>();
		for (String colName : md.getColumnsList()) {
			boolean updated = row.isUpdated(colName);
			if (updated) {
				// Audit columns are left out of the changed list because they are set below from
				// the server clock, the user and the terminal.
				if (md.isWriteable(colName) &&
				    !"stamp".equals(colName) && !"updated_at".equals(colName) && !"updated_by".equals(colName)
				    && !"terminal".equals(colName)) {
					columnsToUpdate.add(colName);
				}
			}
		}
		// Null means no writable column changed, so there is no statement to run.
		if (columnsToUpdate.isEmpty()) return null;

		Update update = SQLBuilder.query().update(tableName);
		for (String column : columnsToUpdate) {
			// Drops a "table." prefix, so "media.title" for table "media" is written as "title".
			String fieldName = Strings.removeStarting(column, tableName + ".");
			String value = toSQLString(column, row.getValue(column));
			update.value(fieldName, value);
		}
		if (md.columnExists("stamp") && md.isWriteable("stamp")) {
			update.valueExpression("stamp", "now()");
		}
		if (md.columnExists("updated_at") && md.isWriteable("updated_at")) {
			update.valueExpression("updated_at", "now()");
		}
		if (md.columnExists("updated_by") && md.isWriteable("updated_by")) {
			update.value("updated_by", UserManager.getUser());
		}
		if (md.columnExists("terminal") && md.isWriteable("terminal") && Strings.isBlank((String) row.getValue("terminal"))) {
			// COALESCE keeps a terminal already stored in the database and only fills an empty
			// one.
			update.valueExpression("terminal", "COALESCE(terminal,?)", LicenseQuery.getUID());
		}

		return update.where(createRowConstraint(md, row)).toSQL();
	}

	protected String createInsertQuery(String tablename, DataSetMetaData md, PRow row) throws SQLException {
		if (row == null) return null;
		List<String> columnsToUpdate = new ArrayList<>();
		for (String colName : md.getColumnsList()) {
			boolean isKey = md.isKeyColumn(colName);
			boolean isUpdated = row.isUpdated(colName);
			// Key columns are always written on insert, even when the row never set them.
			if ((isUpdated || isKey)) {
				if (md.isWriteable(colName)) {
					// These fields are set separately below
					if ("updated_by".equals(colName)) continue;
					if ("terminal".equals(colName)) continue;
					columnsToUpdate.add(colName);
				}
			}
		}
		// Null means no writable column changed and no key column is writable.
		if (columnsToUpdate.isEmpty()) return null;

		Insert insert = SQLBuilder.query().insert(tablename);
		for (String column : columnsToUpdate) {
			String fieldName = Strings.removeStarting(column, tablename + ".");
			String value = toSQLString(column, row.getValue(column));
			insert.value(fieldName, value);
		}
		if (md.columnExists("stamp") && md.isWriteable("stamp")) {
			insert.valueExpression("stamp", "now()");
		}
		if (md.columnExists("updated_at") && md.isWriteable("updated_at")) {
			insert.valueExpression("updated_at", "now()");
		}

		if (md.columnExists("updated_by") && md.isWriteable("updated_by")) {
			insert.value("updated_by", UserManager.getUser());
		}
		if (md.columnExists("terminal") && md.isWriteable("terminal") && Strings.isBlank((String) row.getValue("terminal"))) {
			insert.value("terminal", LicenseQuery.getUID());
		}
		return insert.toSQL();
	}

	/**
	 * Creates a single row delete statement.
	 * 
	 * @param tablename table name
	 * @param md        meta data
	 * @param row       PDataRow
	 * @return String
	 * @throws SQLException on SQL error.
	 */
	protected String createDeleteQuery(String tablename, DataSetMetaData md, PRow row) throws SQLException, DataSetException {
		String rowConstraint = createRowConstraint(md, row);
		return SQLBuilder.query().delete(tablename).where(rowConstraint).toSQL();
	}

	public static void log(String table, Object[] key, String type) throws SQLException {
		// Uses its own pooled connection and commits on its own, independent of any save in
		// progress.
		Connection c = MagicConnectionPool.getConnection();
		try {
			Statement stmt = c.createStatement();
			try {
				log(stmt, table, key, type);
			} finally {
				stmt.close();
			}
			c.commit();
		} finally {
			c.close();
		}
	}

	public static void log(Statement stmt, String table, Object[] key, String type) throws SQLException {
		// Writes nothing unless logging is enabled for this table.
		if (MagicProperties.isTableLogging(table)) {
			final String q = SQL.format("INSERT INTO large.access_log (terminal, username, table_name, type, key) VALUES (%s, %s, %s, %s, ARRAY[%s])",
			    LicenseQuery.getUID(), UserManager.getUser(), table, type, SQL.commaSep(key));
			log.info(q);
			stmt.execute(q);
		}
	}

	public static String createLogQuery(String table, Object[] key, String type) throws SQLException {
		if (MagicProperties.isTableLogging(table)) {
			final String q = SQL.format("INSERT INTO large.access_log (terminal, username, table_name, type, key) VALUES (%s, %s, %s, %s, ARRAY[%s])",
			    LicenseQuery.getUID(), UserManager.getUser(), table, type, SQL.commaSep(key));
			return q;
		}
		// Null means logging is off for this table.
		return null;
	}

	public static void log(Connection con, String table, Object[] key, String type) throws SQLException {
		if (MagicProperties.isTableLogging(table)) {
			final String q = SQL.format("INSERT INTO large.access_log (terminal, username, table_name, type, key) VALUES (%s, %s, %s, %s, ARRAY[%s])",
			    LicenseQuery.getUID(), UserManager.getUser(), table, type, SQL.commaSep(key));
			log.info(q);
			SQLBuilder.create(con).execute(q);
		}
	}

	/**
	 * Function applied to the table name of each result set column to give the prefix
	 * of the column name. A null result leaves the column name without a table name.
	 * 
	 * @return the table name converter.
	 */
	public Function<String, String> getTableNameConverter() {
		return tableNameConverter;
	}

	/**
	 * Sets the function used to convert the table names of result set columns.
	 */
	public void setTableNameConverter(Function<String, String> columnNameConverter) {
		this.tableNameConverter = Objects.requireNonNull(columnNameConverter);
	}

	public interface AfterSave {

		/**
		 * Call once the database save has been committed.
		 * 
		 * @param con Connection from which you can load current state.
		 */
		public void onSave(Connection con) throws SQLException;
	}

	public static boolean isTransaction(DataAdapter da) {
		if (da instanceof PgSQLDataAdapterBase base) {
			return base.isTransaction();
		}
		return false;

	}

	public static <T> T getWithTransaction(DataAdapter da, SQLBuilder.SQLSupplier<T> call) throws SQLException {
		// Only adapters holding a transaction connection are accepted. Any other adapter gets
		// IllegalStateException.
		if (da instanceof PgSQLDataAdapterBase base && base.isTransaction()) {
			// Takes the same lock as getConnection, so calling this while the thread already holds
			// the connection fails.
			Connection con = base.getConnection(false);
			try {
				return call.get(SQLBuilder.create(con));
			} finally {
				base.close();
			}
		}
		throw new IllegalStateException("This data adapter is not part of a transaction");
	}
}

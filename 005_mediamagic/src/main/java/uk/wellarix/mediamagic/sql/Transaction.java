package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUtils;

/**
 * Owns one connection from begin() until close(). close() rolls back anything not committed and
 * closes the connection, so use it in try-with-resources. After close() the same object can be
 * begun again.
 */
public class Transaction implements AutoCloseable {
	private static final Logger log =  MLogger.log(Transaction.class);
	private SQLUtils con;
	private final ConnectionFactory connectionFactory;
	/**
	 * Needs begin(); the builder works on this transaction's own connection.
	 */
	public uk.wellarix.mediamagic.common.sql.builder.Transaction toBuilder() throws SQLException {
		if (con == null)
			throw new SQLException("Transaction has not been started");
		return SQLBuilder.transaction(con.getConnection(), true);
		
	}
	/**
	 * Creates a transaction with a default factory - it will get the connection
	 * from MagicConnectionPool. The connection won't be set to be in 'auto commit'
	 * mode. The transaction must be 'begun' using the {@link #begin()} method.
	 */
	public Transaction() {
		// The pool is asked for a connection with false, which matches begin(): begin() rejects
		// connections in auto-commit mode.
		this(()->{
			return MagicConnectionPool.getConnection(false);
		});
	}

	/**
	 * Creates a transaction that gets its connection from the given factory.
	 * @param f the connection factory
	 */
	public Transaction(ConnectionFactory f) {
		connectionFactory = f;
	}
	/**
	 * Execute the closure in the context of a transaction. This method:
	 * <ul>
	 * <li> 	Starts a new transaction
	 * <li>		Calls the closure.
	 * <li>		If no exception is thrown: it commits the change. 
	 * 			Otherwise the exception is rethrown.
	 * </ul>
	 * @param closure
	 * @throws SQLException
	 */
	public static void with(TransactionSupplier<Transaction> closure) throws SQLException {
		// commit() runs only if the closure returns normally. On an exception, close() rolls back
		// and closes before the exception propagates; after a commit its rollback has nothing left
		// to undo.
		try (Transaction t = new Transaction()) {
			t.begin();
			closure.apply(t);
			t.commit();
		}
	}

	/**
	 * Execute the closure in the context of a transaction and return a value
	 * <ul>
	 * <li>	Starts a new transaction
	 * <li>		Calls the closure.
	 * <li>		If no exception is thrown: it commits the change and returns the result of the closure. 
	 * 			Otherwise the exception is rethrown.
	 * </ul>
	 * @param closure
	 * @return the result of the closure function.
	 * @throws SQLException
	 */
	public static <T> T get  (TransactionFunction<Transaction, T> closure) throws SQLException {
		// Same sequence as with(); the result is returned only after a successful commit.
		try (Transaction t = new Transaction()) {
			t.begin();
			T r = closure.apply(t);
			t.commit();
			return r;
		}
	}

	/**
	 * Begin the transaction
	 * @throws IllegalStateException if the transaction has already started
	 * @throws SQLException see DB errors... 
	 */
	public void begin() throws SQLException {
		// Checked before the factory is called, so a second begin() does not take another
		// connection.
		if (con != null)
			throw new IllegalStateException("Cannot start transaction twice");
		begin(connectionFactory.get());
	}

	/**
	 * Begin a transaction with a given connection.
	 * @param connection
	 * @throws SQLException
	 */
	public void begin(Connection connection) throws SQLException {
		if (con != null)
			throw new IllegalStateException("Cannot start transaction twice");
		// In auto-commit mode each statement would commit on its own, and close() could no longer
		// roll anything back.
		if (connection.getAutoCommit())
			throw new IllegalStateException("Cannot create transaction with autocommit.");
		// A non-null con marks the transaction as started.
		this.con = new SQLUtils(connection);
	}

	/**
	 * Needs begin(). Call before the first statement, because changing isolation mid-transaction
	 * is driver-dependent.
	 */
	public void setIsolationMode(int mode) throws SQLException {
		con.getConnection().setTransactionIsolation(mode);
	}
	
	/**
	 * if there is a valid transaction context it closes/rolls it (rolling it
	 * back if there are any uncommited changes). It is safe to call this method
	 * within a transaction block with or without #commit having been called.
	 * 
	 * This method sets the transaction context to null and is idempotent so multiple calls
	 * on the same object should be safe 
	 * @throws SQLException
	 */
	@Override
	public void close() throws SQLException {
		// Rollback comes first so uncommitted work is discarded explicitly, whatever the driver
		// does on close.
		if (con != null) {
			con.getConnection().rollback();
			con.getConnection().close();
		}
		// Clearing con makes repeated close() calls no-ops and allows begin() again.
		con = null;
	}


	/**
	 * No-op before begin(). The connection stays open, so more work and further commits may
	 * follow.
	 */
	public void commit() throws SQLException {
		if (con != null)
			con.getConnection().commit();
	}

	/**
	 * @see SQLUtils#getConnection()
	 */
	public Connection getConnection() {
		// This method and the delegating methods below need begin(). Before it, or after close(),
		// con is null and they throw NullPointerException.
		return con.getConnection();
	}

	/**
	 * @see SQLUtils#execute(String, Object ...)
	 */
	public void execute(String query, Object... args) throws SQLException {
		con.execute(query, args);
	}
	@SuppressWarnings("unchecked")
	public <T> T executeFunction(int returnType, String name, Object... args) throws SQLException {
		return (T) con.executeFunction(returnType, name, args);
	}

	public void executeFunction(String name, Object... args) throws SQLException {
		con.executeFunction(name, args);
	}

	/**
	 * @see SQLUtils#executeUpdate(String, Object ...)
	 */
	public int executeUpdate(String query, Object... args) throws SQLException {
		return con.executeUpdate(query, args);
	}

	/**
	 * @see SQLUtils#prepareStatement(String)
	 */
	public PreparedStatement prepareStatement(String query) throws SQLException {
		return con.prepareStatement(query);
	}

	/**
	 * @see SQLUtils#exists(String, Object[])
	 */
	public boolean exists(String query, Object... args) throws SQLException {
		return con.exists(query, args);
	}
	
	/**
	 * @see SQLUtils#existsValue(String, String, Object)
	 */
	public boolean existsValue(String table, String column, Object value) throws SQLException {
		return con.existsValue(table, column, value);
	}
	/**
	 * @see SQLUtils#getRowMap(String, Object[])
	 */
	public Map<String, Object> getRowMap(String query, Object... args) throws SQLException {
		return con.getRowMap(query, args);
	}
	/**
	 * @see SQLUtils#getRow(String, Object[])
	 */
	public Object[] getRow(String query, Object... args) throws SQLException {
		return con.getRow(query, args);
	}
	/**
	 * @see SQLUtils#getList(String, Object ...)
	 */
	public <T> List<T> getList(String query, Object... args) throws SQLException {
		return con.getList(query, args);
	}
	/**
	 * @see SQLUtils#getArray(Class, String)
	 */
	public <T extends Object> T[] getArray(Class<T> arrayType, String query) throws SQLException {
		return con.getArray(arrayType, query);
	}

	/**
	 * @see SQLUtils#getArray(Class, String, boolean)
	 */
	public <T> T[] getArray(Class<T> arrayType, String query, boolean includeNull) throws SQLException {
		return con.getArray(arrayType, query, includeNull);

	}
	/**
	 * @see SQLUtils#getTable(String)
	 */
	public Object[][] getTable(String query) throws SQLException {
		return con.getTable(query);
	}
	/**
	 * @see SQLUtils#getScalar(String, Object ...)
	 */
	public <T> T getScalar(String query, Object... args) throws SQLException {
		return con.getScalar(query, args);
	}
	/**
	 * Get a 'pair' from the query. Under the hood the row is retrieved and checked.
	 * @param query
	 * @param args
	 * @return the pair of the two column values, or null if there was no row
	 * @throws SQLException if the query did not return 2 columns
	 */
	@SuppressWarnings("unchecked")
	public <S, T> Pair<S, T> getPair(String query, Object...args) throws SQLException {
		// No row gives null; a row of any width other than two is rejected.
		Object[] row = con.getRow(query, args);
		if (row == null) return null;
		if (row.length != 2) 
			throw new SQLException("Query must return 2 columns");
		return new Pair<S, T>((S)row[0], (T)row[1]);
	}
	/**
	 * @see SQLUtils#insert(String, Object...)
	 */
	public void insert(String table, Object... data) throws SQLException {
		con.insert(table, data);
	}
	/**
	 * @see SQLUtils#insert(String, Map)
	 */
	public void insert(String table, Map<String,Object> data) throws SQLException {
		con.insert(table, data);
	}
	/**
	 * @see SQLUtils#update(String, Map, String)
	 */
	public int update(String table, Map<String,Object> data, String constraint) throws SQLException {
		return con.update(table, data, constraint);
	}
	/**
	 * @see SQLUtils#update(String, Map, String, boolean)
	 */
	public int update(String table, Map<String,Object> data, String constraint, boolean updateNulls) throws SQLException {
		return con.update(table, data, constraint, updateNulls);
	}
	/**
	 * @see SQLUtils#update(String, Object ...)
	 */
	public int update(String query, Object... args) throws SQLException {
		return con.update(query, args);
	}

	/**
	 * @see SQLUtils#nextval(String)
	 */
	public int nextval(String sequenceName) throws SQLException {
		return con.nextval(sequenceName);
	}
	/**
	 * Gets the next value of the sequence named tableName_columnName_seq.
	 */
	public int nextval(String tableName, String columnName) throws SQLException {
		// For ("orders", "id") this reads the sequence "orders_id_seq".
		return nextval(tableName+"_"+columnName+"_seq");
	}

	/**
	 * @see SQLUtils#getDataSet(String, Object[])
	 */
	public ArrayDataSet getArrayDataSet(String queryRaw, Object... args) throws SQLException {
		// A scroll-insensitive statement is needed for first() and beforeFirst(). It is separate
		// from con's statements and is closed in finally, which also closes its result set.
		Statement stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ArrayDataSet result;
		try  {
			String query = args.length == 0 ? queryRaw : SQL.format(queryRaw, args);
			log.info(query);
			ResultSet rs = stmt.executeQuery(query);
			ResultSetMetaData md = rs.getMetaData();
			ArrayList<Object[]> list = new ArrayList<>();
			int colCount = rs.getMetaData().getColumnCount();
			String[] colNames = new String[colCount];
			DataSet.ColType[] types = new DataSet.ColType[colCount];
			for (int i = 0;i<colCount;i++) {
				colNames[i] = md.getColumnName(i+1);
				// PostgreSQL names unnamed expressions "?column?". The index suffix keeps them
				// distinct, e.g. "SELECT 1, 2" gives "?column?_0" and "?column?_1".
				if (colNames[i].equals("?column?")) {
					colNames[i] = "?column?_"+i;
					log.warn("Column "+i+" in query has no name using "+colNames[i]+" instead");
				}
				// The type conversion gets the original column name, not the renamed one.
				types[i] = SQLUtils.convertSQLType(md.getColumnType(i+1), md.getColumnName(i+1));
			}
			if (rs.first()) {
				rs.beforeFirst();
				while (rs.next()) {
					Object[] row = new Object[colCount];
					for (int col = 1; col <= colCount; col++) {
						if (md.getColumnType(col) == java.sql.Types.ARRAY) {
							// ARRAY values are unwrapped to Java arrays; a SQL NULL array stays
							// null.
							java.sql.Array array = (java.sql.Array) rs.getObject(col);
							if (array == null) {
								row[col - 1] = null;
							} else {
								row[col - 1] = array.getArray();
							}
						} else {
							row[col - 1] = rs.getObject(col);
						}
					}
					list.add(row);
				}
				result = new SQLArrayDataSource(list, colNames, types, colNames);
			} else {
				// An empty result gives null, not an empty data set.
				result = null;
			}
		} finally {
			stmt.close();
		}
		return result;
	}
	
	/**
	 * @see SQLUtils#getDataSet(String, Object[])
	 */
	public DataSet getDataSet(String queryRaw, Object... args) throws SQLException {
		// Reads the same way as getArrayDataSet, but passes the rows on as an Object[][] rather
		// than a list.
		Statement stmt = getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		ArrayDataSet result;
		try  {
			String query = args.length == 0 ? queryRaw : SQL.format(queryRaw, args);
			log.info(query);
			ResultSet rs = stmt.executeQuery(query);
			ResultSetMetaData md = rs.getMetaData();
			ArrayList<Object[]> list = new ArrayList<>();
			int colCount = rs.getMetaData().getColumnCount();
			String[] colNames = new String[colCount];
			DataSet.ColType[] types = new DataSet.ColType[colCount];
			for (int i = 0;i<colCount;i++) {
				colNames[i] = md.getColumnName(i+1);
				if (colNames[i].equals("?column?")) {
					colNames[i] = "?column?_"+i;
					log.warn("Column "+i+" in query has no name using "+colNames[i]+" instead");
				}
				types[i] = SQLUtils.convertSQLType(md.getColumnType(i+1), md.getColumnName(i+1));
			}
			if (rs.first()) {
				rs.beforeFirst();
				while (rs.next()) {
					Object[] row = new Object[colCount];
					for (int col = 1; col <= colCount; col++) {
						if (md.getColumnType(col) == java.sql.Types.ARRAY) {
							java.sql.Array array = (java.sql.Array) rs.getObject(col);
							if (array == null) {
								row[col - 1] = null;
							} else {
								row[col - 1] = array.getArray();
							}
						} else {
							row[col - 1] = rs.getObject(col);
						}
					}
					list.add(row);
				}
				result = new SQLArrayDataSource(list.toArray(new Object[0][0]), colNames, types, colNames);
			} else {
				result = null;
			}
		} finally {
			stmt.close();
		}
		return result;
	}
	/**
	 * begin() calls get() once per transaction. The connection must not be in auto-commit mode,
	 * and Transaction closes it in close().
	 */
	public interface ConnectionFactory {
		public Connection get() throws SQLException;
	}

	/**
	 * Any SQLException the closure throws propagates after close() has rolled back.
	 */
	public interface TransactionFunction<T extends Transaction, R> {
		R apply(T t) throws SQLException;
	}

	public interface TransactionSupplier<T extends Transaction> {
		void apply(T t) throws SQLException;
	}
}

/*
 * Decides where a builder gets its JDBC connection and runs each built SQL text through
 * short-lived statements. A builder wraps a fixed connection, a supplier asked on first use, or an
 * existing Statement. The with* helpers open a statement or prepared statement, set its timeout,
 * run the caller's function and, on auto-closing builders, release the connection afterwards. The
 * static entry points wrap such builders in Sql or Transaction objects, using a process-wide
 * connection factory. Plain text statements can be queued with addBatch and sent together by
 * executeBatch.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * This class is designed to help deal with the headache
 * of SQL boiler plate code. It is meant to wrap a connection
 * once this connection is wrapped the builder is no longer
 * meant to be reused. 
 *
 *
 */

public class SQLBuilder{

	private static final Logger log = MLogger.log(SQLBuilder.class);
	
	public interface ConnectionFactory {
		Connection get(boolean autoClose) throws SQLException;
	}

	public interface ConnectionSupplier {
		Connection getConnection() throws SQLException;
	}
	public static interface SQLSupplier<T> {
		T get(Sql sql) throws SQLException;
	}
	public static interface SQLCall {
		void call(Sql sql) throws SQLException;
	}
	public static interface TransactionCall {
		void call(Transaction sql) throws SQLException;
	}
	
	/**
	 * This is used to set database types for Nulls.
	 *
	 */
	public enum Null{
		STRING(java.sql.Types.VARCHAR);

		int type;

		Null(int type){
			this.type=type;
		}
		int type() {
			return this.type;
		}
	}

	/**
	 * Process-wide and replaceable through setConnectionFactory. The default returns null, so
	 * builders that depend on it fail in getConnection until a real factory is set. The boolean
	 * argument carries the auto-close flag.
	 */
	public static ConnectionFactory DEFAULT_CONNECTION_FACTORY = x -> null;
	private final ConnectionSupplier connectionFactory;
	private final boolean autoClose;
	/**
	 * Non-null only for builders made from an existing Statement; the Statement-based helpers then
	 * reuse it rather than create and close their own.
	 */
	private final Statement stmt;
	private List<String> batchStatements = new ArrayList<>();
	/**
	 * Cached on the first getConnection call. closeConnection resets it on auto-closing builders,
	 * so the next use asks the supplier again.
	 */
	private Connection con = null;
	/**
	 * Below zero means unset, and initialiseStatement then applies 60 seconds; zero or more is
	 * passed to JDBC as given.
	 */
	private int queryTimeout = -1;

	private SQLBuilder(Connection con, boolean autoClose) {
		stmt = null;
		this.connectionFactory = () -> con;
		this.autoClose = autoClose;
	}

	private SQLBuilder(ConnectionSupplier connectionFactory, boolean autoClose) {
		stmt = null;
		this.connectionFactory = connectionFactory;
		this.autoClose = autoClose;
	}
	private SQLBuilder(Statement stmt) {
		this.stmt = stmt;
		this.connectionFactory = () -> stmt.getConnection();
		autoClose = false;
	}
	
	
	private void initialiseStatement(Statement stmt) throws SQLException {
		stmt.setQueryTimeout(queryTimeout<0?60:queryTimeout);
	}

	
	public Connection getConnection() throws SQLException {
		if (stmt != null) {
			return stmt.getConnection();
		}
		if (con == null) {
			con = connectionFactory.getConnection();
		}
		// A supplier that returns null ends here with a NullPointerException carrying this
		// message.
		return Objects.requireNonNull(con, "Illegal call to getConnection");
	}

	void closeConnection() throws SQLException {
		// Only builders made by the no-argument create are auto-closing. For builders made from a
		// connection or a Statement, this does nothing and the connection stays open.
		if (isAutoClose()) {
			if (con != null && !con.isClosed()) {
				con.close();
			}
			con = null;
		}
	}



	public boolean isAutoClose() {
		return autoClose;
	}


	void addBatch(String statemtment) {
		batchStatements.add(statemtment);
	}

	int getBatchSize() {
		return batchStatements.size();
	}
	int[] executeBatch() throws SQLException {
		return withStatement(stmt -> {
			initialiseStatement(stmt);
			int count =0;
			for (String s : batchStatements) {
				if(log.isInfoEnabled()) {
					// At info level only the first eleven statements are logged, and the eleventh
					// also says the rest are hidden; count is still incremented for every
					// statement.
					if(count<10) {
						log.info(MLogger.SQL_MARKER,s);
					}else if(count == 10) {
						log.info(MLogger.SQL_MARKER,"{}\n{}",s,"The rest of the statements will not show.");
					}
				}else if(log.isDebugEnabled()) {
					log.debug(MLogger.SQL_MARKER,s,stmt);
				}
				count++;
				stmt.addBatch(s);
			}
			int[] result = stmt.executeBatch();
			log.info(MLogger.SQL_MARKER,"All {} statements were executed sucsessfully",count);
			// The queue is cleared only after the whole batch ran; a failure leaves every
			// statement queued.
			batchStatements.clear();
			return result;
		});
	}

	<T> CompletableFuture<T> withFutureStatement(Executor executor, FinisherBase.SQLFunction<Statement, T> f) {
		// Runs on the given executor. Any exception is wrapped in RuntimeException, and that
		// wrapper completes the future exceptionally.
		return CompletableFuture.supplyAsync(() -> {
			try {
				if (stmt == null) {
					Connection con = getConnection();
					try (Statement stmt = con.createStatement()) {
						initialiseStatement(stmt);
						return f.apply(stmt);
					} finally {
						closeConnection();
					}
				} else {
					initialiseStatement(stmt);
					return f.apply(stmt);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executor);

	}

	/**
	 * The caller owns the returned statement and must close it; auto-closing builders refuse with
	 * IllegalStateException.
	 */
	Statement createStement() throws SQLException {
		if (isAutoClose()) {
			throw new IllegalStateException("This method should only be used inside transactions");
		}
		if (stmt == null) {
			Connection con = getConnection();
			Statement stmt = con.createStatement();
			initialiseStatement(stmt);
			return stmt;
		}else {
			initialiseStatement(stmt);
			return stmt;
		}
	}

	<T> T withStatement(FinisherBase.SQLFunction<Statement, T> f) throws SQLException {
		
		// A fresh statement is closed by try-with-resources before the finally block runs
		// closeConnection, so the connection is released only after its statement. A borrowed
		// Statement is never closed here.
		if (stmt == null) {
			Connection con = getConnection();
			try (Statement stmt = con.createStatement()) {
				initialiseStatement(stmt);
				return f.apply(stmt);
			} finally {
				closeConnection();
			}
		} else {
			initialiseStatement(stmt);
			return f.apply(stmt);
		}
	}

	<T> CompletableFuture<T> withFuturePreparedStatement(String sql, Executor executor, FinisherBase.SQLFunction<PreparedStatement, T> f) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				Connection con = getConnection();
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					initialiseStatement(stmt);
					return f.apply(stmt);
				} finally {
					closeConnection();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executor);

	}

	
	<T> T withPreparedStatement(String sql, FinisherBase.SQLFunction<PreparedStatement, T> f) throws SQLException {
			// Always prepares a new statement, even on a Statement-backed builder, whose
			// connection is then reached through that Statement.
			Connection con = getConnection();
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				initialiseStatement(stmt);
				return f.apply(stmt);
			} finally {
				closeConnection();
			}
	}
	
	public static void withSQL(SQLCall call) throws SQLException {
		// The connection is closed when call returns or throws. The Sql handed to call is not
		// auto-closing, so one connection serves the whole callback.
		try(Connection con = getConnectionFactory().get(true)) {
			call.call(SQLBuilder.create(con));
		}
	}
	
	public static void withTransaction(TransactionCall call) throws SQLException {
		// commit runs only if call returns normally; if call throws, commit is skipped and
		// try-with-resources still closes the Transaction.
		try(Transaction t = SQLBuilder.transaction()) {
			call.call(t);
			t.commit();
		}
	}
	public static void withTransaction(Connection con,TransactionCall call) throws SQLException {
		
			// Unlike the no-argument form, this neither commits nor closes the Transaction; both
			// are left to the caller that supplied con.
			Transaction t = SQLBuilder.transaction(con,false);
			call.call(t);
	}
	
	public static <T> T getWithTransaction(Transaction.TransactionSupplier<Transaction,T> call) throws SQLException {
		try(Transaction t = SQLBuilder.transaction()) {
			T result = call.apply(t);
			t.commit();
			return result;
		}
	}
	public static <T> T getWithTransaction(Connection con,Transaction.TransactionSupplier<Transaction,T> call) throws SQLException {
		
			Transaction t = SQLBuilder.transaction(con,false);
			return call.apply(t);
	}
	
	public static <T> T getWithSQL(SQLSupplier<T> call) throws SQLException {
		try(Connection con = getConnectionFactory().get(true)) {
			return call.get(SQLBuilder.create(con));
		}
	}
	
	
	
	
	/**
	 * Creates an offline SQL builder. The is so that SQL text can be generated but not linked to a connection. 
	 * 
	 * @return offline SQL builder primarily for building text 
	 */
	@Deprecated
	public static Sql offline() {
		return query();
	}
	
	
	public static Transaction transaction() throws SQLException {
		// The factory is asked once, eagerly and with false, and the builder keeps that connection
		// for the whole transaction.
		return new Transaction(KeywordBase.ofBuilder(new SQLBuilder(DEFAULT_CONNECTION_FACTORY.get(false), false)));
	}
	public static Transaction transaction(Connection con,boolean autoCloseConnection) throws SQLException {
		// autoCloseConnection goes to the Transaction; the builder itself is never auto-closing.
		return new Transaction(KeywordBase.ofBuilder(new SQLBuilder(con, false)),autoCloseConnection);
	}
	
	public static Sql create(Connection con) {
		Objects.requireNonNull(con);
		return new Sql(KeywordBase.ofBuilder(new SQLBuilder(con, false)));
	}

	public static Sql create(Statement stmt) {
		return new Sql(KeywordBase.ofBuilder(new SQLBuilder(stmt)));
	}

	public static Sql with(Connection o) throws SQLException {
		if (o == null) {
			// A null connection falls back to an auto-closing builder on the default factory.
			return create();
		}
		return create(o);
	}
	public <T> T withStatement(FinisherBase.SQLFunction<Statement, ResultSet> f,FinisherBase.FinisherFunction<T> finisher) throws SQLException {
		
		if (stmt == null) {
			Connection con = getConnection();
			try (Statement stmt = con.createStatement()) {
				initialiseStatement(stmt);
				ResultSet rs = f.apply(stmt);
				return finisher.apply(rs);
			} finally {
				closeConnection();
			}
		} else {
			initialiseStatement(stmt);
			ResultSet rs = f.apply(stmt);
			return finisher.apply(rs);
		}
	}
	
	public <T> T withMetaData(FinisherBase.SQLFunction<DatabaseMetaData, T> f) throws SQLException {
		Connection con = getConnection();
		try{
			DatabaseMetaData metaData = con.getMetaData();//DO NOT CLOSE THIS
			return f.apply(metaData);
		}finally {
			closeConnection();
		}
		
	}

	public static Sql create() {
		// The factory is called lazily with true, and closeConnection drops the connection after
		// each helper, so successive statements may each get a new connection.
		return new Sql(KeywordBase.ofBuilder(new SQLBuilder(()-> DEFAULT_CONNECTION_FACTORY.get(true), true)));
	}

	public static Sql query() {
		return new Sql(KeywordBase.asDisconnected());
	}

	public static ConnectionFactory getConnectionFactory() {
		return DEFAULT_CONNECTION_FACTORY;
	}

	public static void setConnectionFactory(ConnectionFactory connectionFactory) {
		DEFAULT_CONNECTION_FACTORY = connectionFactory;
	}
	

	public static LocalDateTime now() throws SQLException {
		// Calls the database function now through a one-off auto-closing builder and casts the
		// result to Timestamp.
		Timestamp ts = (Timestamp) create().callFunction(java.sql.Types.TIMESTAMP, "now");
		return ts.toLocalDateTime();
	}
	

	/**
	 * Throws on the first count that differs and reports its 0-based index. For example, {1, 0, 1}
	 * with expected 1 fails on query number 1. An empty array passes.
	 */
	public static void checkUpdates(int[] updates, int expected) throws SQLException {
		for(int i=0;i<updates.length;i++) {
			if(updates[i]!=expected) {
				throw new SQLException("Invalid update count on query number "+i+" expected "+expected+" got "+updates[i]);
			}
		}
	}

	/**
	 * Read by initialiseStatement every time a statement is used, so it also affects later uses of
	 * a borrowed Statement.
	 */
	public void setQueryTimeout(int timeout) {
		this.queryTimeout=timeout;
		
	}
}

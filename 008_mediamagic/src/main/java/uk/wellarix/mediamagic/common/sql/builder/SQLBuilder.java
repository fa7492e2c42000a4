/*
 * Owns the connection side of the builder. Sql and Transaction chains hold an SQLBuilder and call
 * back into it to get a Statement or PreparedStatement, run a callback, and release resources. An
 * instance is made from a fixed Connection, a lazy ConnectionSupplier, or an existing Statement.
 * The static factories choose among these and decide whether connections close after each use. A
 * static ConnectionFactory, replaceable through setConnectionFactory, supplies connections for
 * create(), withSQL and transaction().
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class SQLBuilder {

  /**
   * Maps a null placeholder to its JDBC type code; STRING uses Types.VARCHAR.
   */
  public static enum Null {
    STRING(Types.VARCHAR);

    int type;

    Null(int type) {
      this.type = type;
    }

    int type() {
      return type;
    }
  }

  public static interface ConnectionFactory {
    public Connection get(boolean autoClose) throws SQLException;
  }

  public static interface ConnectionSupplier {
    public Connection getConneciton() throws SQLException;
  }

  public static interface SQLSupplier<T> {
    public T get(Sql sql) throws SQLException;
  }

  public static interface SQLCall {
    public void call(Sql sql) throws SQLException;
  }

  public static interface TransactionCall {
    public void call(Transaction sql) throws SQLException;
  }

  /**
   * This returns null until setConnectionFactory installs a real factory, so connection-backed
   * work fails with NullPointerException before that.
   */
  public static ConnectionFactory DEFAULT_CONNECTION_FACTORY = (x) -> null;

  private final ConnectionSupplier connectionFactory;
  private final boolean autoClose;
  /**
   * This is non-null only in Statement mode, where statement-based operations reuse it instead of
   * creating their own.
   */
  private final Statement stmt;

  /**
   * Holds plain SQL strings queued by addBatch until executeBatch sends them.
   */
  private List<String> batchStatements = new ArrayList<>();
  private Connection con = null;

  // Methods to create from various types
  private SQLBuilder(Connection con, boolean autoClose) {
    this.stmt = null;
    this.connectionFactory = () -> con;
    this.autoClose = autoClose;
  }

  private SQLBuilder(ConnectionSupplier connectionFactory, boolean autoClose) {
    this.stmt = null;
    this.connectionFactory = connectionFactory;
    this.autoClose = autoClose;
  }

  private SQLBuilder(Statement stmt) {
    this.stmt = stmt;
    this.connectionFactory = () -> {
      return stmt.getConnection();
    };
    this.autoClose = false;
  }

  // State methods
  public Connection getConnection() throws SQLException {
    // In Statement mode the statement's own connection is returned each time. Otherwise the first
    // supplier result is cached in con and reused, and a null result throws NullPointerException.
    if (stmt != null) {
      return stmt.getConnection();
    }
    if (con == null) {
      con = connectionFactory.getConneciton();
    }
    Objects.requireNonNull(con, "Illegal call to getConnection");
    return con;
  }

  public boolean isAutoClose() {
    return autoClose;
  }

  // Builder Methods
  void addBatch(String statemtment) {
    batchStatements.add(statemtment);
  }

  int[] executeBatch() throws SQLException {
    return withStatement(stmt -> {
      for (String s: batchStatements) {
        stmt.addBatch(s);
      }
      int[] result = stmt.executeBatch();
      // The queue is cleared only after the batch runs without error.
      batchStatements.clear();
      return result;
    });
  }

  <T> CompletableFuture<T> withFutureStatement(Executor executor, FinisherBase.SQLFunction<Statement, T> f) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        if (stmt == null) {
          Connection con = getConnection();
          try (Statement stmt = con.createStatement()) {
            return f.apply(stmt);
          } finally {
            if (isAutoClose()) {
              con.close();
            }
          }
        }
        return f.apply(stmt);
      } catch (Exception e) {
        // Checked exceptions cannot leave supplyAsync, so every failure is wrapped and completes
        // the future exceptionally.
        throw new RuntimeException(e);
      }
    }, executor);
  }

  Statement createStement() throws SQLException {
    // Auto-close builders are refused, because the returned statement outlives this call; the
    // caller must close it.
    if (isAutoClose()) {
      throw new IllegalStateException("This method should only be used inside transactions");
    }
    if (stmt == null) {
      Connection con = getConnection();
      Statement stmt = con.createStatement();
      return stmt;
    }
    return stmt;
  }

  <T> T withStatement(FinisherBase.SQLFunction<Statement, T> f) throws SQLException {
    if (stmt == null) {
      Connection con = getConnection();
      try (Statement stmt = con.createStatement()){
        return f.apply(stmt);
      } finally {
        // Auto-close builders close the connection after every single statement; other builders
        // leave closing to the connection's owner.
        if (isAutoClose()) {
          con.close();
        }
      }
    }
    return f.apply(stmt);
  }

  <T> CompletableFuture<T> withFuturePreparedStatement(String sql, Executor executor, FinisherBase.SQLFunction<PreparedStatement, T> f) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        Connection con = getConnection();
        try (PreparedStatement stmt = con.prepareStatement(sql)){
          return f.apply(stmt);
        } finally {
          if (isAutoClose()) {
            con.close();
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }, executor);
  }


    <T> T withPreparedStatement(String sql, FinisherBase.SQLFunction<PreparedStatement, T> f) throws SQLException {
      // Unlike withStatement, this always prepares on getConnection(), which in Statement mode is
      // the statement's connection.
      Connection con = getConnection();
      try (PreparedStatement stmt = con.prepareStatement(sql)){
        T out = f.apply(stmt);
        return out;
      } finally {
        if (isAutoClose()) {
          con.close();
        }
      }
  }

  //Static methods

  // Auto closes the connection before returning
   public static void withSQL(SQLCall call) throws SQLException {
     // The connection comes from get(true) and is closed by try-with-resources. The builder itself
     // has autoClose false, so the statements inside the call share that connection.
     try (Connection con = getConnectionFactory().get(true)) {
      call.call(create(con));
    }
  }

   public static void withTransaction(TransactionCall call) throws SQLException {
     try (Transaction t = transaction()) {
       // commit runs only if call returns normally; an exception skips it and goes straight to
       // closing the transaction.
       call.call(t);
       t.commit();
     }
   }

   public static <T> T getWithTransaction(Transaction.TransactionSupplier<Transaction, T> call) throws SQLException {
     try (Transaction t = transaction()) {
       T result = call.apply(t);
       t.commit();
       return result;
     }
   }

  public static <T> T getWithSQL(SQLSupplier<T> call) throws SQLException {
    try (Connection con = getConnectionFactory().get(true)) {
      T result = call.get(create(con));
      return result;
    }
  }

  public static Sql offline() {
    return new Sql(KeywordBase.asDisconnected());
  }

  public static Sql create(Connection con) {
    Objects.requireNonNull(con);
    return new Sql(KeywordBase.ofBuilder(new SQLBuilder(con, false)));
  }

  public static Transaction transaction() throws SQLException {
    return new Transaction(KeywordBase.ofBuilder(new SQLBuilder(DEFAULT_CONNECTION_FACTORY.get(false), false)));
  }

  public static Transaction transaction(Connection con, boolean autoCloseConnection) throws SQLException {
    // The builder never closes the connection itself; autoCloseConnection is handed to the
    // Transaction instead.
    return new Transaction(KeywordBase.ofBuilder(new SQLBuilder(con, false)), autoCloseConnection);
  }

  public static Sql create(Statement stmt) {

    return new Sql(KeywordBase.ofBuilder(new SQLBuilder(stmt)));
  }

  public static Sql with(Connection o) throws SQLException {
    if (o == null) {
      // A null connection falls back to create(), which draws from the default factory.
      return create();
    }
    return create(o);
  }

  public static Sql create() {
    // Each query asks the factory with get(true) and, because autoClose is true, closes the
    // connection in the finally blocks afterwards.
    return new Sql(KeywordBase.ofBuilder(new SQLBuilder(() -> DEFAULT_CONNECTION_FACTORY.get(true), true)));
  }

  public static Sql query() {
    // The supplier yields null, so this Sql can render text, but getConnection throws if it is
    // executed.
    return new Sql(KeywordBase.ofBuilder(new SQLBuilder(() -> null, true)));
  }

  public static ConnectionFactory getConnectionFactory() {
    return DEFAULT_CONNECTION_FACTORY;
  }

  public static void setConnectionFactory(ConnectionFactory connectionFactory) {
    SQLBuilder.DEFAULT_CONNECTION_FACTORY = connectionFactory;
  }

  public static void main(String[] args) throws SQLException {
    String s = create().selectAll().from("stock").join("locations").using("location").where("test='Test'").toSQL();
    System.out.println(s);
  }

public static LocalDateTime now() throws SQLException {
  // Asks the database for now() as a TIMESTAMP through callFunction and converts the result to
  // LocalDateTime.
  Timestamp ts = (Timestamp) create().callFunction(Types.TIMESTAMP, "now");
  return ts.toLocalDateTime();
}

}

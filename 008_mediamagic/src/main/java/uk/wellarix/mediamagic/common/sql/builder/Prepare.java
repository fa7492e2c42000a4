/*
 * Runs a caller-supplied SQL text as a PreparedStatement, binding args by position. The execute
 * variants run it for effect, one of them checking the update count, while get and getFuture read
 * its ResultSet either synchronously or on an executor. Every path logs the SQL, logs the args at
 * info level, and then binds through setArgs inside the builder's prepared-statement helper.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class Prepare extends FinisherBase {
  private static final org.slf4j.Logger log = MLogger.log(Prepare.class);

  private final String query;
  private final Object[] args;

  public Prepare(KeywordBase parent, String query, Object[] args) {
    super(parent);
    this.query = query;
    this.args = args;
  }

  public void execute() throws SQLException {
    String sql = toSQL();
    log.info(MLogger.SQL_MARKER, sql);
    if (log.isInfoEnabled()) {
      log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
    }
    getBuilder().<Void>withPreparedStatement(sql, stmt -> {
      setArgs(stmt);
      stmt.execute();
      return null;
    });
  }

  public void execute(int expectedCount) throws SQLException {
    String sql = toSQL();
    log.info(MLogger.SQL_MARKER, sql);
    if (log.isInfoEnabled()) {
      log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
    }
    getBuilder().<Void>withPreparedStatement(sql, stmt -> {
      setArgs(stmt);
      int count = stmt.executeUpdate();
      // The count check runs inside the callback, so a mismatch still passes through the builder's
      // finally block, which closes an auto-close connection.
      if (count != expectedCount) {
        throw new SQLException("Unexpected update count, expected " + expectedCount + " actual was " + count);
      }
      return null;
    });
  }

  private void setArgs(PreparedStatement stmt) throws SQLException {
    stmt.clearParameters();
    for (int i = 0; i < args.length; i++) {
      // Parameters are 1-based, hence i + 1. A Collection becomes a varchar array only when it is
      // empty or its first element is a String. For example, List.of("a","b") becomes a
      // two-element varchar array, while a list of Integers goes to setObject as is.
      if (args[i] instanceof Collection) {
        Collection<?> col = (Collection<?>)args[i];
        if (col.isEmpty()) {
          //An empty collection is bound as an empty varchar array
          Array array = stmt.getConnection().createArrayOf("varchar", new Object[] {});
          stmt.setArray(i + 1, array);
        } else if (col.iterator().next() instanceof String) {
          Array array = stmt.getConnection().createArrayOf("varchar", ((Collection<?>)args[i]).toArray());
          stmt.setArray(i + 1, array);
        } else {
          stmt.setObject(i + 1, args[i]);
        }
      } else {
        stmt.setObject(i + 1, args[i]);
      }
    }
  }

  @Override
  protected <T> CompletableFuture<T> getFuture(Executor executor, SQLFunction<ResultSet, T> get) {
    String sql = toSQL();
    log.info(MLogger.SQL_MARKER, sql);
    if (log.isInfoEnabled()) {
      log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
    }
    // This runs on the executor, and any failure, including SQLException, completes the future
    // exceptionally wrapped in a RuntimeException.
    return getBuilder().withFuturePreparedStatement(sql, executor, stmt -> {
      setArgs(stmt);
      stmt.execute();
      // The ResultSet is closed as soon as get returns, so get must read everything it needs
      // first. Per JDBC it is null when the statement produced an update count instead of rows.
      try (ResultSet result = stmt.getResultSet()) {
        return get.apply(result);
      }
    });
  }

  @Override
  protected <T> T get(SQLFunction<ResultSet, T> get) throws SQLException {
    String sql = toSQL();
    log.info(MLogger.SQL_MARKER, sql);
    if (log.isInfoEnabled()) {
      log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
    }
    return getBuilder().withPreparedStatement(sql, stmt -> {
      setArgs(stmt);
      stmt.execute();
      try (ResultSet result = stmt.getResultSet()) {
        return get.apply(result);
      }
    });
  }

  @Override
  String toSQL() {
    return query;
  }

}

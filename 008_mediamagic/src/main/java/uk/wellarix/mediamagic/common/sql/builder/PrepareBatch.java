/*
 * Collects rows of arguments for one parameterised SQL text and runs them as a single JDBC batch.
 * batch adds a row. executeBatch prepares the statement once, binds and adds each row in order,
 * executes, and returns the per-row update counts.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class PrepareBatch extends KeywordBase {
  private static final org.slf4j.Logger log = MLogger.log(PrepareBatch.class);

  private final String query;
  /**
   * Each batch call stores one Object[], and the array passed in is stored as given.
   */
  private final List<Object[]> args = new ArrayList<>();

  public PrepareBatch(KeywordBase parent, String query) {
    super(parent);
    this.query = query;
  }

  public PrepareBatch batch(Object...args) {
    this.args.add(args);
    return this;
  }

  public int batchSize() {
    return args.size();
  }

  public int[] executeBatch() throws SQLException {
    String sql = toSQL();
    log.info(MLogger.SQL_MARKER, "Batch {} {}", args.size(), sql);
    return getBuilder().withPreparedStatement(sql, stmt -> {
      for (Object[] args: this.args) {
        if (log.isInfoEnabled()) {
          log.info(MLogger.SQL_MARKER, "Args: {}", Arrays.deepToString(args));
        }
        setArgs(stmt, args);
        stmt.addBatch();
      }
      int[] r = stmt.executeBatch();
      // Rows are cleared only after executeBatch succeeds; if it throws, they stay queued and are
      // sent again on the next call.
      this.args.clear();
      return r;
    });

  }

  private void setArgs(PreparedStatement stmt, Object[] args) throws SQLException {
    stmt.clearParameters();
    for (int i = 0; i < args.length; i++) {
      // The binding rules match Prepare: 1-based indexes, empty or String collections as varchar
      // arrays, and everything else via setObject.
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
  String toSQL() {
    return query;
  }

}

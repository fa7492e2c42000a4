/*
 * Builds an upsert tail: the parent statement's SQL, then ON CONFLICT on the given columns, then
 * DO UPDATE SET with the collected assignments. The value methods queue column/value pairs in call
 * order. toSQL renders them, and execute, batch or executeBatch send the text through the shared
 * SQLBuilder.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;

public class OnConflictUpdate extends KeywordBase {
  private static final org.slf4j.Logger log = MLogger.log(OnConflictUpdate.class);

  /**
   * Assignments are kept in call order and duplicates are not removed, so the same column can
   * appear twice in the SET list.
   */
  private final List<Pair<String, Object>> values = new ArrayList<>();
  /**
   * These are the columns named in ON CONFLICT (...), the conflict target, not the columns being
   * set.
   */
  private final String[] updateFields;

  public OnConflictUpdate(KeywordBase parent, String[] updateFields) {
    super(parent);
    this.updateFields = updateFields;
  }

  public OnConflictUpdate value(String col, Object value) {
    values.add(new Pair<>(col, value));
    return this;
  }

  public OnConflictUpdate value(Enum<?> col, Object value) {
    values.add(new Pair<>(col.name(), value));
    return this;
  }

  public OnConflictUpdate valueNull(Enum<?> col) {
    values.add(new Pair<>(col.name(), new NString("null")));
    return this;
  }

  public OnConflictUpdate valueNull(String col) {
    values.add(new Pair<>(col, new NString("null")));
    return this;
  }


  public OnConflictUpdate valueExpression(Enum<?> col, String value) {
    values.add(new Pair<>(col.name(), new NString(value)));
    return this;
  }

  public OnConflictUpdate valueExpression(String col, String value, Object...args) {
    if (args.length == 0) {
      values.add(new Pair<>(col, new NString(value)));
    } else {
      values.add(new Pair<>(col, new NString(SQL.format(value, args))));
    }
    return this;
  }

  public OnConflictUpdate value(Object pojo) {
    // This check runs only when the JVM has assertions enabled.
    assert !(pojo instanceof String): "String is not a record object";
    // Each non-readonly column of the record is fed back through value(...) as a name/value pair.
    Finishers.forEachField(pojo, c -> !c.readonly(), this::value);
    return this;
  }

  public <T> OnConflictUpdate updateDiff(T oldPojo, T newPojo) {
    assert !(oldPojo instanceof String): "String is not a record object";
    assert !(newPojo instanceof String): "String is not a record object";
    // Both records are walked through Finishers.forEachField, limited to non-readonly columns, and
    // the pairs it reports are added.
    Finishers.forEachField(oldPojo, newPojo, c -> !c.readonly(), this::value);
    return this;
  }

  /**
   * The rendered statement is queued on the builder and runs together with the builder's other
   * queued statements on executeBatch.
   */
  public void batch() {
    getBuilder().addBatch(toSQL());
  }

  public int[] executeBatch() throws SQLException {
    return getBuilder().executeBatch();
  }

  public int execute() throws SQLException {
    return getBuilder().withStatement(stmt -> {
      String sql = toSQL();
      log.info(sql);
      return stmt.executeUpdate(sql);
    });
  }

  @Override
  String toSQL() {
    StringBuilder sb = new StringBuilder();

    for (Pair<String, Object> e: values) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      // For example, valueExpression("n", "n + 1") renders as n = n + 1 unchanged, while
      // value("name", 5) renders as name = followed by 5 passed through SQL.quote.
      if (e.getRight() instanceof NString) {
        sb.append(e.getLeft())
        .append(" = ").append(((NString) e.getRight()).toString());
      } else if (e.getRight() == null) {
        sb.append(e.getLeft())
        .append(" = null");
      } else {
        sb.append(e.getLeft())
        .append(" = ").append(SQL.quote("'", Objects.toString(e.getRight())));
      }
    }

    // With updateFields {"id"}, this gives the parent SQL followed by " ON CONFLICT (id) DO UPDATE
    // SET n = n + 1".
    return parent.toSQL()
        + " ON CONFLICT (" + SQL.commaSeperateUnquoted(updateFields) + ") DO UPDATE SET "
        + sb.toString();
  }
}

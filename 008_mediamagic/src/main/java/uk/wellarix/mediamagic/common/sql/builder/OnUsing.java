/*
 * Holds the right-hand table of a pending join until on or using supplies the join condition. Each
 * of those then builds a new From over the parent From's own parent, and that From's table text is
 * the whole parenthesised join.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.Arrays;
import java.util.stream.Collectors;

import uk.wellarix.mediamagic.core.utils.Strings;

public class OnUsing {
  final From parent;
  final String table;
  final From.JoinType type;
  private String as = null;

  public OnUsing(From parent, String table, From.JoinType type) {
    this.parent = parent;
    this.table = table;
    this.type = type;
  }

  /**
   * Only one alias is allowed: a second call to either as overload throws IllegalStateException.
   */
  public OnUsing as(String as) {
    if (this.as != null) {
      throw new IllegalStateException("Muliple calls to <as> already set to " + this.as);
    }
    this.as = as;
    return this;
  }

  public OnUsing as(Class<?> as) {
    if (this.as != null) {
      throw new IllegalStateException("Muliple calls to <as> already set to " + this.as);
    }
    this.as = as.getSimpleName();
    return this;
  }

  String getTableName() {
    return table + (as == null ? "" : " AS " + as);
  }

  public From on(String condition) {
    // For example, joining from("stock") to "locations" with as("l") and on("a = b") gives "(stock
    // T locations AS l ON (a = b))", where T is the join type's constant name with underscores
    // turned into spaces.
    return new From(parent.parent, "(" + parent.getTableName() + " " + type.name().replace('_', ' ') + " " + getTableName() + " ON (" + condition + "))");
  }

  public From using(String...columnName) {
    String using = Strings.join(",", columnName);
    return new From(parent.parent, "(" + parent.getTableName() + " " + type.name().replace('_', ' ') + " " + getTableName() + " USING (" + using + "))");
  }

  public From using(Enum<?>... columnName) {
    String using = Arrays.stream(columnName).map(Enum::name).collect(Collectors.joining(","));
    return new From(parent.parent, "(" + parent.getTableName() + " " + type.name().replace('_', ' ') + " " + getTableName() + " USING (" + using + "))");
  }

}

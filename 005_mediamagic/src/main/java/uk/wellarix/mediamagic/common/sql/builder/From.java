/*
 * Renders the FROM clause after its parent's SQL. Joins, WHERE, GROUP BY, ORDER BY, windows and
 * FOR UPDATE continue from here, and as a Finisher the query can also be run at this point. The
 * static helpers build a From only to render a table expression for use inside another query.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.function.Function;

import uk.wellarix.mediamagic.core.sql.SQL;

public class From extends Finisher implements ThenWhere {
    private final String table;

    enum JoinType {
        JOIN,
        INNER_JOIN,
        OUTER_JOIN,
        CROSS_JOIN,
        LEFT_JOIN,
        RIGHT_JOIN,
        NATURAL_JOIN,
        NATURAL_LEFT_JOIN,
    }

    private String as = null;

    public From(KeywordBase parent, String table) {
        super(parent);
        this.table = table;
    }

    /**
     * The alias can be set only once; a second call throws, even with the same alias.
     */
    public From as(String as) {
        if (this.as != null) {
            throw new IllegalStateException("Muliple calls to <as> already set to " + this.as);
        }
        this.as = as;
        return this;
    }

    public OnUsing join(String table) {
        return new OnUsing(this, table, JoinType.JOIN);
    }

    public OnUsing innerJoin(String table) {
        return new OnUsing(this, table, JoinType.INNER_JOIN);
    }

    public OnUsing outerJoin(String table) {
        return new OnUsing(this, table, JoinType.OUTER_JOIN);
    }

    public OnUsing crossJoin(String table) {
        return new OnUsing(this, table, JoinType.CROSS_JOIN);
    }

    public OnUsing leftJoin(String table) {
        return new OnUsing(this, table, JoinType.LEFT_JOIN);
    }

    public OnUsing rightJoin(String table) {
        return new OnUsing(this, table, JoinType.RIGHT_JOIN);
    }


    public GroupBy groupBy(String... cols) {
        return GroupBy.groupBy(this, cols);
    }

    public GroupBy groupByRollUp(String... cols) {
        return GroupBy.groupByRollup(this, cols);
    }

    public OrderBy orderBy(String... cols) {
        return new OrderBy(this, cols);
    }

    public Window window(String name) {
        return new Window(this, name);
    }

    /**
     * With no params the condition is used verbatim; with params, a "?" in the text selects
     * SQL.formatPrepared and any other text selects SQL.formatcn.
     */
    @Override
    public Where where(String condition, Object... params) {
        if (params.length == 0) {
            return new Where(this, condition);
        } else if (condition.contains("?")) {
            // placeholders present: bind params as prepared-style values
            return new Where(this, SQL.formatPrepared(condition, params));
        } else {
            return new Where(this, SQL.formatcn(condition, params));
        }
    }

    public SelectForUpdate forUpdate() {
        return new SelectForUpdate(this, true);
    }

    public SelectForUpdate forUpdate(boolean lock) {
        return new SelectForUpdate(this, lock);
    }

    /**
     * A name containing a space is treated as a subquery and wrapped: "orders" with alias "o"
     * gives "orders AS o", while "SELECT id FROM t" with alias "x" gives "(SELECT id FROM t) AS
     * x". Without an alias the text is returned unchanged.
     */
    String getTableName() {
        if (this.as == null) {
            return table;
        } else if (table.contains(" ")) {
            return "(" + table + ") AS " + as;
        } else {
            return table + " AS " + as;
        }
    }

    @Override
    public String toSQL() {
        return parent.toSQL() + " FROM " + getTableName();
    }

    @Deprecated
    public static String table(Function<Function<String, From>, From> builder) {
        return builder.apply(from -> new From(SQLBuilder.offline(), from)).getTableName();
    }

    /**
     * The builder receives a ThenFrom that starts a fresh query. Only the table expression with
     * its alias is returned, not the SQL of that query.
     */
    public static String $(Function<ThenFrom, From> builder) {
        ThenFrom from = t -> new From(SQLBuilder.query(), t);
        return builder.apply(from).getTableName();

    }
}

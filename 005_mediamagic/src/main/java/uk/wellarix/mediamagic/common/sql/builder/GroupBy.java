/*
 * Appends GROUP BY or GROUP BY ROLLUP with its column list to the parent's SQL, and continues to
 * HAVING, ORDER BY, LIMIT, OFFSET, windows or FOR UPDATE. Columns can still be added after
 * construction, because toSQL reads them when it renders.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Strings;

public class GroupBy extends Finisher implements ThenOrderBy, ThenLimit, ThenOffset {

    private Verb verb;

    private enum Verb {
        GROUP_BY,
        ROLL_UP
    }

    private String[] cols;

    private GroupBy(KeywordBase parent, Verb verb, String[] cols) {
        super(parent);
        this.verb = verb;
        this.cols = cols;
    }

    static GroupBy groupBy(KeywordBase parent, String[] cols) {
        return new GroupBy(parent, Verb.GROUP_BY, cols);
    }

    static GroupBy groupByRollup(KeywordBase parent, String[] cols) {
        return new GroupBy(parent, Verb.ROLL_UP, cols);
    }

    /**
     * Unlike From.where, parameters always go through SQL.format, whatever the condition text
     * holds.
     */
    public Having having(String condition, Object... params) {
        if (params.length == 0) {
            return new Having(this, condition);
        } else {
            return new Having(this, SQL.format(condition, params));
        }
    }

    /**
     * Extends this clause in place instead of creating a new node: groupBy("a") followed by
     * groupBy("b") renders GROUP BY a,b.
     */
    public GroupBy groupBy(String... cols) {
        this.cols = MArrays.concat(this.cols, cols);
        return this;
    }

    public Limit limit(int limit) {
        return new Limit(this, limit);
    }

    public Offset offset(int offset) {
        return new Offset(this, offset);
    }

    public OrderBy orderBy(String... cols) {
        return new OrderBy(this, cols);
    }

    public Window window(String name) {
        return new Window(this, name);
    }

    public SelectForUpdate forUpdate() {
        return new SelectForUpdate(this, true);
    }

    public SelectForUpdate forUpdate(boolean lock) {
        return new SelectForUpdate(this, lock);
    }

    /**
     * cols {"a","b"} render as " GROUP BY a,b", or as " GROUP BY ROLLUP (a,b)" for the rollup
     * form.
     */
    @Override
    public String toSQL() {
        if (verb == Verb.ROLL_UP) {
            return parent.toSQL() + " GROUP BY ROLLUP (" + Strings.join(",", cols) + ")";
        } else {
            return parent.toSQL() + " GROUP BY " + Strings.join(",", cols);
        }
    }
}

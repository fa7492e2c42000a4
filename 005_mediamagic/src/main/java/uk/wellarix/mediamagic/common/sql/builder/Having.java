/*
 * Adds a HAVING condition after its parent's SQL and offers the clauses that can still follow it:
 * ORDER BY, LIMIT, OFFSET, windows and FOR UPDATE.
 */
package uk.wellarix.mediamagic.common.sql.builder;

public class Having extends Finisher {
    private final String condition;

    public Having(KeywordBase parent, String condition) {
        super(parent);
        this.condition = condition;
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

    public SelectForUpdate forUpdate() {
        return new SelectForUpdate(this, true);
    }

    public SelectForUpdate forUpdate(boolean lock) {
        return new SelectForUpdate(this, lock);
    }

    public Window window(String name) {
        return new Window(this, name);
    }

    @Override
    public String toSQL() {
        // The condition is inserted verbatim; any parameters must already be formatted by the
        // caller, as GroupBy.having does.
        return parent.toSQL() + " HAVING " + condition;
    }
}

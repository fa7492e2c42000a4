/*
 * Builds the DELETE FROM clause of a statement, with an optional alias set through as(), and hands
 * any condition on to an UpdateWhere that takes this node as its parent.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Delete extends KeywordBase {
    String tableName;

    String as;

    public Delete(KeywordBase parent, String tableName) {
        super(parent);
        this.tableName = tableName;
    }

    public UpdateWhere where(String condition, Object... params) {
        // With no params the condition text is used exactly as given; otherwise SQL.format fills
        // it in from params first.
        if (params.length == 0) {
            return new UpdateWhere(this, condition);
        }
        else {
            return new UpdateWhere(this, SQL.format(condition, params));
        }
    }

    @Override
    String toSQL() {
        return "DELETE FROM " + tableName + (Strings.isEmpty(as) ? "" : " AS " + as);
    }

    public Delete as(String as) {
        this.as = as;
        return this;
    }
}

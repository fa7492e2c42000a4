/*
 * Builds one UPDATE statement from assignments added in call order, plus an optional WHERE
 * constraint. Field values are trimmed and quoted through SQL.quote, while expressions go in
 * verbatim. The constraint can be replaced at any time before makeQuery, which leaves the
 * accumulated assignments in place.
 */
package uk.wellarix.mediamagic.common.sql;

public class SQLUpdateGenerator {
    private final String quoteString;
    private final StringBuilder values = new StringBuilder();
    private final String tableName;
    private String constraint;

    public SQLUpdateGenerator(final String table) {
        // Defaults to the "'" delimiter, which makes SQL.quote emit E'...' literals, and the next
        // constructor supplies an empty constraint.
        this(table, "'");
    }

    public SQLUpdateGenerator(final String table, final String quoteString) {
        this(table, "", quoteString);
    }

    public SQLUpdateGenerator(final String table, final String constraint, final String quoteString) {
        this.tableName = table;
        this.quoteString = quoteString;
        this.constraint = constraint;
    }

    public String getConstraint() {
        return constraint;
    }

    public void setConstraint(final String newConstraint) {
        this.constraint = newConstraint;
    }

    /**
     * Null, empty or whitespace-only values are written as bare null, so addField("a", " ") gives
     * "a = null".
     */
    public void addField(final String name, String value) {
        if (value != null) {
            value = value.trim();
        }
        final String quotedValue = SQL.quote(quoteString, value);
        if (values.length() == 0) {
            values.append(name + " = " + (value == null || value.length() == 0 ? "null" : quotedValue));
        } else {
            values.append(", " + name + " = " + (value == null || value.length() == 0 ? "null" : quotedValue));
        }
    }

    /**
     * Non-null objects are converted with toString and handled as text, so numbers are quoted as
     * well.
     */
    public void addField(final String name, final Object value) {
        if (value == null) {
            addField(name, (String) null);
        } else {
            addField(name, value.toString());
        }
    }

    /**
     * The expression is appended as given; a null expression becomes the text "null" through
     * string concatenation.
     */
    public void addExpression(final String name, final String exp) {
        if (values.length() == 0) {
            values.append(name + " = " + exp);
        } else {
            values.append(", " + name + " = " + exp);
        }
    }

    public String makeQuery() {
        String result = "";
        if (values.length() > 0) {
            result = "UPDATE " + tableName + " SET " + values;
            // The constraint must be non-null here because its length is read; an empty one omits
            // the WHERE clause, and with no assignments the whole result is the empty string.
            if (constraint.length() > 0) {
                result += " WHERE " + constraint;
            }
            result += ";";
        }
        return result;
    }

    @Override
    public String toString() {
        return makeQuery();
    }
}

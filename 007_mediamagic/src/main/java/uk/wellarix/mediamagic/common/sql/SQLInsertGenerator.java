/*
 * Accumulates column names and value texts in call order and joins them into one INSERT statement
 * on demand. Values are quoted through SQL.quote with the configured delimiter, while expressions
 * are inserted as written. makeQuery does not reset the builders, so it and toString can be called
 * repeatedly, and later additions extend the same statement.
 */
package uk.wellarix.mediamagic.common.sql;

public class SQLInsertGenerator {
    /**
     * With the default "'" delimiter, SQL.quote always produces an escaped E'...' literal.
     */
    private String quoteChar = "'";
    private StringBuilder names = new StringBuilder(), values = new StringBuilder();
    private String tableName;

    public SQLInsertGenerator(final String table) {
        tableName = table;
    }

    public SQLInsertGenerator(final String table, final String quoteChar) {
        tableName = table;
        this.quoteChar = quoteChar;
    }

    /**
     * The value is trimmed first, so " O'Neil " becomes E'O\'Neil' with the default delimiter,
     * while null or whitespace-only values become null.
     */
    public void addField(final String name, String value) {
        if (value != null) {
            value = value.trim();
        }
        final String quotedValue = SQL.quote(quoteChar, value);
        if (names.length() == 0) {
            names.append(name);
            if (value == null || value.length() == 0) {
                values.append("null");
            } else {
                values.append(quotedValue);
            }
        } else {
            names.append(", ").append(name);
            values.append(", ");
            if (value == null || value.length() == 0) {
                values.append("null");
            } else {
                values.append(quotedValue);
            }
        }
    }

    public void addExpression(final String name, final String exp) {
        if (names.length() > 0) {
            names.append(", ");
            values.append(", ");
        }
        names.append(name);
        // The expression is trimmed and inserted unquoted; null or empty gives null.
        if (exp == null || exp.length() == 0) {
            values.append("null");
        } else {
            values.append(exp.trim());
        }
    }

    public String makeQuery() {
        final StringBuilder result = new StringBuilder();
        // With nothing added, the result is the empty string.
        if (values.length() > 0) {
            result.append("INSERT INTO ").append(tableName).append(" (").append(names).append(") VALUES (").append(values).append(");");
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return makeQuery();
    }
}

/*
 * Builds PostgreSQL-style SQL text by joining strings: join clauses, comma-separated value lists,
 * brace-delimited array literals and whole queries filled from Java values. The format family
 * turns each parameter into SQL text and then hands the rewritten array to String.format. That
 * text can be null, a quoted string, a cast date or time literal, a host address or an expanded
 * collection. formatPrepared and formatValue reuse the same conversion for '?' placeholders.
 * escape and quote are the quoting primitives that the list and format helpers share. Small
 * parsers turn array literals and date/time text back into Java values, and formatTable lays out
 * rows as a fixed-width text grid.
 */
package uk.wellarix.mediamagic.core.sql;

import java.net.InetAddress;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class SQL {

    /**
     * Wraps the result in parentheses so it can be nested as the left side of a further join, e.g.
     * join(join("a","b","id"),"c","x") gives "((a JOIN b USING (id)) JOIN c USING (x))".
     */
    public static String join(final String left, final String right, final String field) {
        return "(" + left + " JOIN " + right + " USING (" + field + "))";
    }

    /**
     * Like join, but the ON condition is inserted verbatim from expression.
     */
    public static String joinOn(final String left, final String right, final String expression) {
        return "(" + left + " JOIN " + right + " ON (" + expression + "))";
    }

    /**
     * LEFT JOIN counterparts of join and joinOn, with the same parenthesised shape.
     */
    public static String leftJoin(final String left, final String right, final String field) {
        return "(" + left + " LEFT JOIN " + right + " USING (" + field + "))";
    }

    public static String leftJoinOn(final String left, final String right, final String expression) {
        return "(" + left + " LEFT JOIN " + right + " ON (" + expression + "))";
    }

    /**
     * Each non-null element becomes an escaped E'...' literal and a null element a bare null, so
     * {"a", null, "it's"} gives "E'a', null, E'it\'s'"; a null or empty array gives the empty
     * string.
     */
    public static String commaSeperate(final Object[] items) {
        if (items == null) {
            return "";
        }
        if (items.length == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            if (items[i] == null) {
                buf.append("null");
            } else {
                buf.append("E'").append(escape(String.valueOf(items[i]))).append("'");
            }
        }
        return buf.toString();
    }

    /**
     * Same layout as commaSeperate(Object[]) but wraps elements in double quotes; they still pass
     * through escape, which only handles backslashes and single quotes.
     */
    public static NString commaSepDouble(final Object[] items) {
        if (items == null) {
            return new NString();
        }
        if (items.length == 0) {
            return new NString();
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            if (items[i] == null) {
                buf.append("null");
            } else {
                buf.append("\"").append(escape(String.valueOf(items[i]))).append("\"");
            }
        }
        return new NString(buf.toString());
    }

    /**
     * Every non-null element is quoted here, numbers included, so {1, 2} gives "E'1', E'2'".
     */
    public static <O> NString commaSep(final O[] items) {
        if (items == null) {
            return new NString();
        }
        if (items.length == 0) {
            return new NString();
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            if (items[i] == null) {
                buf.append("null");
            } else {
                buf.append("E'").append(escape(String.valueOf(items[i]))).append("'");
            }
        }
        return new NString(buf.toString());
    }

    /**
     * Integer and Long are left unquoted and everything else is quoted, so [1, "b", null] renders
     * "1, E'b', null". The separator is appended after every element and the final two characters
     * are removed afterwards, which relies on the non-empty check above.
     */
    public static <O> NString commaSep(final Collection<O> items) {
        if (items == null) {
            return new NString();
        }
        if (items.size() == 0) {
            return new NString();
        }
        final StringBuilder buf = new StringBuilder();
        for (final O o : items) {
            if (o == null) {
                buf.append("null");
            } else if (o instanceof Integer || o instanceof Long) {
                buf.append(escape(String.valueOf(o)));
            } else {
                buf.append("E'").append(escape(String.valueOf(o))).append("'");
            }
            buf.append(", ");
        }
        if (buf.length() >= 2) {
            buf.delete(buf.length() - 2, buf.length());
        }
        return new NString(buf.toString());
    }

    /**
     * Primitive ints need no quoting or escaping; each is written with Integer.toString.
     */
    public static NString commaSep(final int[] items) {
        if (items == null) {
            return new NString();
        }
        if (items.length == 0) {
            return new NString();
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(Integer.toString(items[i]));
        }
        return new NString(buf.toString());
    }

    /**
     * Uses the empty string as the result for null or empty input.
     */
    public static NString commaSeperate(final Collection<?> items) {
        return commaSeperate(items, "");
    }

    /**
     * Takes the objects and makes an almost correct SQL String
     * @param items
     * @return
     */
    public static NString commaSeperate(final Collection<?> items, final String empty) {
        // Null or empty input returns the caller's empty text unchanged rather than an empty list.
        if (items == null) {
            return new NString(empty);
        }
        if (items.isEmpty()) {
            return new NString(empty);
        }
        final StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (final Object i : items) {
            if (!first) {
                buf.append(", ");
            } else {
                first = false;
            }
            if (i == null) {
                buf.append("null");
                continue;
            }
            // Any Number subclass is written unquoted, which is wider than commaSep(Collection),
            // where only Integer and Long stay bare.
            if (i instanceof Number) {
                buf.append(escape(String.valueOf(i)));
                continue;
            }
            buf.append("E'").append(escape(String.valueOf(i))).append("'");
        }
        return new NString(buf.toString());
    }

    /**
     * Writes each element's String.valueOf text with no quoting or escaping, so elements appear in
     * the SQL exactly as their text.
     */
    public static String commaSeperateUnquoted(final Object[] items) {
        if (items == null) {
            return "";
        }
        if (items.length == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            if (items[i] == null) {
                buf.append("null");
            } else {
                buf.append(String.valueOf(items[i]));
            }
        }
        return buf.toString();
    }

    public static String commaSeperate(final int[] items) {
        if (items == null) {
            return "";
        }
        if (items.length == 0) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(String.valueOf(items[i]));
        }
        return buf.toString();
    }

    /**
     * Converts the "[a, b]" from Arrays.toString into the brace form "{a, b}" by replacing the
     * outer brackets; elements are neither quoted nor escaped.
     */
    public static String array(final Object[] items) {
        String arrayString = Arrays.toString(items);
        arrayString = "{" + arrayString.substring(1, arrayString.length() - 1) + "}";
        return arrayString;
    }

    /**
     * Byte form of array, e.g. {1, -2} gives "{1, -2}".
     */
    public static String array(final byte[] items) {
        String arrayString = Arrays.toString(items);
        arrayString = "{" + arrayString.substring(1, arrayString.length() - 1) + "}";
        return arrayString;
    }

    /**
     * Unlike the other array overloads, this one checks for null and returns null for a null
     * array.
     */
    public static String array(final String[] items) {
        if (items == null) {
            return null;
        }
        String arrayString = Arrays.toString(items);
        arrayString = "{" + arrayString.substring(1, arrayString.length() - 1) + "}";
        return arrayString;
    }

    /**
     * Inverse of array(byte[]): it drops the first and last characters (the braces), splits on
     * commas and parses each trimmed part. "{1, -2}" gives {1, -2}, and "{}" or "{ }" gives an
     * empty array; Byte.parseByte throws NumberFormatException for parts outside -128..127.
     */
    public static byte[] parseByteArray(final String text) {
        final String inner = text.substring(1, text.length() - 1);
        if (inner.trim().isEmpty()) {
            return new byte[0];
        }
        final String[] parts = inner.split(",");
        final byte[] bytes = new byte[parts.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.parseByte(parts[i].trim());
        }
        return bytes;
    }

    /**
     * Strips the outer braces and splits on commas without trimming, so "{a, b}" from
     * array(String[]) yields "a" and " b" with a leading space. "{}" yields one empty string, and
     * null or text shorter than two characters yields null.
     */
    public static String[] parseStringArray(final String text) {
        if (text == null || text.length() < 2) {
            return null;
        }
        final String inner = text.substring(1, text.length() - 1);
        return inner.split(",");
    }

    public static final String format(final String query, final Object... params) {
        for (int i = 0; i < params.length; i++) {
            // Each parameter is replaced by its SQL text in the array itself, so an array the
            // caller passes directly is changed too.
            if (params[i] == null) {
                params[i] = "null";
            } else if (params[i] instanceof NString) {
                params[i] = params[i].toString();
            } else if (params[i] instanceof Enum) {
                params[i] = "'" + params[i].toString() + "'";
            } else if (params[i] instanceof String) {
                params[i] = quote("$string$", (String) params[i]);
            } else if (params[i] instanceof Timestamp) {
                params[i] = "'" + params[i].toString() + "'::TIMESTAMP";
            } else if (params[i] instanceof Time) {
                params[i] = "'" + params[i].toString() + "'::TIME";
            } else if (params[i] instanceof Date) {
                params[i] = "'" + params[i].toString() + "'::DATE";
            } else if (params[i] instanceof java.util.Date) {
                params[i] = "'" + params[i].toString() + "'::TIMESTAMP";
            } else if (params[i] instanceof InetAddress) {
                // The address is written as its numeric text from getHostAddress.
                params[i] = "'" + ((InetAddress) params[i]).getHostAddress() + "'";
            } else if (params[i] instanceof Collection) {
                // Collections expand through commaSep, so "IN (%s)" with [1, 2] becomes "IN (1,
                // 2)".
                params[i] = commaSep((Collection) params[i]);
            }
        }
        // Converted values are all Strings, so their placeholders need %s; types with no branch
        // above, such as Integer, reach String.format as they are.
        final String formattedQuery = String.format(query, params);

        MLogger.log(SQL.class).trace("Query {}", formattedQuery);

        return formattedQuery;
    }

    /**
     * Same as format, except strings are quoted with the caller's delimiter: "$q$" gives
     * "$q$text$q$", or an E'...' literal when the delimiter is "'" or occurs in the text.
     */
    public static final String formatWithDelimiter(final String delimiter, final String query, final Object... params) {
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                params[i] = "null";
            } else if (params[i] instanceof NString) {
                params[i] = params[i].toString();
            } else if (params[i] instanceof Enum) {
                params[i] = "'" + params[i].toString() + "'";
            } else if (params[i] instanceof String) {
                params[i] = quote(delimiter, (String) params[i]);
            } else if (params[i] instanceof Timestamp) {
                params[i] = "'" + params[i].toString() + "'::TIMESTAMP";
            } else if (params[i] instanceof Time) {
                params[i] = "'" + params[i].toString() + "'::TIME";
            } else if (params[i] instanceof Date) {
                params[i] = "'" + params[i].toString() + "'::DATE";
            } else if (params[i] instanceof java.util.Date) {
                params[i] = "'" + params[i].toString() + "'::TIMESTAMP";
            } else if (params[i] instanceof InetAddress) {
                params[i] = "'" + ((InetAddress) params[i]).getHostAddress() + "'";
            } else if (params[i] instanceof Collection) {
                params[i] = commaSep((Collection) params[i]);
            }
        }
        final String formattedQuery = String.format(query, params);

        MLogger.log(SQL.class).trace("Query {}", formattedQuery);

        return formattedQuery;
    }

    /**
     * Quotes strings as escaped E'...' literals instead of dollar quoting and has no Collection
     * branch, so a collection reaches String.format as its own toString text.
     */
    public static final String formatSQL(final String query, final Object... params) {
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                params[i] = "null";
            } else if (params[i] instanceof NString) {
                params[i] = params[i].toString();
            } else if (params[i] instanceof Enum) {
                params[i] = "'" + params[i].toString() + "'";
            } else if (params[i] instanceof String) {
                params[i] = "E'" + escape((String) params[i]) + "'";
            } else if (params[i] instanceof Timestamp) {
                params[i] = "'" + params[i].toString() + "'::TIMESTAMP";
            } else if (params[i] instanceof Time) {
                params[i] = "'" + params[i].toString() + "'::TIME";
            } else if (params[i] instanceof Date) {
                params[i] = "'" + params[i].toString() + "'::DATE";
            } else if (params[i] instanceof java.util.Date) {
                params[i] = "'" + params[i].toString() + "'::TIMESTAMP";
            } else if (params[i] instanceof InetAddress) {
                params[i] = "'" + ((InetAddress) params[i]).getHostAddress() + "'";
            }
        }
        final String formattedQuery = String.format(query, params);

        MLogger.log(SQL.class).trace("Query {}", formattedQuery);

        return formattedQuery;
    }

    /**
     * Replaces each '?' in the query in turn with the SQL text of the matching argument.
     */
    public static String formatPrepared(final String query, final Object... args) {
        final StringBuilder sb = new StringBuilder(query);
        int i = 0;
        for (final Object arg : args) {
            final String value = formatValue(arg);
            // The search restarts after the text just inserted, so a '?' inside a substituted
            // value is never taken as a placeholder.
            i = sb.indexOf("?", i);
            // More arguments than placeholders throws, while surplus '?' marks stay in the query.
            // Example: "a = ? AND b = ?" with ("x", 5) gives "a = $string$x$string$ AND b = 5".
            if (i < 0) {
                throw new IllegalArgumentException("Missing parameter in format: " + query);
            }
            sb.replace(i, i + 1, value);
            i += value.length();
        }
        final String formattedQuery = sb.toString();

        MLogger.log(SQL.class).trace("Query {}", formattedQuery);

        return formattedQuery;
    }

    /**
     * The SQL text of one value, quoted the way format() quotes its parameters.
     */
    public static String formatValue(final Object value) {
        // format has no branch for java.time values, so they are cast here from their ISO toString
        // text.
        if (value instanceof LocalDateTime) {
            return "'" + value + "'::TIMESTAMP";
        } else if (value instanceof LocalTime) {
            return "'" + value + "'::TIME";
        } else if (value instanceof LocalDate) {
            return "'" + value + "'::DATE";
        }
        // Everything else goes through format with a single %s; a null value becomes bare null.
        return format("%s", value);
    }

    /**
     * The index of the first statement of the batch that failed.
     */
    public static int getFailedStatementIndex(final BatchUpdateException e) {
        // The first EXECUTE_FAILED entry is returned, for drivers that keep going after a failure.
        // A driver that stops at the first failure reports counts only for the statements before
        // it, so the array length is the failing index. Null counts give 0.
        final int[] counts = e.getUpdateCounts();
        if (counts == null) {
            return 0;
        }
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == Statement.EXECUTE_FAILED) {
                return i;
            }
        }
        return counts.length;
    }

    public static Date toDate(final String text) throws ParseException {
        try {
            // Date.valueOf accepts only yyyy-[m]m-[d]d after trimming; other text surfaces as a
            // checked ParseException instead of IllegalArgumentException.
            return Date.valueOf(text.trim());
        } catch (final IllegalArgumentException e) {
            throw parseException(text, e);
        }
    }

    public static Time toTime(final String text) throws ParseException {
        try {
            // Time.valueOf expects hh:mm:ss.
            return Time.valueOf(text.trim());
        } catch (final IllegalArgumentException e) {
            throw parseException(text, e);
        }
    }

    public static Timestamp toTimestamp(final String text) throws ParseException {
        try {
            // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss with optional fractional seconds.
            return Timestamp.valueOf(text.trim());
        } catch (final IllegalArgumentException e) {
            throw parseException(text, e);
        }
    }

    private static ParseException parseException(final String text, final IllegalArgumentException cause) {
        // The error offset is always 0 because valueOf reports no position; the original exception
        // is kept as the cause.
        final ParseException pe = new ParseException(text, 0);
        pe.initCause(cause);
        return pe;
    }

    public static String formatcn(final String query, final Object... objects) {
        Objects.requireNonNull(query);
        // Formats first so that null parameters become the text null, then rewrites them:
        // formatcn("a = %s AND b = %s", 1, null) gives "a = 1 AND b IS NULL".
        return cn(format(query, objects));
    }

    public static String cn(final String query) {
        String q = query;
        // The != pattern must run first: \W* also matches '!', so the = pattern alone would turn
        // "x != null" into "x IS NULL". The \W* runs swallow the surrounding spaces, hence the
        // leading space in each replacement, and the letters of null match in either case.
        q = q.replaceAll("\\W*!=\\W*[n,N][u,U][l,L][l,L]", " IS NOT NULL");
        q = q.replaceAll("\\W*=\\W*[n,N][u,U][l,L][l,L]", " IS NULL");
        return q;
    }

    /**
     *
     * @param s The string to Escape
     * @return The escaped string
     */
    public static final String escape(final String s) {
        String result = s;
        if (result == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would be doubled too. Example: a\b'c becomes a\\b\'c for use
        // inside an E'...' literal.
        result = result.replaceAll("\\\\", "\\\\\\\\");
        result = result.replaceAll("'", "\\\\'");
        return result;
    }

    public static final String quote(final String quote, String s) {
        String result = s;
        if (result == null) {
            return null;
        }
        // A "'" delimiter, or a value that contains the delimiter, falls back to an escaped E'...'
        // literal; otherwise the text is wrapped unchanged. quote("$s$", "it's") gives
        // "$s$it's$s$" while quote("'", "it's") gives "E'it\'s'".
        if (quote.equals("'") || result.contains(quote)) {
            return "E'" + escape(s) + "'";
        }
        return quote + result + quote;
    }

    /**
     * Only static helpers exist here; the private constructor prevents instances.
     */
    private SQL() {
    }

    public static String formatTable(final Object[][] table) {
        if (table == null) {
            return "";
        }
        // The column count comes from the first row, and each width is that column's longest
        // toString length, with null cells counting as zero.
        final int[] colSize = new int[table[0].length];
        Arrays.fill(colSize, 0);
        for (final Object[] row : table) {
            for (int i = 0; i < row.length; i++) {
                colSize[i] = Math.max(colSize[i], row[i] == null ? 0 : row[i].toString().length());
            }
        }
        final StringBuilder format = new StringBuilder();
        int totalWidth = 0;
        for (final int width : colSize) {
            // Each cell takes its width plus three characters for "| " and the trailing space, so
            // widths 3 and 5 give a total of 14 and a rule of 15 dashes that covers the closing
            // "|".
            totalWidth += width + 3;
            format.append("| %-").append(Integer.toString(width)).append("s ");
        }
        format.append("|\n");
        final StringBuilder line = new StringBuilder();
        for (int i = 0; i <= totalWidth; i++) {
            line.append("-");
        }
        boolean first = true;
        final StringBuilder out = new StringBuilder();
        out.append(line).append("\n");
        for (final Object[] row : table) {
            out.append(String.format(format.toString(), row));
            // The first row is treated as a header with a rule under it, in addition to the rules
            // above the first row and after the last.
            if (first) {
                out.append(line).append("\n");
                first = false;
            }
        }
        out.append(line).append("\n");
        return out.toString();
    }

    public static String select(final String table, final String[] fields, final String constraint, final Object... args) {
        // Reorders the arguments into the Collection overload.
        return select(Arrays.asList(fields), table, constraint, args);
    }

    public static String select(final Collection<String> fields, final String table, final String constraint, final Object... args) {
        final StringBuilder sb = new StringBuilder("SELECT ");
        for (final String f : fields) {
            sb.append(f).append(",");
        }
        // Removes the comma appended after the last field.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" FROM ").append(table);
        if (constraint != null && constraint.length() > 0) {
            // The constraint goes through format with args, so its placeholders follow format's
            // rules; a null or empty constraint leaves out the WHERE clause.
            sb.append(" WHERE ").append(format(constraint, args));
        }
        return sb.toString();
    }

    public static String parseFieldName(final String fieldName) {
        // Returns the alias after the last whole-word, case-sensitive "AS", so "t.name AS n" gives
        // "n". Without an alias it returns the part after the last dot, so "t.name" gives "name".
        // A name with no dot, or with only a leading dot, comes back whole.
        final String[] split = fieldName.split("\\bAS\\b");
        if (split.length > 2) {
            return split[split.length - 1].trim();
        } else if (split.length == 2) {
            return split[1].trim();
        }
        final int index = fieldName.lastIndexOf('.');
        if (0 < index && index < fieldName.length()) {
            return fieldName.substring(fieldName.lastIndexOf('.') + 1);
        }
        return fieldName;
    }

    public static void main(final String[] args) {
        // Prints one sample query; each %% becomes a literal % in the LIKE patterns.
        System.out.printf("SELECT contact_id FROM address_book WHERE contact_id = %s AND ((contact_id NOT LIKE '#%%') AND (contact_id NOT LIKE '@%%'))", "'SEG'");
    }

}

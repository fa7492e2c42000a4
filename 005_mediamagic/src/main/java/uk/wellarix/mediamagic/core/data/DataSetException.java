/*
 * Checked exception for failed DataSet operations that can carry the key of the row involved and,
 * from one constructor, a table name. When a key is given, the message starts with "Row " plus the
 * key's Arrays.toString form, so key {7, "a"} gives "Row [7, a]".
 */
package uk.wellarix.mediamagic.core.data;

import java.sql.SQLException;
import java.util.Arrays;

import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * Thrown when an operation on a DataSet fails
 */
public class DataSetException
        extends Exception {

    private static final long serialVersionUID = 1617357711921388936L;

    private String table;

    private Object[] key;

    public DataSetException() {
    }

    public DataSetException(String message, Object[] key, Throwable cause) {
        super(Strings.join(" ", key == null ? null : "Row " + Arrays.toString(key), message), cause);
        this.key = key;
    }

    public DataSetException(Throwable cause, Object[] key, String table) {
        // The message is only the row prefix, or null when there is no key; this is the only
        // constructor that sets the table.
        super(key == null ? null : "Row " + Arrays.toString(key), cause);
        this.key = key;
        this.table = table;
    }

    public DataSetException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public DataSetException(Throwable cause) {
        this(cause, (Object[]) null, null);
    }

    public DataSetException(String message) {
        // The cast picks the (String, Object[]) constructor, because a bare null would also match
        // (String, Throwable) and not compile.
        this(message, (Object[]) null);
    }

    public DataSetException(String message, Object[] key) {
        this(message, key, null);
    }

    /**
     * Returns the cause of this DataSetException if it is a SQLException, otherwise a new SQLException wrapping the
     * cause
     *
     * @return
     */
    public SQLException asSQLException() {
        if (getCause() instanceof SQLException) {
            return (SQLException) getCause();
        }
        return new SQLException(getCause());
    }

    public Object[] getKey() {
        return key;
    }

    public String getTable() {
        return table;
    }

    /**
     * {@inheritDoc }
     *
     * @return
     */
    @Override
    public String toString() {
        // Arrays.toString gives "null" for a missing key, so the text then starts with <null>.
        return "<" + Arrays.toString(key) + ">  " + super.toString();
    }
}

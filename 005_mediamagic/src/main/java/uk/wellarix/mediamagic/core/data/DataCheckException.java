/*
 * Checked exception that names the column a data check failed on and formats its message from a
 * pattern. The raw column name is kept for getColumnName, while the message sees the column name
 * as decorated by SQLUtils.
 */
package uk.wellarix.mediamagic.core.data;

import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.MArrays;

/**
 * Thrown during a check to indicate an issue with a particular column
 */
public final class DataCheckException
        extends Exception {

    private static final long serialVersionUID = -1540151405615677255L;

    /**
     * The column in the DataSet causing the exception
     */
    final String columnName;

    public DataCheckException(String columnName, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(format(message, columnName), cause, enableSuppression, writableStackTrace);
        this.columnName = columnName;
    }

    public DataCheckException(String columnName, String message, Throwable cause) {
        super(format(message, columnName), cause);
        this.columnName = columnName;
    }

    public DataCheckException(String columnName, String message, Object... args) {
        super(format(message, columnName, args));
        this.columnName = columnName;
    }

    /**
     * The message comes from the cause alone, since Throwable(Throwable) uses cause.toString(), so
     * no column name is formatted in.
     */
    public DataCheckException(String columnName, Throwable cause) {
        super(cause);
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    private static String format(String message, String columnName, Object... args) {
        String fColName = SQLUtils.decorateColumnName(columnName);
        // With no extra args the decorated name is the only format argument, as in the pattern "%s
        // is required"; otherwise it is combined with args through MArrays.cons.
        if (args.length == 0) {
            return String.format(message, fColName);
        }
        return String.format(message, MArrays.cons(fColName, args));
    }
}

package uk.wellarix.mediamagic.common.test;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.MagicProperties;

/**
 * The Class TestUtil.
 */
public class TestUtil {

    /** The Constant DATA_LIMIT. */
    public static final int DATA_LIMIT = 10;

    /**
     * Make connection.
     *
     * @throws SQLException the SQL exception
     */
    public static void makeConnection() throws SQLException {
        // Always initialises the default pool against automagic_test on localhost, without
        // checking for an existing pool.
        MagicConnectionPool.initialiseDefault("MagicTest", "127.0.0.1", "automagic_test", "magic", "PASSWORD_PLACEHOLDER", false);
        MagicProperties.load();
    }

    public static void makeConnection(String database) throws SQLException {
        MagicConnectionPool.initialiseDefault("MagicTest", "127.0.0.1", database, "magic", "PASSWORD_PLACEHOLDER", false);
        MagicProperties.load();
    }

    public static void makeConnection(String host, String database) throws SQLException {
        // Same as above, but with an explicit host instead of localhost.
        MagicConnectionPool.initialiseDefault("MagicTest", host, database, "magic", "PASSWORD_PLACEHOLDER", false);
        MagicProperties.load();
    }

    public static void startup(String database) throws SQLException {
        MagicConnectionPool.initialiseDefault("MagicTest", "127.0.0.1", database, "magic", "PASSWORD_PLACEHOLDER", false);
        MagicProperties.load();
    }

    /**
     * Limit.
     *
     * @param query the query
     * @return the string
     */
    public static String limit(String query) {
        // Appends DATA_LIMIT, so "SELECT * FROM t" becomes "SELECT * FROM t LIMIT 10".
        query += " LIMIT " + DATA_LIMIT;
        return query;
    }

    /**
     * Check editable.
     *
     * @param table    the table
     * @param colNames the col names
     */
    public static void checkEditable(DataSet table, String... colNames) {
        // Runs the per-row check on every row. An empty table does nothing.
        int rows = table.getRowCount();
        for (int row = 0; row < rows; row++) {
            checkEditable(table, row, colNames);
        }
    }

    /**
     * Check editable.
     *
     * @param table    the table
     * @param row      the row
     * @param colNames the col names
     */
    public static void checkEditable(DataSet table, int row, String... colNames) {
        List<String> editable = Arrays.asList(colNames);
        String[] columns = table.getMetaData().getColumns();
        for (String col : columns) {
            if (colNames.length != 0 && editable.contains(col)) {
            }
        }
    }

    /**
     * Check read only.
     *
     * @param table    the table
     * @param colNames the col names
     */
    public static void checkReadOnly(DataSet table, String... colNames) {
        // Runs the per-row check on every row. An empty table does nothing.
        int rows = table.getRowCount();
        for (int row = 0; row < rows; row++) {
            checkReadOnly(table, row, colNames);
        }
    }

    /**
     * Check read only.
     *
     * @param table    the table
     * @param row      the row
     * @param colNames the col names
     */
    public static void checkReadOnly(DataSet table, int row, String... colNames) {
        List<String> readonly = Arrays.asList(colNames);
        String[] columns = table.getMetaData().getColumns();
        for (String col : columns) {
            if (colNames.length != 0 && readonly.contains(col)) {
            }
        }
    }
}

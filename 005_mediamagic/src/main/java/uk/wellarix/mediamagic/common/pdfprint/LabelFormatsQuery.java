/*
 * Reads the label_page_format table, keyed by make and type. get and createNew wrap it in data
 * sets, getMakes lists the distinct makes, and getTypes lists each type of one make with its grid
 * size.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import uk.wellarix.mediamagic.common.data.DefaultDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.sql.MagicConnectionPool;
import uk.wellarix.mediamagic.sql.PgSQLDataAdapter;
import uk.wellarix.mediamagic.sql.SQLUtils;

public class LabelFormatsQuery {

	public static final String TABLE_NAME = "label_page_format";

	public static final String[] KEY = { "make", "type" };
	public static final String[] FIELDS = { "*" };

	public static DataSet get(String make, String type) {
		return new DefaultDataSet(KEY, new PgSQLDataAdapter(TABLE_NAME, new Object[] { make, type }, FIELDS));
	}

	public static DataSet createNew() {
		return new DefaultDataSet(KEY, new PgSQLDataAdapter(TABLE_NAME, new Object[] { null, null }, FIELDS));
	}

	/**
	 * The scrollable statement allows beforeFirst. The finally block closes the statement and the
	 * connection even when the query fails. Null makes are skipped, so the array holds only
	 * non-null names in sorted order.
	 */
	public static String[] getMakes() throws SQLException {
		Connection connect = MagicConnectionPool.getConnection();
		Statement stmt = connect.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		try {
			ResultSet rs = stmt.executeQuery("SELECT DISTINCT make FROM label_page_format ORDER BY make;");
			ArrayList<String> makes = new ArrayList<>();
			rs.beforeFirst();
			while (rs.next()) {
				String value = rs.getString(1);
				if (!rs.wasNull()) {
					makes.add(value);
				}
			}
			return makes.toArray(new String[0]);
		} finally {
			stmt.close();
			connect.close();
		}
	}

	public static Object[][] getTypes(String make) throws SQLException {
		// quotes are doubled so the make is kept inside the SQL string literal
		String escapedMake = String.valueOf(make).replace("'", "''");
		// The desc column joins rows and cols, so 3 rows by 7 columns reads "3x7"; a null make
		// becomes the text "null" through String.valueOf.
		return SQLUtils.getTable("SELECT type, rows || 'x' || cols as desc FROM label_page_format WHERE make='" + escapedMake + "' ORDER BY type;");
	}

}

/*
 * Reads a query result page by page through a forward-only, read-only statement and turns each
 * page into a DataSet. The caller supplies a connection with auto-commit off and keeps ownership
 * of it. The order of calls is: construct, open a query, call next until it returns null or
 * hasNext is false, then close, which releases only the result set and statement. The page size
 * sets both the driver fetch size at open and the number of rows in each page.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSet.ColType;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUtils;

public class CursorResult {
	private static final Logger log = MLogger.log(CursorResult.class);

	private Connection connection;
	private ResultSet resultSet;
	private Statement statement;
	private int pageSize = 100;
	private boolean hasNext=true;

	public CursorResult(Connection connection) throws SQLException {
		if(connection.getAutoCommit()) throw new SQLException("This class require an connected that is not set to auto commit.");
		this.connection = connection;
	}

	public void open(String query, Object ...args) throws SQLException {
		String myQuery;
		// Arguments go through SQL.format only when present, so a query without them is sent as
		// written.
		if(args.length > 0) myQuery = SQL.format(query, args);
		else myQuery = query;
		Statement stmt = this.connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		this.statement = stmt;
		log.info(myQuery);
		// The fetch size is taken from the page size at open time; a later setPageSize changes the
		// rows per page but not this fetch size.
		stmt.setFetchSize(getPageSize());
		this.resultSet = stmt.executeQuery(myQuery);
		hasNext = true;
	}
	public void close() throws SQLException {
		try {
			if (this.resultSet != null) this.resultSet.close();
		} finally {
			// The finally block closes the statement even if closing the result set throws.
			if (this.statement != null) this.statement.close();
		}
	}

	public boolean hasNext() {
		return hasNext;
	}

	/**
	 * Get a slice of the recordset in the form of a DataSet. If null is
	 * returned then it is assumed that we have reached the end of
	 * the {@link ResultSet}
	 *
	 * @return the next page of rows, or null when there are no more
	 * @throws SQLException
	 */
	public DataSet next() throws SQLException {
		// open must have run first; column names and types are read again on every call.
		ResultSetMetaData metaData = this.resultSet.getMetaData();
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		int colCount = metaData.getColumnCount();
		String[] colNames = new String[colCount];
		ColType[] types = new ColType[colCount];
		for(int i=0; i<colCount; i++) {
			colNames[i] = metaData.getColumnName(i+1);
			types[i] = SQLUtils.convertSQLType(metaData.getColumnType(i+1), metaData.getColumnName(i+1));
		}

		ArrayDataSet result = null;
		if (hasNext) {
			int count=0;
			while (count<getPageSize() && this.resultSet.next()) {
				count++;
				Object[] row = new Object[colCount];
				for(int col=1;col<=colCount; col++) {
					// ARRAY columns are unwrapped with getArray so rows hold plain Java values; a
					// SQL NULL array stays null.
					if (metaData.getColumnType(col) == Types.ARRAY) {
						Array array = (Array) this.resultSet.getObject(col);
						if( array == null ) {
							row[col-1] = null;
						} else {
							row[col-1] = array.getArray();
						}
					} else {
						row[col-1] = this.resultSet.getObject(col);
					}
				}
				list.add(row);
			}
			// A page size of 0 reads no rows and lands here at once, ending the cursor.
			if (list.size()==0) {
				hasNext = false;
			} else {
				// More pages are assumed only when this page was full: 250 rows with page size 100
				// give pages of 100, 100 and 50, and hasNext ends false; with 200 rows a third
				// call is needed, and it returns null.
				hasNext = list.size()==getPageSize();
				result = new SQLArrayDataSource(list.toArray(new Object[0][0]), colNames, types, colNames);
			}
		}
		return result;
	}

	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}

/*
 * Adds an optimistic-concurrency check to a PostgreSQL data adapter: before a row that already
 * exists in the table is written, its current "stamp" and "updated_at" values are read and locked
 * in the writable table. Either column is checked only if the metadata has it. If a locked value
 * differs from the one the row was loaded with, the save is refused with a DataSetException.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import uk.wellarix.mediamagic.common.data.PRow;
import uk.wellarix.mediamagic.common.data.PersistentDataSet;
import uk.wellarix.mediamagic.core.data.DataSetException;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

public class PgSQLLockAdapter extends PgSQLDataAdapter {

	public PgSQLLockAdapter(Connection con, String tName, Object[] params, String[] fields) {
		super(con, tName, params, fields);
	}

	public PgSQLLockAdapter(Connection con, String conName, String tName, Object[] params,
			List<String> fields) {
		super(con, conName, tName, params, fields);
	}

	public PgSQLLockAdapter(String tName, Object[] params, String[] fields) {
		super(tName, params, fields);
	}

	public PgSQLLockAdapter(String conName, String tName, Object[] params, String[] fields) {
		super(conName, tName, params, fields);
	}

	/**
	 * Skips the check when the column is absent. Otherwise it reads the column for the rows
	 * matching the adapter's constraint, with FOR UPDATE, so PostgreSQL keeps those rows locked
	 * until the transaction ends. A SQLException is wrapped in a DataSetException.
	 */
	private void checkStampAndLock(StmtUtils u, String columnName, DataSetMetaData md, PRow row)
			throws DataSetException {
		try {
			if (md.columnExists(columnName)) {
				Timestamp test = (Timestamp) u.getScalar(
						"SELECT " + columnName + " FROM " + getWritableTable() + " WHERE " + getConstraint() + " FOR UPDATE");
				Timestamp stamp = (Timestamp) row.getValue(columnName);
				// Objects.equals treats two nulls as equal. A null in only one of the two values
				// counts as a change.
				if (!Objects.equals(test, stamp))
					throw new DataSetException("The data has been modified, please refresh the data to continue");
			}
		} catch (SQLException e) {
			throw new DataSetException(e);
		}
	}

	@Override
	public void lockForUpdate(Statement stmt, DataSetMetaData md, PRow row)
			throws Exception {
		super.lockForUpdate(stmt, md, row);
		// An inserted row has no database copy to compare against, so only rows in other states
		// are checked.
		if (row.getState() != PersistentDataSet.RowState.INSERT) {
			StmtUtils u = new StmtUtils(stmt);
			checkStampAndLock(u, "stamp", md, row);
			checkStampAndLock(u, "updated_at", md, row);
		}
	}
}

/*
 * Exposes user rows through DefaultDataSet and reports password-typed columns so they can be shown
 * masked.
 */
package uk.wellarix.mediamagic.user;

import uk.wellarix.mediamagic.common.data.DataAdapter;
import uk.wellarix.mediamagic.common.data.DefaultDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;

/**
 * Data set keyed on username that shows the password columns as password
 * fields.
 */
public class UserDataModel extends DefaultDataSet {

	/**
	 * Passes "username" as the only key column, together with the data adapter.
	 */
	public UserDataModel(DataAdapter dsa) {
		super(new String[] { "username" }, dsa);
	}

	public DataSet.ColType getColumnType(int columnIndex) {
		String columnName = getMetaData().getColumnName(columnIndex);
		if ("password".equals(columnName)) {
			return DataSet.ColType.PASSWORD;
		} else if ("confirm_password".equals(columnName)) {
			return DataSet.ColType.PASSWORD;
		} else {
			// Any column not named password or confirm_password keeps the type its metadata
			// reports.
			return super.getMetaData().getColumnType(columnIndex);
		}
	}

}

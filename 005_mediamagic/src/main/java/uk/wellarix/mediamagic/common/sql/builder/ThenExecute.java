/*
 * Final step: run the statement for a count, or batch it.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;

public interface ThenExecute {
	public int execute() throws SQLException;
	public void batch();
}

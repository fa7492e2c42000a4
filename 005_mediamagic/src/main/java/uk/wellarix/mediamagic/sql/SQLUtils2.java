/*
 * Wraps the base SQLUtils around a connection from MagicConnectionPool, either the default one or
 * a named one with a chosen auto-commit mode, and closes through AutoCloseable.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.SQLException;

public class SQLUtils2 extends uk.wellarix.mediamagic.core.sql.SQLUtils implements AutoCloseable {
	public SQLUtils2() throws SQLException {
		super(MagicConnectionPool.getConnection());
	}
	public SQLUtils2(final String conName, boolean autoCommit) throws SQLException {
		super(MagicConnectionPool.getConnection(conName,autoCommit));
	}
	@Override
	public void close() throws SQLException {
		super.close();
	}
}

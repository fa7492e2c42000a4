/*
 * Appends FOR UPDATE to the query; lock() runs it through exists() and ignores what exists()
 * returns.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;

public class SelectForUpdate extends Finisher {

	public SelectForUpdate(KeywordBase base) {
		super(base);
	}

	@Override
	public String toSQL() {
		return parent.toSQL() + " FOR UPDATE";
	}

	public void lock() throws SQLException {
		exists();
	}
}

/*
 * Checked SQLException subtype that signals a duplicate primary key and carries only an optional
 * reason.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.SQLException;

public class DuplicatePrimaryKeyException extends SQLException {
	private static final long serialVersionUID = 1L;

	public DuplicatePrimaryKeyException() {
	}

	public DuplicatePrimaryKeyException(String reason) {
		super(reason);
	}

}

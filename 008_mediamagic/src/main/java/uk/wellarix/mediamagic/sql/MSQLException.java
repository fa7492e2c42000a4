/*
 * SQLException subtype marked as ExplainExceptions.ReportableExceptions; each constructor hands
 * its arguments unchanged to the matching SQLException constructor.
 */
package uk.wellarix.mediamagic.sql;

import java.sql.SQLException;

import uk.wellarix.mediamagic.common.util.ExplainExceptions;

public class MSQLException extends SQLException implements ExplainExceptions.ReportableExceptions {
	private static final long serialVersionUID = 5535013549665888189L;

	/**
	 * The no-argument form leaves the reason, SQL state and cause unset, and the vendor code at
	 * zero.
	 */
	public MSQLException() {
	}

	public MSQLException(String reason, String sqlState, int vendorCode, Throwable cause) {
		super(reason, sqlState, vendorCode, cause);
	}

	public MSQLException(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
	}

	public MSQLException(String reason, String sqlState, Throwable cause) {
		super(reason, sqlState, cause);
	}

	public MSQLException(String reason, String SQLState) {
		super(reason, SQLState);
	}

	public MSQLException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public MSQLException(String reason) {
		super(reason);
	}

	public MSQLException(Throwable cause) {
		super(cause);
	}

}

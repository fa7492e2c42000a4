/*
 * Unchecked exception for permission errors, taking a reason, a cause, both or neither.
 */
package uk.wellarix.mediamagic.core.user;

public class PermissionException extends RuntimeException {

	private static final long serialVersionUID = 4177561447222600324L;

	public PermissionException() {
	}

	public PermissionException(String resaon, Throwable e) {
		super(resaon, e);
	}

	public PermissionException(String reason) {
		super(reason);
	}

	public PermissionException(Throwable e) {
		super(e);
	}


}

/*
 * Unchecked exception that keeps the predicate that failed. The predicate-only form builds a
 * "Permission denied:" message from the predicate's description.
 */
package uk.wellarix.mediamagic.core.user;

public class PermissionDeniedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final PermissionPredicate p;

	public PermissionDeniedException(PermissionPredicate p) {
		this(p, "You do not have the permission to "+p.getDescription());
	}

	public PermissionDeniedException(PermissionPredicate p, String message) {
		super("Permission denied: "+message);
		this.p = p;
	}

	/**
	 * This form leaves getPermission returning null and adds no prefix to the message.
	 */
	public PermissionDeniedException(String message) {
		super(message);
		this.p = null;
	}


	public PermissionPredicate getPermission() {
		return p;
	}

}

package uk.wellarix.mediamagic.user;

import java.util.EventObject;

/**
 * Sent to UserChangedListeners when the user object changes.
 */
public class UserChangedEvent extends EventObject {
	/**
	 * Fixed because EventObject is Serializable; its source is transient and is not serialized.
	 */
	private static final long serialVersionUID = 1L;

	public UserChangedEvent(Object source) {
		super(source);
	}
}

package uk.wellarix.mediamagic.user;

/**
 * Informed when the user object changes.
 */
public interface UserChangedListener {

	void userChanged(UserChangedEvent event);

}

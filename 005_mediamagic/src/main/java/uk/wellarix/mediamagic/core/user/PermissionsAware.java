package uk.wellarix.mediamagic.core.user;

import java.util.List;

/**
 * Receives the full permission list for one user.
 */
public interface PermissionsAware {

	/**
	 * Set the permissions for a given user.
	 */
	void setPermissions(String user, List<Permission> permissions);
}

package uk.wellarix.mediamagic.core.user;

import java.io.Serializable;
import java.util.Collection;

/**
 *
 * Concept of permissions which can be grouped by inheritance. To Restrict a permission override isAllowed and return false.
 *
 */
public interface Permission extends PermissionPredicate, Serializable {
	/**
	 * @return The unique name of this permissions
	 */
	public String getName();

	/**
	 * @return getDescription The description of this permission
	 */
	@Override
	public String getDescription();

	/**
	 * @return true if this permission is a group containing other permissions
	 */
	public default boolean isGroup() {
		return false;
	}

	/**
	 * Subclasses can override this to deny permissions that would otherwise be valid
	 * @param p The permission that you want to test for.
	 * @return true if p is explicitly denied by this permission
	 */
	public boolean isDenied(Permission p);

	/**
	 * Subclasses can override this to deny permissions that would otherwise be granted by sub permissions
	 * @param p The permission that you want to test for.
	 * @return if permission is granted to this permission
	 */
	public boolean isAllowed(Permission p);

	/** @return true if none of the user's permissions deny this permission and at least one allows it
	 */
	@Override
	public default boolean isGrantedTo(Collection<Permission> user) {
		// Denials are checked across all of the user's permissions before any allow, so one denial
		// beats any number of grants.
		for (Permission up : user) {
			if (up.isDenied(this)) return false;
		}

		for (Permission up : user) {
			if (up.isAllowed(this))
				return true;
		}
		return false;
	}
	/**
	 * Compares by reference. This matches only for names that are the same String instance, which
	 * PermissionAllowed ensures by interning.
	 */
	static boolean equals(Permission p, Permission q) {
		return p.getName()==q.getName();
	}

}

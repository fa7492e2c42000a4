/*
 * Wraps a permission as its negation. The name is prefixed with '-', isAllowed is always false,
 * and isDenied holds for whatever the wrapped permission allows. The name is interned, so equal
 * names share one String.
 */
package uk.wellarix.mediamagic.core.user;

/**
 * Denies a permission, and everything that permission would allow; written "-NAME" in the user's groups.
 */
public class PermissionDenied implements Permission {
	private static final long serialVersionUID = 1L;

	private final Permission permission;
	private final String name;

	public PermissionDenied(Permission permission) {
		this.permission = permission;
		this.name = ("-" + permission.getName()).intern();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return "Denied: " + permission.getDescription();
	}

	@Override
	public boolean isDenied(Permission p) {
		return permission.isAllowed(p);
	}

	@Override
	public boolean isAllowed(Permission p) {
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}
}

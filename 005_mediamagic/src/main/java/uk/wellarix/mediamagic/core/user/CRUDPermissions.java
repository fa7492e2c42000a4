/*
 * Builds the standard permission sets for one feature area from a base name and description. The
 * public constructor chains the permissions so that UPDATE includes READ, and both DELETE and
 * CREATE include UPDATE. It also adds a CRUD group holding all four. The cru factory builds the
 * same chain but gives DELETE a permission that grants nothing, and it groups only the other three
 * under a _CRU name.
 */
package uk.wellarix.mediamagic.core.user;

import uk.wellarix.mediamagic.core.utils.Strings;

public class CRUDPermissions {
	public final Permission CREATE;
	public final Permission READ;
	public final Permission UPDATE;
	public final Permission DELETE;
	/**
	 * In instances made by cru this field holds the _CRU group, which does not contain DELETE.
	 */
	public final Permission CRUD;

	private CRUDPermissions(Permission create, Permission read, Permission update, Permission delete, Permission crud) {
		CREATE = create;
		READ = read;
		UPDATE = update;
		DELETE = delete;
		CRUD = crud;
	}

	/**
	 * Holding DELETE grants UPDATE and READ through the member chain, but holding READ grants
	 * neither.
	 */
	public CRUDPermissions(String base, String descriptionSuffix) {
		this.READ   =   PermissionAllowed.of(base + "_READ", 	"View " + descriptionSuffix);
		this.UPDATE = 	PermissionAllowed.of(base + "_UPDATE", "Update " + descriptionSuffix, READ);
		this.DELETE =   PermissionAllowed.of(base + "_DELETE", "Delete " + descriptionSuffix, UPDATE);
		this.CREATE = 	PermissionAllowed.of(base + "_CREATE", "Create " + descriptionSuffix, UPDATE);
		this.CRUD = 	PermissionAllowed.group(base + "_CRUD", Strings.prettyString(descriptionSuffix), CREATE, READ, UPDATE, DELETE);
	}

	public static CRUDPermissions cru(String base, String descriptionSuffix) {
		Permission READ =   PermissionAllowed.of(base + "_READ", 	"Read " + descriptionSuffix);
		Permission UPDATE = PermissionAllowed.of(base + "_UPDATE", "Update " + descriptionSuffix, READ);
		// This DELETE permission refuses every check, including one for itself, so holding it
		// allows nothing.
		Permission DELETE = PermissionAllowed.ofNotAllowed(base + "_DELETE", "Not delete " + descriptionSuffix);
		Permission CREATE = PermissionAllowed.of(base + "_CREATE", "Create " + descriptionSuffix, UPDATE);
		Permission CRU = 	PermissionAllowed.group(base + "_CRU", Strings.prettyString(descriptionSuffix), CREATE, READ, UPDATE);

		return new CRUDPermissions(CREATE, READ, UPDATE, DELETE, CRU);
	}

	public static boolean isCRUD(Permission p) {
		// Matches by name suffix alone, so both the full and the create-read-update group forms
		// count.
		return p.getName().endsWith("_CRUD") || p.getName().endsWith("_CRU");
	}
}

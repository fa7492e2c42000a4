/*
 * Defines a named permission that is granted by a user's list of held permissions, where one
 * denial among them overrides any number of allowances.
 */
package uk.wellarix.mediamagic.core.user;

import java.util.List;

public interface Permission extends PermissionPredicate {
	public String getName() ;
	public String getDescription() ;
	
	default boolean isGroup() {
		return false;
	}
	public boolean isDenied(Permission p);
	public boolean isAllowed(Permission p);
	
	/**
	 * Denials are checked in a full first pass before any allowance; an empty list grants nothing.
	 */
	default boolean isGrantedTo(List<Permission> user) {
		for(Permission up : user) {
			if(up.isDenied(this)) {
				return false ;
			}
		}
		for(Permission up : user) {
			if(up.isAllowed(this)) {
				return true ;
			}
		}
		return false ;
	}
}

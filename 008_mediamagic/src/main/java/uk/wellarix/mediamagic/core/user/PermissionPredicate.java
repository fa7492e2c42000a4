/*
 * Test over a user's permission list; TRUE accepts any list, and or and and return predicates that
 * evaluate both operands, short-circuiting, on each call.
 */
package uk.wellarix.mediamagic.core.user;

import java.util.List;

@FunctionalInterface
public interface PermissionPredicate {
	public static PermissionPredicate TRUE = x->true ;
	
	public boolean isGrantedTo(List<Permission> user) ;

	public default PermissionPredicate or(PermissionPredicate t) {
		return u -> isGrantedTo(u) || t.isGrantedTo(u);
	}

	public default PermissionPredicate and(PermissionPredicate t) {
		return u -> isGrantedTo(u) && t.isGrantedTo(u);
	}


}

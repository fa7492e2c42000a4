/*
 * Composable checks over a user's permission collection. The and and or methods build immutable
 * And and Or trees that evaluate with short-circuiting. Their descriptions are joined text that
 * PermissionDeniedException puts into messages. TRUE passes for anyone, and Delegated forwards
 * both methods to the predicate it returns.
 */
package uk.wellarix.mediamagic.core.user;

import java.util.Collection;

public interface PermissionPredicate {
	/**
	 * Ignores the collection entirely, so it passes even for an empty one.
	 */
	public static final PermissionPredicate TRUE = new True();

	boolean isGrantedTo(Collection<Permission> user);

	public default PermissionPredicate or(PermissionPredicate t) {
		return new Or(this, t);
	}
	public default PermissionPredicate and(PermissionPredicate t) {
		return new And(this, t);
	}

	public String getDescription();

	public final static class True implements PermissionPredicate {
		private True() {
		}
		@Override
		public boolean isGrantedTo(Collection<Permission> user) {
			return true;
		}
		@Override
		public String getDescription() {
			return "Anyone";
		}
	}

	public final static class And implements PermissionPredicate {
		private final PermissionPredicate a;
		private final PermissionPredicate b;

		private And(PermissionPredicate a, PermissionPredicate b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public boolean isGrantedTo(Collection<Permission> user) {
			// b is never evaluated when a fails.
			return a.isGrantedTo(user) && b.isGrantedTo(user);
		}

		@Override
		public String getDescription() {
			// The text has no brackets, so (A or B) and C reads "A OR B AND C".
			return a.getDescription()+" AND "+b.getDescription();
		}
	}

	public final static class Or implements PermissionPredicate {
		private final PermissionPredicate a;
		private final PermissionPredicate b;

		private Or(PermissionPredicate a, PermissionPredicate b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public boolean isGrantedTo(Collection<Permission> user) {
			// b is evaluated only when a fails.
			return a.isGrantedTo(user) || b.isGrantedTo(user);
		}

		@Override
		public String getDescription() {
			return a.getDescription()+" OR "+b.getDescription();
		}
	}

	/**
	 * An implementer supplies only getPermission, and that method is called on every check and
	 * every description.
	 */
	public interface Delegated extends PermissionPredicate {
		public PermissionPredicate getPermission();

		@Override
		default boolean isGrantedTo(Collection<Permission> user) {
			return getPermission().isGrantedTo(user);
		}

		@Override
		default String getDescription() {
			return getPermission().getDescription();
		}
	}
}

/*
 * Provides the standard permission: a named node that grants itself and, through its fixed set of
 * member permissions, everything they grant. The factory methods of and group build instances and
 * collapse members that share a name, while ofNotAllowed builds one that grants nothing. The
 * constructor rejects null members and passes every finished instance to Permissions.register, so
 * creating one has a global side effect. Equality and hashing use only the name.
 */
package uk.wellarix.mediamagic.core.user;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * A collection of related permissions
 */
public class PermissionAllowed implements Permission {
	private static final Logger log = MLogger.log(PermissionAllowed.class);

	/**
	 * This single immutable empty list is shared by all leaf permissions.
	 */
	static final Collection<Permission> EMPTY = Collections.emptyList();

	/**
	 * Instances are numbered in creation order by a static counter that starts at 0.
	 */
	private final int id = nextID();
	private final String name;
	private final String description;
	private final boolean group;
	private final Collection<Permission> groups;

	/**
	 * The name is interned so that isAllowed can compare names with ==, which means name must be
	 * non-null.
	 */
	protected PermissionAllowed(String name, String description, boolean group, Collection<Permission> groups) {
		Objects.requireNonNull(groups);
		this.name = name.intern();
		this.description = description;
		this.group = group;
		// The collection is wrapped, not copied, but every factory passes a fresh set or
		// singleton.
		this.groups = Collections.unmodifiableCollection(groups);

		// The null check runs before registration, so a rejected permission is never registered.
		if (groups.stream().anyMatch((x)->(x==null))) {
			throw new IllegalArgumentException("Permission contains a null group "+name+" in "+groups);
		}
		Permissions.register(this);
	}

	public int getId() {return id; }

	@Override
	public boolean isGroup() { return group; }

	@Override
	public boolean isDenied(Permission p) {
		return false;
	}

	@Override
	public boolean isAllowed(Permission p) {
		// The method checks the permission itself first and then searches its members depth first.
		// For example, with CRUDPermissions DELETE holds UPDATE and UPDATE holds READ, so
		// DELETE.isAllowed(READ) is true while READ.isAllowed(DELETE) is false.
		if (p.getName() == getName()) return true;

		for (Permission q : groups) {
			if (q==null) {
				throw new IllegalArgumentException("Permission contains a null group "+name+" in "+groups);
			}
			if (q.isAllowed(p))
				return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public Collection<Permission> getGroups() {
		return groups;
	}

	/**
	 * Returns this permission plus every member reachable from it, as a set. A leaf returns a
	 * singleton, and members that are not PermissionAllowed are added without being expanded.
	 */
	public Collection<Permission> getAll() {
		if (groups.isEmpty()) return Collections.singleton(this);

		HashSet<Permission> all = new HashSet<>();
		all.add(this);
		for (Permission p : groups) {
			if (p instanceof PermissionAllowed)
				((PermissionAllowed)p).getAll().stream().forEach(all::add);
			else
				all.add(p);
		}
		return all;
	}



	@Override
	public String  toString() {
		return getName();
	}

	/**
	 * For a description "Sales" with members A and B this gives "Sales\nA: A\nB: B", in set order.
	 * Any member text that spans lines is indented by two spaces.
	 */
	public String toStringX() {
		if (groups.isEmpty()) return description;
		StringBuilder sb = new StringBuilder();
		if (description != null)
			sb.append(description);
		for (Permission p : groups) {
			if (sb.length()>0) sb.append('\n');
			String subString = p.toString();
			if (subString.contains("\n"))
				sb.append(p.getName()).append(": \n  ").append(subString.replaceAll("\n", "\n  "));
			else
				sb.append(p.getName()).append(": ").append(subString);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Matching needs the same runtime class, so an ofNotAllowed instance never equals a plain
		// one with the same name.
		if (getClass() != obj.getClass())
			return false;
		PermissionAllowed other = (PermissionAllowed) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	public static final Permission of(String name, Permission...groups) {
		return of(name, null, groups);
	}

	/**
	 * Zero members throws an exception, and one member becomes a singleton. More members go into a
	 * HashSet, so duplicates by name collapse to one.
	 */
	public static final Permission of(String name, String description, Permission...groups) {
		if (groups.length==0) throw new IllegalArgumentException("Use of(String,String) for simple permissions");
		if (groups.length==1)
			return new PermissionAllowed(name, description, false, Collections.singleton(groups[0]));
		HashSet<Permission> gSet = new HashSet<>();
		for (Permission p : groups)
			gSet.add(p);

		return new PermissionAllowed(name, description, false, gSet);
	}

	public static final Permission group(String name, Permission...groups) {
		return group(name, null, groups);
	}

	/**
	 * This is the same as of, except it marks the result as a group so that isGroup returns true.
	 */
	public static final Permission group(String name, String description, Permission...groups) {
		if (groups.length==0) throw new IllegalArgumentException("Use of(String,String) for simple permissions");
		if (groups.length==1)
			return new PermissionAllowed(name, description, true, Collections.singleton(groups[0]));
		HashSet<Permission> gSet = new HashSet<>();
		for (Permission p : groups)
			gSet.add(p);

		return new PermissionAllowed(name, description, true, gSet);
	}

	public static final Permission of(String name, String description) {
		return new PermissionAllowed(name, description, false, EMPTY);
	}


	/**
	 * Even a check for its own name fails, so holding this permission grants nothing.
	 */
	static final Permission ofNotAllowed(String name, String description) {
		return new PermissionAllowed(name, description, false, EMPTY) {
			@Override public boolean isAllowed(Permission p) { return false; }
		};
	}



	//-----------------------------------------------------
	// Tools

	private static int nextID=0;
	private static final int nextID() { return nextID++; }
}

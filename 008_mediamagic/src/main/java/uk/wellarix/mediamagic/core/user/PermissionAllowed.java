/*
 * Builds permissions that allow themselves by name and also allow whatever their members allow,
 * recursively. Instances come from the static factories, which differ only in the group flag and
 * the member set. The constructor interns the name, wraps the members as unmodifiable, takes a
 * counter id and passes the instance to Permissions.register. Equality and hashing use the name
 * alone, so member sets drop same-named duplicates.
 */
package uk.wellarix.mediamagic.core.user;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

public class PermissionAllowed implements Permission {

	/**
	 * Shared empty member collection for leaf permissions built by the two-argument factory and by
	 * ofNotAllowed.
	 */
	static final Collection<Permission> EMPTY = Collections.emptyList();
	private final int id = nextID();
	private final String name ;

	private final String description ;
	private final boolean group ;
	
	public int getId() {
		return id;
	}

	public boolean isGroup() {
		return group;
	}

	@Override
	public boolean isDenied(Permission p) {
		// Never denies, so a held PermissionAllowed can only add grants in Permission.isGrantedTo.
		return false ;
	}

	@Override
	public boolean isAllowed(Permission p) {
		// names are interned in the constructor, so identity comparison is used
		if(p.getName()==getName()) {
			return true ;
		}
		// With admin = group("admin", read, write), read.isGrantedTo([admin]) finds no name match,
		// reaches read.isAllowed(read) here and returns true.
		for(Permission q : groups) {
			if(q.isAllowed(p)) {
				return true ;
			}
		}
		return false ;
	}

	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getDescription() {
		return description;
	}
	public Collection<Permission> getGroups() {
		return groups;
	}
	
	/**
	 * Flattens this permission and nested PermissionAllowed members into one set; other Permission
	 * kinds are added without expansion, and the HashSet keeps one entry per name.
	 */
	public Collection<Permission> getAll() {
		if(groups.isEmpty()) {
			return Collections.singleton(this);
		} else {
			HashSet<Permission> all = new HashSet<>() ;
			all.add(this);
			for(Permission p: groups) {
				if(p instanceof PermissionAllowed) {
					all.addAll(((PermissionAllowed)p).getAll());
				} else {
					all.add(p);
				}
			}
			return all ;
		}
	}

	private final Collection<Permission> groups ;

	protected PermissionAllowed(String name,String description, boolean group,Collection<Permission> groups) {
		super();
		Objects.requireNonNull(groups);
		this.name = name.intern();
		this.description = description;
		this.group = group ;
		this.groups = Collections.unmodifiableCollection(groups) ;
		Permissions.register(this);
	}
	
@Override
public String toString() {
	return getName() ;
}

/**
 * Joins the description and one "name: text" line per member; multi-line member text starts on its
 * own line with every line indented two spaces.
 */
public String toStringX() {
	if(groups.isEmpty()) {
		return description ;
	}
	StringBuilder sb = new StringBuilder() ;
	if(description!=null) {
		sb.append(description) ;
	}
	for(Permission p : groups) {
		if(sb.length()>0) {
			sb.append('\n') ;
		}
		String subString = p.toString() ;
		if(subString.contains("\n")) {
			sb.append(p.getName()).append(": \n  ").append(subString.replaceAll("\n", "\n  ")) ;
		} else {
			sb.append(p.getName()).append(": ").append(subString) ;
		}
	}
	return sb.toString() ;
}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	/**
	 * Id and members are ignored, so two instances of the same class with the same name are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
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

	public static final Permission of(String name,Permission... groups) {
		return of(name,null,groups);
	}

	/**
	 * One member is wrapped as a singleton, several go through a HashSet that collapses same-named
	 * ones, and none is rejected.
	 */
	public static final Permission of(String name,String description,Permission... groups) {
		if(groups.length==0) {
			throw new IllegalArgumentException("Use of(String,String) for simple permissions") ;
		} else if(groups.length==1) {
			return new PermissionAllowed(name,description,false,Collections.singleton(groups[0])) ;
		} else {
			HashSet<Permission> gSet = new HashSet<>() ;
			for(Permission p : groups) {
				gSet.add(p) ;
			}
			return new PermissionAllowed(name,description,false,gSet) ;
		}
	}

	public static final Permission group(String name,Permission... groups) {
		return group(name,null,groups);
	}

	public static final Permission group(String name,String description,Permission... groups) {
		if(groups.length==0) {
			throw new IllegalArgumentException("Use of(String,String) for simple permissions") ;
		} else if(groups.length==1) {
			return new PermissionAllowed(name,description,true,Collections.singleton(groups[0])) ;
		} else {
			HashSet<Permission> gSet = new HashSet<>() ;
			for(Permission p : groups) {
				gSet.add(p) ;
			}
			return new PermissionAllowed(name,description,true,gSet) ;
		}
	}
	public static final Permission of(String name,String description) {
		return new PermissionAllowed(name,description,false,EMPTY) ;
	}
	/**
	 * Shaped like a leaf permission, but isAllowed always returns false, so holding it grants
	 * nothing, not even itself.
	 */
	static final Permission ofNotAllowed(String name,String description) {
		return new PermissionAllowed(name,description,false,EMPTY) {
			@Override
			public boolean isAllowed(Permission p) {
				return false ;
			}
		} ;
	}

/**
 * Counter behind getId: ids start at 0 and rise by one per constructed instance, subclasses
 * included.
 */
private static int nextID = 0 ;
/**
 * 
 * @return the next available unique ID
 */
private static final int nextID() {
	return nextID++ ;
}
}

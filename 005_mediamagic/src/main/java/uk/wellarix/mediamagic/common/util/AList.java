/*
 * Keeps small lists cheap by holding an empty list as the shared empty list and a one-element list
 * as a singleton, moving to an ArrayList only from two elements up. Callers must keep the list
 * each method returns in place of the one they passed in, because add, remove, removeAt and clear
 * may return a different object.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AList {

    static public <T> List<T> create() {
	return Collections.emptyList();
    }

    static public <T> List<T> empty() {
	return Collections.emptyList();
    }

    static public <T> List<T> singleton(T i) {
	return Collections.singletonList(i);
    }

    /**
     * A singleton cannot grow, so at size 1 it is copied into a new ArrayList before adding; from
     * size 2 the list is already an ArrayList and is changed in place.
     */
    static public <T> List<T> add(List<T> l, T i) {
	switch (l.size()) {
	case 0:
	    return Collections.singletonList(i);
	case 1:
	    ArrayList<T> n = new ArrayList<T>(l);
	    n.add(i);
	    return n;
	default:
	    l.add(i);
	    return l;
	}
    }

    /**
     * An empty list comes back as null rather than an empty list.
     */
    static public <T> List<T> trim(List<T> l) {
	switch (l.size()) {
	case 0:
	    return null;
	case 1:
	    return Collections.singletonList(l.get(0));	
	default:
	    ((ArrayList)l).trimToSize();
	    return l;
	}
    }

    static public <T> List<T> remove(List<T> l, T i) {
	switch (l.size()) {
	case 0:
	    return l;
	case 1:
	    return l.contains(i) ? Collections.<T>emptyList() : l;
	default:
	    ((ArrayList)l).remove(i);
	    return l;
	}
    }

    static public <T> List<T> removeAt(List<T> l, int i) {
	switch (l.size()) {
	case 0:
	    throw new IndexOutOfBoundsException("Index: "+i+", Size: "+l.size());
	case 1:
	    if (i >= 1)
		throw new IndexOutOfBoundsException("Index: "+i+", Size: "+l.size());
	    else
		return Collections.emptyList();
	default:
	    ((ArrayList)l).remove(i);
	    return l;
	}
    }

    static public <T> List<T> clear(List<T> l) {
	return Collections.emptyList();
    }

    

    
} // AList

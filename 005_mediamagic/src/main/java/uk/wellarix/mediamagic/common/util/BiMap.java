/*
 * Pairs keys with values through two parallel lists: the value for the key at position i sits at
 * position i of the values list. Lookups in either direction are linear indexOf scans. put rejects
 * any key or value already present, which keeps the pairing one-to-one. removeKey and clear change
 * both lists together so the positions stay aligned. The unmodifiable factory builds a map over
 * fixed arrays and blocks put and both setAll methods.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An Bijective map.
 *
 */
public class BiMap<K,V> {
    final List<K> keys;
    final List<V> values;

    public BiMap() {
	this(new ArrayList<K>(),new ArrayList<V>());
    }

    protected BiMap(List<K> keys,List<V> values) {
	this.keys = keys;
	this.values = values;
    }

    public void removeKey(K key) {
	int i = keys.indexOf(key);
	if (i >= 0) {
	    keys.remove(i);
	    values.remove(i);
	}
    }

    public BiMap(Map<K,V> map) {
	this();
	setAll(map);
    }

    /**
     * Both checks run before anything is added, so a rejected pair leaves both lists unchanged.
     */
    public V put(K key,V value) {
	if (keys.contains(key)) {
	    throw new IllegalStateException("Not Bijective.");
	}
	if (values.contains(value)) {
	    throw new IllegalStateException("Not Bijective.");
	}
 	keys.add(key);
 	values.add(value);

	return value;
    }

    public void clear() {
	keys.clear();
	values.clear();
    }


    public K getKey(V value) {
	int i = values.indexOf(value);
	if (i < 0) {
	    return null;
	}
	return keys.get(i);
    }

    public V getValue(K key) {
	int i = keys.indexOf(key);
	if (i < 0) {
	    return null;
	}
	return values.get(i);
    }

    public boolean existsKey(K key) {
	return keys.contains(key);
    }

    public boolean existsValue(V value) {
	return values.contains(value);
    }

    /**
     * The old contents are cleared first. If a duplicate value stops the loop partway, the entries
     * already put remain. The rethrown message names the offending key and value.
     */
    public void setAll(Map<K,V> keys) {
	clear();
	for (Map.Entry<K, V> e : keys.entrySet()) {
	    try {
		put(e.getKey(), e.getValue());
	    } catch (IllegalStateException exc) {
		throw new IllegalStateException(e.getKey()+" -> "+e.getValue(), exc);
	    }
	}
    }

    public void setAll(BiMap<K,V> map) {
	clear();
	this.keys.addAll(map.keys);
	this.values.addAll(map.values);
    }
    
    /**
     * The TreeSet compares entries by value alone, so an entry whose value equals one already
     * added is dropped. The survivors are put in ascending value order, and each value is cast to
     * V.
     */
    public <W extends Comparable<W>> void setAllInValueOrder(Map<K,W> keys) {
	clear();
	SortedSet<Map.Entry<K, W>> sorted =
	    new TreeSet<Map.Entry<K, W>>(new Comparator<Map.Entry<K, W>>() {
		    public int compare(Map.Entry<K, W> o1, Map.Entry<K, W> o2) {
			return o1.getValue().compareTo(o2.getValue());
		    }
		});
	sorted.addAll(keys.entrySet());
	for (Map.Entry<K,W> e: sorted) {
	    put(e.getKey(), (V) e.getValue());
	}
    }

    public final List<K> keySet() {
	return Collections.unmodifiableList(keys);
    }

    public final List<V> valueSet() {
	return Collections.unmodifiableList(values);
    }

    public String toString() {
	return keys.toString()+"\n"+values.toString();
    }

    static public final <K,V> BiMap<K,V> unmodifiable(K[] keys,V[] values) {
	return new BiMap<K,V>(Arrays.asList(keys), Arrays.asList(values)) {

		public void setAll(Map<K,V> keys) {
		    throw new UnsupportedOperationException();
		}
		
		public void setAll(BiMap<K,V> map) {
		    throw new UnsupportedOperationException();
		}

		public V put(K key,V value) {
		    throw new UnsupportedOperationException();
		}
	    };
    }

    /** Convert a map into a BiMap.
     * 
     * @throws IllegalStateException if the set of values is not unique.
     */
    static public final <K,V> BiMap<K,V> ofMap(Map<K,V> values) {
	BiMap<K,V> m = new BiMap<K,V>();
	m.setAll(values);
	return m;
    }


}//BiMap

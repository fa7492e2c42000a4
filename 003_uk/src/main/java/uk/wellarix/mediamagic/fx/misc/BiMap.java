/*
 * Keeps a one-to-one mapping as two parallel observable lists, where the key at index i pairs with
 * the value at index i. Each lookup scans one list with indexOf and reads the other list at the
 * same index, so it costs linear time. put refuses any key or value already present, which keeps
 * both lists free of duplicates. Each setAll variant clears first and then refills. keySet and
 * valueSet give read-only views for UI binding. The unmodifiable factories build instances whose
 * put and setAll throw UnsupportedOperationException.
 */
package uk.wellarix.mediamagic.fx.misc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uk.wellarix.mediamagic.core.data.Pair;

public class BiMap<K, V> {

	/**
	 * Must stay the same length as values and aligned with it by position, so every mutator
	 * changes both lists together.
	 */
	final ObservableList<K> keys;
	final ObservableList<V> values;

	public BiMap() {
		this(FXCollections.observableArrayList(), FXCollections.observableArrayList());
	}

	protected BiMap(ObservableList<K> keys, ObservableList<V> values) {
		this.keys = keys;
		this.values = values;
	}

	public BiMap(Map<K, V> map) {
		this();
		setAll(map);
	}

	/**
	 * Both checks run before either add, so a rejected pair leaves both lists unchanged. The
	 * return value is the value passed in, not any earlier mapping.
	 */
	public V put(K key, V value) {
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

	/**
	 * indexOf finds the first match or -1, and -1 gives null.
	 */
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
	 * Entries are added in the map's iteration order. A duplicate value partway through leaves
	 * only the entries put before it. The rethrown message names the offending key -> value and
	 * keeps the original exception as its cause.
	 */
	public void setAll(Map<K, V> keys) {
		clear();
		for (Entry<K, V> e : keys.entrySet()) {
			try {
				put(e.getKey(), e.getValue());
			} catch (IllegalStateException exc) {
				throw new IllegalStateException(e.getKey() + " -> " + e.getValue(), exc);
			}
		}
	}

	/**
	 * Copies both lists whole without bijectivity checks, so alignment and uniqueness come from
	 * the source map.
	 */
	public void setAll(BiMap<K, V> map) {
		clear();
		keys.setAll(map.keys);
		values.setAll(map.values);
	}

	/**
	 * The TreeSet compares entries only by value, so entries whose values compare equal collapse
	 * to one instead of reaching put. For {a=2, b=1, c=1}, one of b or c is dropped, and the
	 * result is ordered 1 then 2. A null value throws NullPointerException inside the comparator.
	 */
	public <W extends Comparable<W>> void setAllInValueOrder(Map<K, W> keys) {
		clear();
		SortedSet<Entry<K, W>> sorted = new TreeSet<>(new Comparator<Map.Entry<K, W>>() {
			@Override
			public int compare(Entry<K, W> o1, Entry<K, W> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		sorted.addAll(keys.entrySet());
		for (Entry<K, W> e : sorted) {
			put(e.getKey(), (V) e.getValue());
		}
	}

	/**
	 * Read-only live view, so later put, clear or setAll changes show up here and fire list
	 * listeners.
	 */
	public final ObservableList<K> keySet() {
		return FXCollections.unmodifiableObservableList(keys);
	}

	public final ObservableList<V> valueSet() {
		return FXCollections.unmodifiableObservableList(values);
	}

	@Override
	public String toString() {
		// Prints keys on the first line and values on the second, aligned by position.
		return keys.toString() + "\n" + values.toString();
	}

	/**
	 * The lists are fixed-size views over the given arrays. The caller must supply arrays of equal
	 * length with no duplicates, because nothing here checks them.
	 */
	public final static <K, V> BiMap<K, V> unmodifiable(K[] keys, V[] values) {
		return new BiMap<K, V>(FXCollections.observableList(Arrays.asList(keys)), FXCollections.observableList(Arrays.asList(values))) {

			@Override
			public void setAll(Map<K, V> keys) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void setAll(BiMap<K, V> map) {
				throw new UnsupportedOperationException();
			}

			@Override
			public V put(K key, V value) {
				throw new UnsupportedOperationException();
			};
		};
	}

	@SafeVarargs
	public final static <K, V> BiMap<K, V> unmodifiable(Pair<K, V>... pairs) {
		List<K> keys = Arrays.stream(pairs).map(Pair::getLeft).collect(Collectors.toList());
		List<V> values = Arrays.stream(pairs).map(Pair::getRight).collect(Collectors.toList());
		return new BiMap<K, V>(FXCollections.observableList(keys), FXCollections.observableList(values)) {
			@Override
			public void setAll(Map<K, V> keys) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void setAll(BiMap<K, V> map) {
				throw new UnsupportedOperationException();
			}

			@Override
			public V put(K key, V value) {
				throw new UnsupportedOperationException();
			};
		};

	}

}

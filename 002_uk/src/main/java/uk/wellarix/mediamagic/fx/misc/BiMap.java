/*
 * Keeps a one-to-one mapping as two parallel observable lists, where the key at index i belongs to
 * the value at index i. Every mutator either keeps both lists the same length and order or rejects
 * the change. Lookups in either direction find the index in one list and read the other list at
 * that index. The unmodifiable factories build instances over fixed lists and disable put and
 * setAll.
 */
package uk.wellarix.mediamagic.fx.misc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uk.wellarix.mediamagic.common.data.Pair;

/**
 * A Bidirectional map
 *
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public class BiMap<K, V>
{
	/**
	 * Parallel to values: entries are paired by position, so any change to one list must be
	 * mirrored at the same index in the other.
	 */
	final ObservableList<K> keys;
	final ObservableList<V> values;

	public BiMap()
	{
		this(FXCollections.observableArrayList(), FXCollections.observableArrayList());
	}

	/**
	 * Takes the backing lists as given, so callers must pass lists of equal length whose positions
	 * already correspond.
	 */
	protected BiMap(final ObservableList<K> keys, final ObservableList<V> values)
	{
		this.keys = keys;
		this.values = values;
	}

	/**
	 * Fails with IllegalStateException if the map has two keys with the same value, because setAll
	 * goes through put.
	 */
	public BiMap(final Map<K, V> map)
	{
		this();
		setAll(map);
	}

	/**
	 * Both uniqueness checks run before either list is touched, so a rejected pair leaves the
	 * lists aligned. Each check is a linear scan, so put costs O(n). It returns the value it was
	 * given.
	 */
	public V put(final K key, final V value)
	{
		if (keys.contains(key))
		{
			throw new IllegalStateException("Not Bijective.");
		}
		if (values.contains(value))
		{
			throw new IllegalStateException("Not Bijective.");
		}
		keys.add(key);
		values.add(value);
		return value;
	}

	public void clear()
	{
		keys.clear();
		values.clear();
	}

	/**
	 * Returns null when the value is absent, found by a linear indexOf over values.
	 */
	public K getKey(final V value)
	{
		final int i = values.indexOf(value);
		if (i < 0)
		{
			return null;
		}
		return keys.get(i);
	}

	public V getValue(final K key)
	{
		final int i = keys.indexOf(key);
		if (i < 0)
		{
			return null;
		}
		return values.get(i);
	}

	public boolean existsKey(final K key)
	{
		return keys.contains(key);
	}

	public boolean existsValue(final V value)
	{
		return values.contains(value);
	}

	/**
	 * Clears first, then puts each entry; if a duplicate value appears partway through, put throws
	 * and the map keeps only the entries added before it.
	 */
	public void setAll(final Map<K, V> keys)
	{
		clear();
		for (final Map.Entry<K, V> e : keys.entrySet())
		{
			put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Copies the other map's lists directly without put's checks, since the source already pairs
	 * each key with one value at the same index.
	 */
	public void setAll(final BiMap<K, V> map)
	{
		clear();
		keys.setAll(map.keys);
		values.setAll(map.values);
	}

	/**
	 * Sorts the entries by value with compareTo before inserting, so the key and value lists come
	 * out in ascending value order; for example {a=3, b=1} gives keys [b, a].
	 */
	public <W extends Comparable<W>> void setAllInValueOrder(final Map<K, W> keys)
	{
		clear();
		final SortedSet<Map.Entry<K, W>> sorted = new TreeSet<>(new Comparator<Map.Entry<K, W>>() {

			@Override
			public int compare(final Map.Entry<K, W> o1, final Map.Entry<K, W> o2)
			{
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		sorted.addAll(keys.entrySet());
		for (final Map.Entry<K, W> e : sorted)
		{
			put(e.getKey(), (V) e.getValue());
		}
	}

	/**
	 * Returns a read-only view of the live key list, so listeners see later changes but callers
	 * cannot add or remove keys through it.
	 */
	public final ObservableList<K> keySet()
	{
		return FXCollections.unmodifiableObservableList(keys);
	}

	public final ObservableList<V> valueSet()
	{
		return FXCollections.unmodifiableObservableList(values);
	}

	@Override
	public String toString()
	{
		return keys.toString() + "\n" + values.toString();
	}

	/**
	 * The lists come from Arrays.asList over the given arrays, so keys[i] is paired with values[i]
	 * and the arrays should have equal length.
	 */
	public static final <K, V> BiMap<K, V> unmodifiable(final K[] keys, final V[] values)
	{
		return new BiMap<K, V>(FXCollections.observableList(Arrays.asList(keys)), FXCollections.observableList(Arrays.asList(values)))
		{

			@Override
			public void setAll(final Map<K, V> keys)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void setAll(final BiMap<K, V> map)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public V put(final K key, final V value)
			{
				throw new UnsupportedOperationException();
			}

		};
	}

	/**
	 * Splits each pair into its left side (the key) and right side (the value), keeping the pairs'
	 * order so the two lists stay aligned.
	 */
	@SafeVarargs
	public static final <K, V> BiMap<K, V> unmodifiable(final Pair<K, V>... pairs)
	{
		final List<K> keys = Arrays.stream(pairs).map(Pair::getLeft).collect(Collectors.toList());
		final List<V> values = Arrays.stream(pairs).map(Pair::getRight).collect(Collectors.toList());
		return new BiMap<K, V>(FXCollections.observableList(keys), FXCollections.observableList(values))
		{
			@Override
			public void setAll(final Map<K, V> keys)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public void setAll(final BiMap<K, V> map)
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public V put(final K key, final V value)
			{
				throw new UnsupportedOperationException();
			}

		};
	}

}

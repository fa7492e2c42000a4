/*
 * Static helpers that turn enumerations into streams, split and page lists, build maps, and merge
 * or reduce collections. Most of them return a new collection and leave their input unchanged.
 * Partition is a fixed map with the two keys false and true. partition and createPartition build
 * it, and the reduce operators combine two such maps key by key, which suits a stream combiner.
 * Most list helpers return an immutable empty list or map for null or empty input, and a fresh
 * ArrayList or HashMap otherwise.
 */
package uk.wellarix.mediamagic.common.util;

import java.math.BigDecimal;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import uk.wellarix.mediamagic.core.utils.MArrays;

public class MCollectionsBase {

    /**
     * Wraps the enumeration in a one-pass iterator. The size is unknown, so the spliterator
     * reports only ORDERED and reads elements as they are requested.
     */
    public static <T> Spliterator<T> toSpliterator(final Enumeration<T> e) {
        return Spliterators.spliteratorUnknownSize(new Iterator<T>() {

            @Override
            public T next() {
                return e.nextElement();
            }

            @Override
            public boolean hasNext() {
                return e.hasMoreElements();
            }
        }, Spliterator.ORDERED);
    }

    /**
     * Builds a sequential stream over the enumeration. That stream can be traversed only once, and
     * after a full traversal the enumeration has no elements left.
     */
    public static <T> Stream<T> toStream(final Enumeration<T> e) {
        return StreamSupport.stream(toSpliterator(e), false);
    }

    /**
     * Map with exactly the keys false and true, backed by two final values. AbstractMap derives
     * size, containsKey and equals from the entry set, and its put throws
     * UnsupportedOperationException.
     */
    final static class Partition<T> extends AbstractMap<Boolean, T> {

        final T forTrue;
        final T forFalse;

        /**
         * Built once per map. Its iterator creates fresh immutable entries on every call, and
         * iteration order is always false, then true.
         */
        final Set<Map.Entry<Boolean, T>> entrySet;

        public Partition(final T forTrue, final T forFalse) {
            this.forTrue = forTrue;
            this.forFalse = forFalse;
            entrySet = new AbstractSet<Entry<Boolean, T>>() {

                @Override
                public Iterator<Entry<Boolean, T>> iterator() {
                    final Map.Entry<Boolean, T> falseEntry = new AbstractMap.SimpleImmutableEntry<Boolean, T>(Boolean.valueOf(false), forFalse);
                    final Map.Entry<Boolean, T> trueEntry = new AbstractMap.SimpleImmutableEntry<Boolean, T>(Boolean.valueOf(true), forTrue);
                    return Arrays.asList(falseEntry, trueEntry).iterator();
                }

                @Override
                public int size() {
                    // Both keys always count, even when their value is null.
                    return 2;
                }
            };
        }

        @Override
        public T get(final Object key) {
            // Any key other than the two Boolean values, null included, gives null, just like a
            // missing key.
            if (Boolean.TRUE.equals(key)) {
                return forTrue;
            } else if (Boolean.FALSE.equals(key)) {
                return forFalse;
            } else {
                return null;
            }
        }

        @Override
        public Set<Entry<Boolean, T>> entrySet() {
            return entrySet;
        }

    }

    /**
     * Each call to iterator starts again at index 0 and yields subList views of items, each
     * maxSize long apart from a shorter last one. For example, 7 items with maxSize 3 give [0,3),
     * [3,6) and [6,7). The views share items' storage.
     */
    public static <T> Iterable<List<T>> subLists(final int maxSize, final List<T> items) {
        return () -> {
            return new Iterator<List<T>>() {

                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < items.size();
                }

                @Override
                public List<T> next() {
                    // Advances the index first, so the slice runs from the old index to the new
                    // one, clipped to the list end by Math.min.
                    index += maxSize;
                    return items.subList(index - maxSize, Math.min(index, items.size()));
                }
            };
        };
    }

    /**
     * Wraps the two values as given: the first answers key true, the second key false.
     */
    public static <T> Map<Boolean, T> createPartition(final T trueList, final T falseList) {
        return new Partition<T>(trueList, falseList);
    }

    public static final <R> Map<Boolean, List<R>> partition(final List<R> list, final Predicate<? super R> predicate) {
        // Empty input gives two immutable empty lists without calling the predicate, so callers
        // always get both keys.
        if (list == null || list.size() == 0) return new Partition<List<R>>(Collections.emptyList(), Collections.emptyList());
        final ArrayList<R> trueList = new ArrayList<>();
        final ArrayList<R> falseList = new ArrayList<>();
        // Tests each element once and puts it in exactly one list, keeping input order.
        for (final R r : list) {
            if (predicate.test(r)) {
                trueList.add(r);
            } else {
                falseList.add(r);
            }
        }
        trueList.trimToSize();
        falseList.trimToSize();
        return new Partition<List<R>>(trueList, falseList);
    }

    /**
     * Narrows each double result to float, so precision drops to about seven significant digits
     * and values beyond float range become infinities.
     */
    public static final <T> float[] mapToFloat(final List<T> list, final ToDoubleFunction<? super T> map) {
        if (list == null || list.size() == 0) return new float[] {};
        final float[] l = new float[list.size()];
        int i = 0;
        for (final T r : list) {
            l[i++] = (float) map.applyAsDouble(r);
        }
        return l;
    }

    /**
     * Unlike map, this skips null elements without calling the function and drops null results, so
     * the output can be shorter. For example, [a, null, b] with b mapping to null gives [f(a)].
     */
    public static final <T, R> List<R> mapNoNulls(final Collection<T> list, final Function<? super T, ? extends R> map) {
        if ((list == null) || (list.size() == 0)) return Collections.emptyList();

        final ArrayList<R> l = new ArrayList<>();
        for (final T t : list) {
            if (t != null) {
                final R r = map.apply(t);
                if (r != null) {
                    l.add(r);
                }
            }
        }
        l.trimToSize();
        return l;
    }

    /**
     * Keeps positions aligned with the input: a null element stays null and is never passed to the
     * function, so the output size equals the input size.
     */
    public static final <T, R> List<R> map(final Collection<T> list, final Function<? super T, ? extends R> map) {
        if ((list == null) || (list.size() == 0)) return Collections.emptyList();

        final ArrayList<R> l = new ArrayList<>();
        for (final T r : list) {
            if (r == null) {
                l.add(null);
            } else {
                l.add(map.apply(r));
            }
        }
        l.trimToSize();
        return l;
    }

    /**
     * Returns the first passing element in list order. Optional.of throws NullPointerException if
     * that element is null.
     */
    public static final <R> Optional<R> findFirst(final List<R> list, final Predicate<? super R> predicate) {
        if ((list == null) || (list.size() == 0)) return Optional.empty();
        for (final R r : list) {
            if (predicate.test(r)) return Optional.of(r);
        }
        return Optional.empty();
    }

    /**
     * Skips null elements. When two elements give the same key, the later one wins because put
     * overwrites.
     */
    public static final <T, K, V> Map<K, V> asMap(final Collection<T> list, final Function<? super T, ? extends K> key,
            final Function<? super T, ? extends V> value) {
        if ((list == null) || (list.size() == 0)) return Collections.emptyMap();

        final HashMap<K, V> m = new HashMap<>();
        for (final T r : list) {
            if (r != null) {
                m.put(key.apply(r), value.apply(r));
            }
        }

        return m;
    }

    public static final <T, K> Map<K, T> asMap(final Collection<? extends T> list, final Function<? super T, ? extends K> key) {
        return asMap(list, key, Function.identity());
    }

    /**
     * Filters through the List overload, then passes the input's runtime component type and the
     * match count to MArrays.newArray to get the array for toArray.
     */
    public static final <R> R[] filter(final R[] list, final Predicate<? super R> predicate) {
        final List<R> l = filter(Arrays.asList(list), predicate);
        return l.toArray(MArrays.newArray((Class<R>) list.getClass().getComponentType(), l.size()));
    }

    /**
     * The supplier gets the input length and must return an array at least that long. Slots are
     * filled in index order, and null elements go to the closure unchanged.
     */
    public static <T, R> R[] map(final T[] input, final Function<? super T, ? extends R> closure, final IntFunction<R[]> arraySupplier) {
        final R[] output = arraySupplier.apply(input.length);
        for (int i = 0; i < input.length; i++) {
            output[i] = closure.apply(input[i]);
        }
        return output;
    }

    /**
     * Returns a new, untrimmed ArrayList in input order.
     */
    public static final <R> List<R> filter(final List<R> list, final Predicate<? super R> predicate) {
        if ((list == null) || (list.size() == 0)) return Collections.emptyList();
        final List<R> l = new ArrayList<>();
        for (final R r : list) {
            if (predicate.test(r)) {
                l.add(r);
            }
        }
        return l;
    }

    /**
     * Starts at zero and skips null elements and null extracted values. A null collection
     * therefore sums to 0, and the values 1.50, null, 2.25 give 3.75.
     */
    public static final <T> BigDecimal sum(final Collection<T> list, final Function<? super T, BigDecimal> extractor) {
        BigDecimal total = BigDecimal.ZERO;
        if (list == null) return total;
        for (final T t : list) {
            if (t == null) continue;
            final BigDecimal v = extractor.apply(t);
            if (v != null) {
                total = total.add(v);
            }
        }
        return total;
    }

    /**
     * The accumulator runs separately on the two true values and the two false values, and the
     * results go into a new Partition. A key missing from either map passes null to the
     * accumulator.
     */
    public static <T> BinaryOperator<Map<Boolean, T>> reduce(final BinaryOperator<T> accumilator) {
        return (a, b) -> {
            final T forTrue = accumilator.apply(a.get(true), b.get(true));
            final T forFalse = accumilator.apply(a.get(false), b.get(false));
            return new Partition<T>(forTrue, forFalse);
        };
    }

    public static <T> Map<Boolean, T> reduce(final Map<Boolean, T> a, final Map<Boolean, T> b, final BinaryOperator<T> accumilator) {
        return reduce(accumilator).apply(a, b);
    }

    /**
     * Copies a, then b, into the supplied collection. Its type decides whether duplicates survive;
     * for example, a HashSet drops them.
     */
    public static <T, C extends Collection<T>> C join(final Supplier<C> create, final Collection<T> a, final Collection<T> b) {
        final C c = create.get();
        c.addAll(a);
        c.addAll(b);
        return c;
    }

    /**
     * Same merge as the method above, but returned as an operator, for instance as a collector's
     * combiner. Neither argument is modified.
     */
    public static <T, C extends Collection<T>> BinaryOperator<C> join(final Supplier<C> create) {
        return (a, b) -> {
            final C c = create.get();
            c.addAll(a);
            c.addAll(b);
            return c;
        };
    }

    /**
     * Works over the union of both maps' keys and swaps a missing or null value on either side for
     * defaultValue before applying reduce. If either map is empty, the other map itself comes back
     * uncopied. For example, a={x:1} and b={x:2,y:3} with default 0 and addition give {x:3,y:3}.
     */
    public static <K, V> Map<K, V> mergeWithReduce(final BinaryOperator<V> reduce, final Map<K, V> a, final Map<K, V> b,
            final V defaultValue) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        final Set<K> keys = new HashSet<>();
        keys.addAll(a.keySet());
        keys.addAll(b.keySet());
        final Map<K, V> result = new HashMap<>();
        for (final K k : keys) {
            V aValue = a.get(k);
            V bValue = b.get(k);
            if (aValue == null) {
                aValue = defaultValue;
            }
            if (bValue == null) {
                bValue = defaultValue;
            }
            final V reducedValue = reduce.apply(aValue, bValue);
            result.put(k, reducedValue);
        }
        return result;
    }

    /**
     * Pairs elements by index and throws before any work if the sizes differ. It reads with
     * get(i), so a LinkedList costs time quadratic in its size.
     */
    public static <X, Y, R> List<R> combine(final List<X> x, final List<Y> y, final BiFunction<X, Y, R> reduce) {
        if (x.size() != y.size()) throw new IllegalArgumentException("Both lists must be the same size");
        final int size = x.size();
        final List<R> r = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            r.add(reduce.apply(x.get(i), y.get(i)));
        }
        return r;
    }

    /**
     * Arrays.asList gives a fixed-size list that writes through to the varargs array; add and
     * remove throw UnsupportedOperationException.
     */
    @SafeVarargs
    public static final <T> List<T> asList(final T... a) {
        return Arrays.asList(a);
    }

    /**
     * Never changes l. An empty l gives an immutable single-element list; otherwise a copy gets i
     * appended.
     */
    public static final <T> List<T> add(final List<T> l, final T i) {
        if (l.isEmpty()) return Collections.singletonList(i);
        final List<T> j = new ArrayList<T>(l);
        j.add(i);
        return j;
    }

    /**
     * Same as add, but inserts i at index 0, which shifts every copied element along.
     */
    public static final <T> List<T> cons(final T i, final List<T> l) {
        if (l.isEmpty()) return Collections.singletonList(i);
        final List<T> j = new ArrayList<T>(l);
        j.add(0, i);
        return j;
    }

    /**
     * Always copies, even when l or the varargs are empty.
     */
    @SafeVarargs
    public static final <T> List<T> addAll(final List<T> l, final T... i) {
        final List<T> il = Arrays.asList(i);
        final List<T> j = new ArrayList<T>(l);
        j.addAll(il);
        return j;
    }

    /**
     * Returns the argument itself when it is a HashMap or TreeMap, subclasses included, and copies
     * anything else into a new HashMap. In the first case the caller's changes reach the original
     * map.
     */
    public static <K, V> Map<K, V> makeMutable(final Map<K, V> map) {
        if (map instanceof HashMap<?, ?>) return map;
        if (map instanceof TreeMap<?, ?>) return map;
        return new HashMap<K, V>(map);
    }

    /**
     * Returns an ArrayList or LinkedList as it is and copies any other list into a new ArrayList.
     */
    public static <V> List<V> makeMutable(final List<V> list) {
        if (list instanceof ArrayList<?>) return list;
        if (list instanceof LinkedList<?>) return list;
        return new ArrayList<V>(list);
    }

    /**
     * Read-only view: the function runs on every get rather than once, and size and contents
     * follow the backing list. Changing methods throw UnsupportedOperationException from
     * AbstractList.
     */
    public static <T, R> List<R> lazyMap(final List<T> list, final Function<T, R> map) {
        return new AbstractList<R>() {

            @Override
            public R get(final int i) {
                return map.apply(list.get(i));
            }

            @Override
            public int size() {
                return list.size();
            }
        };
    }
}

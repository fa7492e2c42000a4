/*
 * Static helpers over collections, arrays and enumerations: mapping, filtering, summing,
 * index-wise combining, chunking into sublists, splitting by a predicate into a two-entry Boolean
 * map, and merging such maps or plain maps. Most list helpers treat a null or empty input as empty
 * and return an immutable empty list or map in that case, but a fresh mutable ArrayList or HashMap
 * otherwise, so callers should not count on modifying results. The Partition map built by
 * partition and createPartition is also what reduce produces, letting partial partitions be
 * merged. add, cons and addAll copy their input rather than change it.
 */
package uk.wellarix.mediamagic.common.util;

import java.math.BigDecimal;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import uk.wellarix.mediamagic.core.utils.MArrays;

public class MCollectionsBase
{

    /**
     * Creates a spliterator from an enumeration. <br>
     * Useful if you need a stream from an old Enumerator
     * 
     * @param e
     * @return spliterator
     */
    public static <T> Spliterator<T> toSpliterator(Enumeration<T> e)
    {
        // The iterator pulls straight from the enumeration, so the spliterator can be traversed
        // only once, and streams built on it get no size estimate.
        return Spliterators.spliteratorUnknownSize(new Iterator<T>() {
            @Override
            public T next()
            {
                return e.nextElement();
            }

            @Override
            public boolean hasNext()
            {
                return e.hasMoreElements();
            }
        }, Spliterator.ORDERED);
    }

    /**
     * Each call to iterator() starts a fresh cursor at 0, and each chunk is a subList view of
     * items, so changes to items show through. With maxSize 3 and 7 items, next returns [0,3),
     * [3,6) then [6,7), the min clamping the last chunk. maxSize must be positive: with 0 the
     * index never moves and hasNext stays true.
     */
    public static <T> Iterable<List<T>> subLists(int maxSize, List<T> items)
    {
        return () -> {
            return new Iterator<List<T>>() {
                int index = 0;
        
                @Override
                public boolean hasNext()
                {
                    return index < items.size();
                }
        
                @Override
                public List<T> next()
                {
                    index += maxSize;
                    return items.subList(index - maxSize, Math.min(index, items.size()));
                }
            };
        };
    }
    /**
     * An immutable map with exactly the keys false and true; get, containsKey and the rest come
     * from AbstractMap scanning these two entries, put throws UnsupportedOperationException, and
     * values may be null.
     */
    static final class Partition<T> extends AbstractMap<Boolean, T>
    {
        final T forTrue;

        final T forFalse;

        public Partition(T forTrue, T forFalse)
        {
            this.forTrue = forTrue;
            this.forFalse = forFalse;
        }

        @Override
        public Set<Entry<Boolean, T>> entrySet()
        {
            return new AbstractSet<Entry<Boolean, T>>() {
                @Override
                public Iterator<Entry<Boolean, T>> iterator()
                {
                    // Entries are built afresh on each iterator call, false first, so iteration
                    // order is always false then true.
                    Entry<Boolean, T> falseEntry = new SimpleImmutableEntry<>(false, forFalse);
                    Entry<Boolean, T> trueEntry = new SimpleImmutableEntry<>(true, forTrue);

                    return asList(falseEntry, trueEntry).iterator();
                }

                @Override
                public int size()
                {
                    return 2;
                }
            };
        }
    }

    public static <T> Map<Boolean, T> createPartition(T trueList, T falseList)
    {
        return new Partition<>(trueList, falseList);
    }

    public final static <R> Map<Boolean, List<R>> partition(List<R> list, Predicate<? super R> predicate)
    {
        if (list == null || list.size() == 0) {
            // For null or empty input both keys are still present, each mapped to an empty
            // immutable list rather than being absent.
            return new Partition<>(Collections.emptyList(), Collections.emptyList());
        }
        final ArrayList<R> trueList = new ArrayList<>();
        final ArrayList<R> falseList = new ArrayList<>();
        for (R r : list) {
            if (predicate.test(r)) {
                trueList.add(r);
            }
            else {
                falseList.add(r);
            }
        }
        // Trimming drops spare capacity; element order in each list follows the input.
        trueList.trimToSize();
        falseList.trimToSize();

        return new Partition<>(trueList, falseList);
    }

    public final static <T> float[] mapToFloat(List<T> list, ToDoubleFunction<? super T> map)
    {
        if (list == null || list.size() == 0) {
            return new float[0];
        }
        float l[] = new float[list.size()];
        int i = 0;
        for (T r : list) {
            // Each double from map is narrowed to float, losing precision beyond about seven
            // significant digits; the list's iteration order fixes the array order.
            l[i++] = (float) map.applyAsDouble(r);
        }
        return l;
    }

    public final static <T, R> List<R> mapNoNulls(Collection<T> list, Function<? super T, ? extends R> map)
    {
        if (list == null || list.size() == 0) {
            return Collections.emptyList();
        }
        final ArrayList<R> l = new ArrayList<R>();
        for (T t : list) {
            // Null elements are skipped without calling map, and null results are dropped, so the
            // output may be shorter than the input and positions do not line up.
            if (t != null) {
                R r = map.apply(t);
                if (r != null) {
                    l.add(r);
                }
            }
        }
        l.trimToSize();
        return l;
    }

    public final static <T, R> List<R> map(Collection<T> list, Function<? super T, ? extends R> map)
    {
        if (list == null || list.size() == 0) {
            return Collections.emptyList();
        }
        final ArrayList<R> l = new ArrayList<R>();
        for (T t : list) {
            // A null element stays null at the same index, so output lines up one to one with
            // input and map never receives null.
            if (t == null) {
                l.add(null);
            }
            else {
                l.add(map.apply(t));
            }
        }
        l.trimToSize();
        return l;
    }

    public final static <R> Optional<R> findFirst(List<R> list, Predicate<? super R> predicate)
    {
        if (list == null || list.size() == 0) {
            return Optional.empty();
        }
        for (R r : list) {
            if (predicate.test(r)) {
                // Optional.of throws NullPointerException if the first matching element is null.
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    public final static <T, K, V> Map<K, V> asMap(Collection<T> list, Function<? super T, ? extends K> key,
            Function<? super T, ? extends V> value)
    {
        if (list == null || list.size() == 0) {
            return Collections.emptyMap();
        }
        final HashMap<K, V> m = new HashMap<K, V>();
        for (T r : list) {
            if (r != null) {
                // Null elements are skipped; for duplicate keys HashMap.put keeps the value from
                // the later element, and a null key is allowed.
                m.put(key.apply(r), value.apply(r));
            }
        }
        return m;
    }
    public final static <T, K> Map<K, T> asMap(Collection<? extends T> list, Function<? super T, ? extends K> key)
    {
        // Each element becomes its own value, keyed by the result of key.
        return asMap(list, key, Function.identity());
    }

    public final static <R> R[] filter(R[] list, Predicate<? super R> predicate)
    {
        List<R> l = filter(Arrays.asList(list), predicate);
        // The match count and the component type of the input's runtime class are passed to
        // MArrays.newArray to make the target array for toArray.
        return l.toArray(MArrays.newArray(list.getClass().getComponentType(), l.size()));
    }
    
    public static <T, R> R[] map(T[] input, Function<? super T,? extends R> closure, IntFunction<R[]> arraySupplier) {
        // The output array comes from arraySupplier sized to input.length, for example
        // String[]::new; null elements are passed to closure as they are.
        R[] output = arraySupplier.apply(input.length);
        for (int i = 0; i < input.length; i++) {
            output[i] = closure.apply(input[i]);
        }
        return output;
    }

    public final static <R> List<R> filter(List<R> list, Predicate<? super R> predicate)
    {
        if (list == null || list.size() == 0) {
            return Collections.emptyList();
        }
        // Unlike the empty case, a non-empty input yields a mutable ArrayList, even when nothing
        // matched.
        final List<R> l = new ArrayList<>();
        for (R r : list) {
            if (predicate.test(r)) {
                l.add(r);
            }
        }
        return l;
    }

    public final static <T> BigDecimal sum(Collection<T> list, Function<? super T, BigDecimal> extractor)
    {
        // A null list, null elements and null extracted values all add nothing, so the result
        // falls back to zero instead of failing; summing 1.5, null and 2.25 gives 3.75.
        BigDecimal total = BigDecimal.ZERO;
        if (list == null) {
            return total;
        }
        for (T t : list) {
            if (t != null) {
                BigDecimal v = extractor.apply(t);
                if (v != null) {
                    total = total.add(v);
                }
            }
        }
        return total;
    }

    
    public static <T> BinaryOperator<Map<Boolean, T>> reduce(BinaryOperator<T> accumilator)
    {
        // Combines two Boolean-keyed maps slot by slot, so it can serve as a stream combiner for
        // partial partitions; a map lacking a key passes null for that side to accumulator.
        return (a, b) -> {
            T forTrue = accumilator.apply(a.get(true), b.get(true));
            T forFalse = accumilator.apply(a.get(false), b.get(false));

            return new Partition<>(forTrue, forFalse);
        };
    }

    public static <T> Map<Boolean, T> reduce(Map<Boolean, T> a, Map<Boolean, T> b, BinaryOperator<T> accumilator)
    {
        // Applies the combiner from the single-argument reduce once, to a and b.
        return reduce(accumilator).apply(a, b);
    }

    public static <T, C extends Collection<T>> C join(Supplier<C> create, Collection<T> a, Collection<T> b)
    {
        // a's elements go in before b's; with a Set supplier duplicates collapse, while with a
        // List they are kept.
        C c = create.get();
        c.addAll(a);
        c.addAll(b);
        return c;
    }

    public static <T, C extends Collection<T>> BinaryOperator<C> join(Supplier<C> create)
    {
        // Same result as the three-argument join, packaged as a BinaryOperator; a new collection
        // is made per call, so neither argument is modified.
        return (a, b) -> {
            C c = create.get();
            c.addAll(a);
            c.addAll(b);
            return c;
        };
    }

    public static <K, V> Map<K, V> mergeWithReduce(BinaryOperator<V> reduce, Map<K, V> a, Map<K, V> b, V defaultValue)
    {

        // Keys from both maps are united so a key present in only one map still appears in the
        // result.
        Set<K> keys = new HashSet<>();

        keys.addAll(a.keySet());
        keys.addAll(b.keySet());

        HashMap<K, V> result = new HashMap<>();

        for (K k : keys) {
            V aValue = a.get(k);
            V bValue = b.get(k);
            // A missing or null value is replaced by defaultValue and reduce is still applied:
            // with addition, default 0, a = {x=2} and b = {x=3, y=4}, the result is {x=5, y=4}.
            if (aValue == null)
                aValue = defaultValue;
            if (bValue == null)
                bValue = defaultValue;
            V reducedValue = reduce.apply(aValue, bValue);
            result.put(k, reducedValue);
        }
        return result;
    }


    /**
     * Combines two lists into a single list, using the supplied binary operation to do
     * so. The Lists must be the same size to guarantee consistent results.
     * 
     * @param x
     *            First set of data
     * @param y
     *            Second set of data
     * @param reduce
     *            Rule for combining the two sets of data
     * @return List with the output
     * @throws IllegalArgumentException
     *             if x and y are different sizes
     */
    public static <X, Y, R> List<R> combine(List<X> x, List<Y> y, BiFunction<X, Y, R> reduce)
    {
        // Elements are paired by index: x = [1, 2], y = [10, 20] and addition give [11, 22];
        // get(i) is used, so a linked list is walked again for each element.
        if (x.size() != y.size()) {
            throw new IllegalArgumentException("Bot\th lists must be the same size");
        }
        final int size = x.size();
        final List<R> r = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            r.add(reduce.apply(x.get(i), y.get(i)));
        }
        return r;
    }

    /**
     * Fixed-size list backed by the varargs array: set works, while add and remove throw
     * UnsupportedOperationException.
     */
    @SafeVarargs
    public final static <T> List<T> asList(T... a)
    {
        return Arrays.asList(a);
    }

    public final static <T> List<T> add(List<T> l, T i)
    {
        // An empty l yields an immutable singleton, otherwise a mutable copy with i appended; l
        // itself is never changed.
        if (l.isEmpty()) {
            return Collections.singletonList(i);
        }
        else {
            final List<T> j = new ArrayList<>(l);
            j.add(i);
            return j;
        }
    }

    public final static <T> List<T> cons(T i, List<T> l)
    {
        // Works like add, but i goes to index 0, shifting the copied elements right by one.
        if (l.isEmpty()) {
            return Collections.singletonList(i);
        }
        else {
            final List<T> j = new ArrayList<>(l);
            j.add(0, i);
            return j;
        }
    }

    @SafeVarargs
    public final static <T> List<T> addAll(List<T> l, T... i)
    {
        // Always returns a new mutable ArrayList with l's elements followed by those of i, even
        // when both are empty.
        final List<T> il = Arrays.asList(i);
        final List<T> j = new ArrayList<>(l);
        j.addAll(il);

        return j;
    }



}

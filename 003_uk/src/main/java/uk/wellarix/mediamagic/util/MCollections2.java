/*
 * Collection helpers that build lists from varargs, merge maps with a reducer, and filter, map,
 * sum, index or split collections and arrays. Many list and map helpers treat a null or empty
 * input as empty and return an immutable empty result then, and otherwise a fresh ArrayList or
 * HashMap the caller owns. partition builds its result through createPartition, whose Partition
 * map holds exactly the keys false and true, and toSpliterator adapts an Enumeration so it can
 * feed a stream.
 */
package uk.wellarix.mediamagic.util;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import uk.wellarix.mediamagic.core.utils.MArrays;

public class MCollections2 {

    /**
     * Simple utility for taking a varargs and wrapping them as a List object.
     * @param <T>
     * @param items
     * @return 
     */
    @SafeVarargs
    public final static <T> List<T> asList(T... items) {
        // Arrays.asList is backed by the varargs array and fixed in size, so set works but add or
        // remove throws UnsupportedOperationException.
        return Arrays.asList(items);
    }    
    
    /**
     * Simple utility for taking a varargs and wrapping them as an ObservableList object.
     * @param <T>
     * @param items
     * @return 
     */
    @SafeVarargs
    public final static <T> ObservableList<T> observableList(T... items) {
        // The observable list wraps a fixed-size Arrays.asList view, so listeners see set calls
        // but adding or removing elements throws UnsupportedOperationException.
        return FXCollections.observableList(Arrays.asList(items));
    }    

    /**
     * Merges to maps together applying a reducing function in any case where the same Key is
     * applied to both maps.
     *
     * @param <K>
     * @param <V>
     * @param reduce The <b>associative</b> reduction function to apply
     * @param a    The first map for merging
     * @param b    The second map for merging
     */
    public static <K, V> Map<K, V> mergeWithReduce(BinaryOperator<V> reduce, Map<K, V> a, Map<K, V> b) {
        // A fresh HashMap receives the merge, so neither input map is changed.
        return mergeWithReduce(reduce, a, b, new HashMap<>());
    }

    public static <K, V> Map<K, V> mergeWithReduce(BinaryOperator<V> reduce, Map<K, V> a, Map<K, V> b, Map<K, V> result) {
        // Every entry of a is copied first, nulls included; entries already in result survive only
        // where a lacks their key.
        result.putAll(a);

        for (Map.Entry<K, V> e : b.entrySet()) {
            // A null value in b never overrides or reduces anything. For a = {x=1}, b = {x=2, y=3}
            // and an adding reducer the result is {x=3, y=3}.
            if (null != e.getValue()) {
                V aVal = result.get(e.getKey());
                // A key missing from result, or mapped to null there, takes b's value without
                // calling reduce.
                if (null == aVal) {
                    result.put(e.getKey(), e.getValue());
                } else {
                    V reducedValue = reduce.apply(aVal, e.getValue());
                    // A null reduction leaves a's value in place rather than removing the key.
                    if (null != reducedValue) {
                        result.put(e.getKey(), reducedValue);
                    }
                }
            }
        }

        return result;
    }
    
    public final static <T> BigDecimal sum(Collection<T> list, Function<? super T, BigDecimal> extractor) {
        // A null list, null elements and null extracted values add nothing, so empty input gives
        // BigDecimal.ZERO; values 1.50 and 2.25 with a null between sum to 3.75.
        BigDecimal total = BigDecimal.ZERO;
        if (null != list) {
            for (T t : list) {
                if (null == t) continue;
                BigDecimal v = extractor.apply(t);
                if (null == v) continue;
                total = total.add(v);
            }
        }
        return total;
    }

    public final static <R> List<R> filter(
            List<R> list, 
            Predicate<? super R> predicate) {
        
        // The shortcut result is immutable, while the normal path returns a new mutable ArrayList
        // in input order; the predicate is also called on null elements.
        if ((null == list) || (list.size() == 0)) return Collections.emptyList();
        
        List<R> l = new ArrayList<>();
        for (R r : list) {
            if (predicate.test(r)) l.add(r);
        }
        return l;
    }
    
    public final static <R> R[] filter(
            R[] list, 
            Predicate<? super R> predicate) {
        
        // Reuses the list filter through a fixed-size view over the array, so a null array throws
        // rather than giving an empty result.
        List<R> l = filter(Arrays.asList(list), predicate);
        
        // MArrays.newArray is given the input's runtime component type and the match count, and
        // toArray fills the array it returns.
        return l.toArray((R[]) MArrays.newArray(list.getClass().getComponentType(), l.size()));
    }   
    
    public final static <T, K> Map<K, T> asMap(Collection<T> list, Function<? super T, ? extends K> key) {
        return asMap(list, key, Function.identity());
    }
    
    public final static <T, K, V> Map<K, V> asMap(
            Collection<T> list,
            Function<? super T, ? extends K> key,
            Function<? super T, ? extends V> value) {
        
        // Null or empty input gives an immutable empty map.
        if ((null == list) || (list.size() == 0)) return Collections.emptyMap();
        
         HashMap<K, V> m = new HashMap<>();
        for (T r : list) {
            // Null elements are skipped, and on duplicate keys the later element wins because put
            // replaces; items a, b, a2 keyed to 1, 2, 1 give {1=a2, 2=b}.
            if (null != r) m.put(key.apply(r), value.apply(r));
        }
        return m;
    }    
    
    public final static <R> Optional<R> findFirst(
            List<R> list, 
            Predicate<? super R> predicate) {
        
        // Stops at the first element in iteration order that passes the predicate; no match, null
        // or empty input give Optional.empty.
        if ((null == list) || (list.size() == 0)) return Optional.empty();
        
        for (R r : list) {
            if (predicate.test(r)) return Optional.of(r);
        }
        return Optional.empty();
    }    
    
    public static<T, R> R[] map(T[] input, Function<? super T, ? extends R> closure, IntFunction<R[]> arraySupplier) {
        // The supplier is asked for an array of input.length slots, and slot i receives closure
        // applied to input[i], null elements included.
        R[] output = arraySupplier.apply(input.length);
        
        for (int i = 0; i < input.length; ++i) {
            output[i] = closure.apply(input[i]);
        }
        
        return output;
    }
    
    public final static <T, R> List<R> map(Collection<T> list, Function<? super T, ? extends R> map) {
        if ((null == list) || (list.size() == 0)) return Collections.emptyList();
        
        ArrayList<R> l = new ArrayList<>();
        for (T r : list) {
            // Null elements map to null without calling the function, so output positions line up
            // with input positions.
            if(r == null) l.add(null);
            else l.add(map.apply(r));
        }
        l.trimToSize();
        return l;
    }
    
    public final static <T, R> List<R> mapNoNulls(Collection<T> list, Function<? super T, ? extends R> map) {
        if ((null == list) || (list.size() == 0)) return Collections.emptyList();
        
        ArrayList<R> l = new ArrayList<>();
        for (T t : list) {
            // Null inputs and null results are both dropped, so the output can be shorter than the
            // input.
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
    
    public final static <T> float[] mapToFloat(List<T> list, ToDoubleFunction<? super T> map) {
        if ((null == list) || (list.size() == 0)) return new float[]{};
        float[] l = new float[list.size()];
        
        int i = 0;
        for (T r : list) {
            // Each double is narrowed to float, so 0.1 becomes the nearest float and values beyond
            // float range become infinity; null elements reach the function unchanged.
            l[i++] = (float) map.applyAsDouble(r);
        }
        return l;
    }     

    
    public final static <R> Map<Boolean, List<R>> partition(
            List<R> list,
            Predicate<? super R> predicate) {
        
        // Empty input still yields both keys, each mapped to an immutable empty list.
        if ((null == list) || (list.size() == 0)) return createPartition(Collections.emptyList(), Collections.emptyList());
        
        ArrayList<R> trueList = new ArrayList<>(), falseList = new ArrayList<>();
        
        for (R r : list) {
            // Each element lands in exactly one of the two lists, keeping input order within each.
            if (predicate.test(r)) trueList.add(r);
            else falseList.add(r);
        }
        
        trueList.trimToSize();
        falseList.trimToSize();
        
        return createPartition(trueList, falseList);
    }
    
    /**
     * T may be any type, not only lists; both values are stored as given.
     */
    public static <T> Map<Boolean, T> createPartition(T trueList, T falseList) {
        return new Partition<>(trueList, falseList);
    }
    
    /**
     * A two-key map whose lookups come from AbstractMap scanning entrySet; AbstractMap.put throws
     * UnsupportedOperationException, so put cannot change it.
     */
    static final class Partition<T>
        extends AbstractMap<Boolean, T>
        implements Map<Boolean, T> {
        final T forTrue;
        final T forFalse;

        Partition(T forTrue, T forFalse) {
            this.forTrue = forTrue;
            this.forFalse = forFalse;
        }

        @Override
        public Set<Entry<Boolean, T>> entrySet() {
            return new AbstractSet<Entry<Boolean,T>>() {
                @Override
                public Iterator<Entry<Boolean, T>> iterator() {
                    // Each call builds fresh immutable entries, listing false before true.
                    Entry<Boolean, T> falseEntry = new SimpleImmutableEntry<>(false, forFalse);
                    Entry<Boolean, T> trueEntry = new SimpleImmutableEntry<>(true, forTrue);
                    return Arrays.asList(falseEntry, trueEntry).iterator();                        
                }

                @Override
                public int size() {
                    return 2;
                }
            };
        }

    }
    
    public static <T> Spliterator<T> toSpliterator(final Enumeration<T> e) {
        // Wraps the Enumeration in an Iterator and reports ORDERED with unknown size, so a stream
        // reads the elements once in enumeration order; remove is unsupported.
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
    

}

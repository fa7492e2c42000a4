/*
 * Creates an object with a supplier, then applies consumers to it in argument order; the static
 * helpers make consumers that set a value, add to or put into a collection the object already
 * holds, or fill a value only when it is null. An ifNull step for a field must come before add or
 * put on it, or requireNonNull throws.
 */
package uk.wellarix.mediamagic.common.util.builder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class ObjectBuilder<T> {

    @SafeVarargs
    public static <T> T build(Supplier<T> create, Consumer<T>... builders) {
        T o = create.get();
        for ( Consumer<T> builder : builders) {
            builder.accept(o);
        }
        return o;
    }

    public static <T, P> Consumer<T> set(BiConsumer<T, P> setter, P arg) {
        return obj -> {
            setter.accept(obj, arg);
        };
    }

    /**
     * The args array is captured once, so each run of the returned consumer adds the same elements
     * again.
     */
    public static <P, T> Consumer<T> add(Function<T, ? extends Collection<P>> get, P... args) {
        return obj -> {
            Collection<P> list = get.apply(obj);
             Objects.requireNonNull(list,"The collection is null, perhaps you have not set an empty collection on this field yet?");
            list.addAll(Arrays.asList(args));
        };
    }
    public static <T, K, V, M extends Map<K, ? super V>> Consumer<T> put(Function<T, M> get, K key, V value) {
        return obj -> {
            M map = get.apply(obj);
            Objects.requireNonNull(map,"The map is null, perhaps you have not set an empty collection on this field yet?");
            map.put(key, value);
        };
    }
    /**
     * The create supplier is called only when the getter returns null, so an existing value is
     * kept.
     */
    public static <T, P> Consumer<T> ifNull(Function<T, P> get, BiConsumer<T, P> setter, Supplier<P> create) {
        return obj -> {            
            if (get.apply(obj) == null) {
                setter.accept(obj, create.get());
            }
        };


    }
}

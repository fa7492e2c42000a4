package uk.wellarix.mediamagic.util;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import javafx.beans.value.ObservableValue;
import javafx.util.Callback;

public class Closures {
    
    /**
     * Returns a function that casts its argument to cls. Null passes through as null, and a value
     * of another type throws ClassCastException.
     */
    public static <T, R> Function<R, T> cast(Class<T> cls) {
        return (Function<R, T>) obj -> {
            if (null == obj) return null;
            return cls.cast(obj);
        };
    }
    
    /**
     * Calls getter once. A null result, or a NullPointerException thrown anywhere inside it, gives
     * an empty Optional. Other exceptions still propagate.
     */
    public static <S> Optional<S> resolve(Supplier<S> getter) {
        try {
            return Optional.ofNullable(getter.get());
        } catch (NullPointerException e) {
            return Optional.empty();
        }
    }    
    
    /**
     * A null input, a null result and a NullPointerException inside getter all yield nullValue, so
     * the returned function never returns null unless nullValue is null.
     */
    public static <P, R> Function<P, R> nullsTo(Function<P, R> getter, R nullValue) {
        return x -> {
            try {
                if (null == x) return nullValue;
                R value = getter.apply(x);
                return null == value ? nullValue : value;
            } catch (NullPointerException e) {
                return nullValue;
            }
        };
    }
    
    /**
     * An int result cannot be null, so only a null input or a NullPointerException inside getter
     * gives nullValue.
     */
    public static <T> ToIntFunction<T> nullsToInt(ToIntFunction<T> getter, int nullValue) {
        return x -> {
            try {
                if (null == x) return nullValue;
                return getter.applyAsInt(x);
            } catch (NullPointerException e) {
                return nullValue;
            }
        };
    }
    
    /**
     * Eager form of nullsTo: getter runs now rather than when a returned function is applied.
     */
    public static <P> P nullsTo(Supplier<P> getter, P nullValue) {
        try {
            P value = getter.get();
            return null == value ? nullValue : value;
        } catch (NullPointerException e) {
            return nullValue;
        }
    }
    
    /**
     * post always receives main's result, including null, so post must cope with null if main can
     * return it.
     */
    public static <P, R> Callback<P, R> wrap(Callback<P, R> main, UnaryOperator<R> post) {
        return (Callback<P, R>) (p) -> {
            return post.apply(main.call(p));
        };
    }
    
    /**
     * Composes to closures into 1. If f and g are closures then the returned closure
     * will perform f(g(x));
     * @param <X> The input type of the closure.
     * @param <R> The intermediate return type of the first closure
     * @param <S> The final return type of the composed closure
     * @param f The second closure to be applied
     * @param g The first closure to be applied
     * @return Returns a closure wrapping f(g(x))
     */
    public static <X, R, S> Function<X, S> compose (Function<R, S> f, Function<X, R> g) {
        return f.compose(g);
    }
    /**
     * Composes to closures into 1. If f and g are closures then the returned closure
     * will perform g(f(x));
     * @param <X> The input type of the closure.
     * @param <R> The intermediate return type of the first closure
     * @param <S> The final return type of the composed closure
     * @param f The first closure to be applied
     * @param g The second closure to be applied
     * @return Returns a closure wrapping g(f(x))
     */
    public static <X, R, S> Function<X, S> follows (Function<X, R> f, Function<R, S> g) {
        return f.andThen(g);
    }
    
    
    public static <S> UnaryOperator<S> follows(UnaryOperator<S> f, UnaryOperator<S> g) {
        return x -> g.apply(f.apply(x));
    }

    
    /**
     * The closure's result is the single argument to String.format, e.g. format "%03d" with a
     * result of 7 gives "007".
     */
    public static <T, R> Function<T, String> format(Function<T, R> closure, String format) {
        return x -> String.format(format, closure.apply(x));
    }
    
    /**
     * Safely access a value from an Object, allowing for nulls to short circuit the call.
     */
    public static <T, R> R guardedValue(T support, Function<T, R> closure, R defaul) {
        return null == support ? defaul : closure.apply(support);
    }
    
    /**
     * A null property and a property holding null both give defaul. The closure only ever sees a
     * non-null value.
     */
    public static <T, R> R guarded(ObservableValue<T> prop, Function<T, R> closure, R defaul) {
        T support = null == prop ? null : prop.getValue();
        return null == support ? defaul : closure.apply(support);
    }


}

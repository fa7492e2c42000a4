/*
 * Single-argument functions that may throw checked exceptions, with compose to put a step in front
 * and bind to adapt one into a Function returning an already completed CompletableFuture.
 */
package uk.wellarix.mediamagic.common.concurrent.functions;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

@FunctionalInterface
public interface BgFunction<T, R> {
    R apply(T t) throws Exception;

    /**
     * The returned supplier calls get first and feeds its result to apply; an exception from
     * either step propagates unchanged.
     */
    default BgSupplier<R> compose(final Callable<T> get) {
        return () -> apply(get.call());
    }

    default <S> BgFunction<S, R> compose(final BgFunction<S, T> get) {
        return s -> apply(get.apply(s));
    }

    /**
     * Any Throwable, Errors included, is captured in the future rather than thrown, and nothing
     * runs asynchronously.
     */
    static <T, U> Function<T, CompletableFuture<U>> bind(final BgFunction<T, U> f) {
        return (t) -> {
            try {
                return CompletableFuture.completedFuture(f.apply(t));
            } catch (final Throwable e) {
                final CompletableFuture<U> c = new CompletableFuture<>();
                c.completeExceptionally(e);
                return c;
            }
        };
    }
}

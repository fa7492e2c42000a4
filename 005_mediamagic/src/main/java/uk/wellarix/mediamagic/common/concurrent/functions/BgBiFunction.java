/*
 * Two-argument functions that may throw checked exceptions, with andThen to pipe the result
 * through a BgFunction and bind to adapt one into a BiFunction returning a CompletableFuture.
 */
package uk.wellarix.mediamagic.common.concurrent.functions;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

@FunctionalInterface
public interface BgBiFunction<T, S, R> {
    R apply(T t, S s) throws Exception;

    default <C> BgBiFunction<T, S, C> andThen(final BgFunction<R, C> get) {
        return (t, s) -> get.apply(apply(t, s));
    }

    /**
     * The wrapped function runs on the calling thread at call time; the returned future is already
     * complete, holding either the value or any Throwable thrown.
     */
    static <S, T, U> BiFunction<S, T, CompletableFuture<U>> bind(final BgBiFunction<S, T, U> f) {
        return (t, s) -> {
            try {
                return CompletableFuture.completedFuture(f.apply(t, s));
            } catch (final Throwable e) {
                final CompletableFuture<U> c = new CompletableFuture<>();
                c.completeExceptionally(e);
                return c;
            }
        };
    }
}

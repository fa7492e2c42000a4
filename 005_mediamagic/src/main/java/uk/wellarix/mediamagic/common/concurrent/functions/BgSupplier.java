/*
 * A supplier that may throw checked exceptions; bind turns it into a Supplier whose every call
 * runs it at once and returns a future already completed with the value or the thrown Throwable.
 */
package uk.wellarix.mediamagic.common.concurrent.functions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

@FunctionalInterface
public interface BgSupplier<T> {
    T call() throws Exception;

    static <U> Supplier<CompletableFuture<U>> bind(final BgSupplier<U> f) {
        return () -> {
            try {
                return CompletableFuture.completedFuture(f.call());
            } catch (final Throwable e) {
                final CompletableFuture<U> c = new CompletableFuture<>();
                c.completeExceptionally(e);
                return c;
            }
        };
    }
}

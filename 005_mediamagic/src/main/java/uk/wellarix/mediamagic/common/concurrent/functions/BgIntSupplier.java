/*
 * An int supplier that may throw checked exceptions, whose bind runs it immediately and returns a
 * CompletableFuture<Integer> completed with the boxed value or with the Throwable thrown.
 */
package uk.wellarix.mediamagic.common.concurrent.functions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

@FunctionalInterface
public interface BgIntSupplier {

    int callAsInt() throws Exception;

    static <U> Supplier<CompletableFuture<Integer>> bind(final BgIntSupplier f) {
        return () -> {
            try {
                return CompletableFuture.completedFuture(f.callAsInt());
            } catch (final Throwable e) {
                final CompletableFuture<Integer> c = new CompletableFuture<>();
                c.completeExceptionally(e);
                return c;
            }
        };
    }

}

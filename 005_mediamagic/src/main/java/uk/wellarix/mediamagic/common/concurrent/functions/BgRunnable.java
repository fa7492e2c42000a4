/*
 * A runnable that may throw checked exceptions, adapted by bind into a Function returning an
 * already completed CompletableFuture<Void>.
 */
package uk.wellarix.mediamagic.common.concurrent.functions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

@FunctionalInterface
public interface BgRunnable {
    void run() throws Exception;

    /**
     * The function's argument is ignored, so the runnable can be slotted into a chain that passes
     * a value along, such as thenCompose.
     */
    static <T> Function<T, CompletableFuture<Void>> bind(final BgRunnable f) {
        return (t) -> {
            try {
                f.run();
                return CompletableFuture.completedFuture(null);
            } catch (final Throwable e) {
                final CompletableFuture<Void> c = new CompletableFuture<>();
                c.completeExceptionally(e);
                return c;
            }
        };
    }
}

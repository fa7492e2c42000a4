/*
 * Consumers that may throw checked exceptions, with bind to adapt one into a Function yielding a
 * completed CompletableFuture<Void>, and a WithProgress variant whose single-argument consume
 * delegates to a two-argument one.
 */
package uk.wellarix.mediamagic.common.concurrent.functions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import uk.wellarix.mediamagic.common.concurrent.IProgress;

public interface BgConsumer<T> {
    void consume(T t) throws Exception;

    /**
     * Runs the consumer at once on the calling thread; a thrown Throwable becomes an exceptionally
     * completed future instead of propagating.
     */
    static <T> Function<T, CompletableFuture<Void>> bind(final BgConsumer<T> f) {
        return (t) -> {
            try {
                f.consume(t);
                return CompletableFuture.completedFuture(null);
            } catch (final Throwable e) {
                final CompletableFuture<Void> c = new CompletableFuture<>();
                c.completeExceptionally(e);
                return c;
            }
        };
    }

    public interface WithProgress<T> extends BgConsumer<T> {
        void consume(IProgress progress, T t) throws Exception;

        /**
         * Lets progress-aware consumers be used where a plain BgConsumer is expected, passing a
         * new IProgress.Null on each call.
         */
        @Override
        default void consume(final T t) throws Exception {
            this.consume(new IProgress.Null(), t);
        }
    }
}

/*
 * Runs the result methods of a FinisherBase on an executor instead of the calling thread, and
 * returns each result as a CompletableFuture. Every public method passes one finisher call to
 * runLater, which submits it and completes the future with its value or its exception. Methods
 * whose finisher result is an Optional unwrap it, so an empty result completes the future with
 * null. The same finisher is shared by every call, so several futures from one instance run the
 * same query separately.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import uk.wellarix.mediamagic.core.data.Pair;

public class FinishLater {

    private final FinisherBase finisher;
    private final Executor executor;

    public FinishLater(FinisherBase finisher, Executor executor) {
        this.finisher = finisher;
        this.executor = executor;
    }

    /**
     * Without an explicit executor the work runs on the common ForkJoinPool.
     */
    public FinishLater(FinisherBase finisher) {
        this(finisher, ForkJoinPool.commonPool());
    }

    /**
     * The future is completed by hand inside the submitted task, so a checked exception thrown by
     * call, such as an SQLException, reaches the caller as exceptional completion rather than
     * being lost in the executor.
     */
    protected <T> CompletableFuture<T> runLater(Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                result.complete(call.call());
            }
            catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }

    public CompletableFuture<Boolean> exists() {
        return runLater(() -> finisher.exists());
    }

    public <T> CompletableFuture<T> asScalar() {
        // orElse(null) turns an empty Optional into a future that completes with null, so callers
        // must check for null rather than for an empty Optional.
        return runLater(() -> finisher.<T>asScalar().orElse(null));
    }

    public CompletableFuture<String> asString() {
        return runLater(() -> finisher.asString().orElse(null));
    }

    public <E extends Enum<E>> CompletableFuture<Map<E, Object>> asRowMap(Class<E> enumType) {
        return runLater(() -> finisher.asRowMap(enumType));
    }

    public CompletableFuture<Map<String, Object>> asRowMap() {
        return runLater(() -> finisher.asRowMap());
    }

    public <K, V> CompletableFuture<Map<K, V>> asMap() {
        return runLater(() -> finisher.asMap());
    }

    public <L, R> CompletableFuture<List<Pair<L, R>>> asPairs() {
        return runLater(() -> finisher.asPairs());
    }

    public <T> CompletableFuture<List<T>> asList() {
        return runLater(() -> finisher.asList());
    }

    public <T> CompletableFuture<List<T>> asList(Class<T> cls) {
        return runLater(() -> finisher.asList(cls));
    }

    public <T> CompletableFuture<List<T>> asList(FinisherBase.FinisherFunction<T> finisherFunction) {
        return runLater(() -> finisher.asList(finisherFunction));
    }

    public CompletableFuture<List<Object[]>> asTable() {
        return runLater(() -> finisher.asTable());
    }

    public <T> CompletableFuture<T> as(Class<T> cls) {
        return runLater(() -> finisher.as(cls).orElse(null));
    }

}

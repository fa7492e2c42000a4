package uk.wellarix.mediamagic.fx.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.WritableValue;

/**
 * This class extends a CompletableFuture with special methods to allow easy
 * access to the Application thread. This is useful when writing UI code that is
 * doing chained asynchronous processing.
 *
 * For most of the methods below, the only difference is UI in the name. This
 * important distinction means the invoked methods are run on the Application
 * thread.
 *
 * @param <T> The type of the returned object
 */
public class MFuture<T> extends CompletableFuture<T> {

    /**
     * Even a future already complete on the FX thread runs its UI stages on a later pulse, never
     * inline.
     */
    private static final Executor UI = Platform::runLater;

    /**
     * Return a completed MFuture.
     *
     * @param <T>
     * @param value
     * @return MFuture with the value already assigned
     */
    public static <T> MFuture<T> completedFuture(T value) {
        // Hides the static CompletableFuture.completedFuture so callers get an MFuture with the UI
        // methods.
        MFuture<T> f = new MFuture<>();
        f.complete(value);
        return f;
    }

    public CompletableFuture<Void> thenAcceptUI(Consumer<? super T> action) {
        // These return plain CompletableFuture, so the UI variants are not available on the next
        // link of a chain.
        return super.thenAcceptAsync(action, UI);
    }

    public <U> CompletableFuture<U> thenApplyUI(Function<? super T, ? extends U> fn) {
        return super.thenApplyAsync(fn, UI);
    }

    public <U> CompletableFuture<U> thenComposeUI(Function<? super T, ? extends CompletableFuture<U>> fn) {
        return super.thenComposeAsync(fn, UI);
    }

    public CompletableFuture<Void> thenRunUI(Runnable action) {
        return super.thenRunAsync(action, UI);
    }

    public CompletableFuture<Void> thenSetUI(WritableValue<? super T> value) {
        // The value is set on the FX thread, as JavaFX properties bound to the scene require.
        return super.thenAcceptAsync(value::setValue, UI);
    }

    public CompletableFuture<T> whenCompleteUI(BiConsumer<? super T, ? super Throwable> action) {
        return super.whenCompleteAsync(action, UI);
    }

}

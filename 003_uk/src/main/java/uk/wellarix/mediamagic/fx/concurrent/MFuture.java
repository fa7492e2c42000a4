/*
 * Extends CompletableFuture with "UI" continuations that run their callbacks on the JavaFX
 * application thread, each by delegating to the matching async method with an executor that hands
 * work to Platform.runLater. callAsync runs a Callable on a given executor and completes the
 * returned future with its result or throwable. The continuations return plain CompletableFuture
 * stages, so the UI variants are available only on the MFuture itself.
 */
package uk.wellarix.mediamagic.fx.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.WritableValue;

public class MFuture<T> extends CompletableFuture<T> {
	
	
	/**
	 * Each submitted runnable is queued with Platform.runLater and runs later on the FX thread.
	 */
	private final static Executor UI = Platform::runLater;
	
	public static <T> MFuture<T> completedFuture(T value) {
        MFuture<T> f = new MFuture<>();
        f.complete(value);
        return f;
    }
	
	public static <T> MFuture<T> callAsync(Callable<T> call, Executor exec) {
		MFuture<T> f = new MFuture<>();
		
		// Catching Throwable means errors as well as exceptions complete the future exceptionally,
		// so waiters are never left pending by a failed call.
		exec.execute( () -> {
				try {
					f.complete(call.call());
				} catch (Throwable e) {
					f.completeExceptionally(e);
				}
			});
		
		return f;
	}
	
	public CompletableFuture<Void> thenAcceptUI(Consumer<? super T> action) {
		return super.thenAcceptAsync(action, UI);
	}

	public <U> CompletableFuture<U> thenApplyUI(Function<? super T,? extends U> fn) {
		return super.thenApplyAsync(fn, UI);
	}

	public <U> CompletableFuture<U> thenComposeUI(Function<? super T, ? extends CompletableFuture<U>> fn) {
		return super.thenComposeAsync(fn, UI);
	}

    public CompletableFuture<Void> thenRunUI(Runnable action) {
    	return super.thenRunAsync(action, UI);
	}
    
    /**
     * Writes the result into a JavaFX property on the FX thread, so listeners bound to it see the
     * change there.
     */
    public CompletableFuture<Void> thenSetUI(WritableValue<? super T> value) {
    	return super.thenAcceptAsync(value::setValue, UI);
	}
    
    public CompletableFuture<T> whenCompleteUI(BiConsumer<? super T, ? super Throwable> action) {
    	return super.whenCompleteAsync(action, UI);
	}

}

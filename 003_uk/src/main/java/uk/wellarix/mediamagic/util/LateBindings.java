package uk.wellarix.mediamagic.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.fx.binding.InvalidationObserver;

public class LateBindings {
    
    /**
     * Creates an object binding that used an {@link Executor} to asyncronously resolve.
     * Caution must be used if this is binding to any properties that change in the UI
     * thread; it would not be sensible to put a {@link javafx.application.Platform#runLater(Runnable) } call 
     * into the executor.
     * 
     * @param <T> The type of value.
     * @param e Executor in which to run the background task.
     * @param doInBackground Resolver of this binding
     * @param defaultValue value to feed to the binding whilst running in background.
     * @param dependencies List of observables that if invalidated will result in the background
     * task running again.
     * @return An asynchronously resolved read-only property
     */
    public static <T> ReadOnlyObjectProperty<T> createObjectBinding(
            final Executor e,
            final Callable<T> doInBackground,
            final T defaultValue, 
            final Observable... dependencies) {
        
        ReadOnlyObjectWrapper<T> value = new ReadOnlyObjectWrapper<>();
        
        // On every invalidation the value drops to defaultValue at once. doInBackground then runs
        // on e, and its result is set on the FX thread through Platform.runLater. A failure is
        // logged and restores defaultValue, also on the FX thread.
        InvalidationObserver<SimpleObjectProperty<T>> observer = new InvalidationObserver<>(value, p -> {
            p.set(defaultValue);
            e.execute(() -> {
                try {
                    T v = doInBackground.call();
                    Platform.runLater(() -> {
                        p.set(v);
                    });
                } catch (Exception ex) {
                    MLogger.log(LateBindings.class).error("Evaluating binding", ex);
                    Platform.runLater(() -> {                    
                        p.set(defaultValue);                
                    });
                }
            });
        });

        // Only invalidations of these dependencies start an evaluation.
        for (Observable dependency : dependencies) {
            dependency.addListener(observer);
        }
        
        // Callers get the read-only view, so only the observer above can change the value.
        return value.getReadOnlyProperty();
    }

}

package uk.wellarix.mediamagic.fx.binding;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

/**
 * An invalidation observer that holds its binding through a weak reference. When the binding is collected
 * the observer removes itself from the observable it was notified by.
 * @param <T> the binding to observe. To make sure that the invalidation listener doesn't stand in the way of the
 *            binding being garbage collected, the binding is stored as a WeakReference.
 */
public class InvalidationObserver<T> implements InvalidationListener {

    private final WeakReference<T> ref;

    private final Consumer<T> onInvalidated;

    /**
     * A null binding throws at once. onInvalidated is not checked here, so it must be non-null
     * before the first notification.
     */
    public InvalidationObserver(T binding, Consumer<T> onInvalidated) {
        if (binding == null) {
            throw new NullPointerException("Binding has to be specified.");
        }
        this.onInvalidated = onInvalidated;
        this.ref = new WeakReference<T>(binding);
    }


    @Override
    public void invalidated(Observable observable) {

        // Removal happens only on the first notification after collection, so a stale observer
        // stays registered until the observable next invalidates.
        T binding = ref.get();
        if (binding == null) {
            observable.removeListener(this);
        } else {
            onInvalidated.accept(binding);
        }
    }
}

package uk.wellarix.mediamagic.fx.binding;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;

/**
 * {@link Observable} which is manually fired or bound to others
 */
public class SimpleObservable implements Observable {
    /**
     * Created lazily by ListenerHelper; stays null until the first listener is added, which
     * invalidateNow checks for.
     */
    ListenerHelper<InvalidationListener> helper = null;
    private InvalidationListener listener;
    private WeakInvalidationListener weakListener;
    final boolean runLater;

    /**
     * True while a deferred invalidation is queued and has not run yet.
     */
    private AtomicBoolean skip = new AtomicBoolean(false);

    public SimpleObservable() {
        this(false);
    }

    public SimpleObservable(boolean runLater) {
        this.runLater = runLater;
    }

    @Override
    public void addListener(InvalidationListener listener) {
        helper = ListenerHelper.addListener(helper, listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        helper = ListenerHelper.removeListener(helper, listener);
    }

    /**
     * Manually trigger all bound listeners
     */
    private void invalidateNow() {
        // Cleared before notifying, so an invalidate() from a listener queues a new run instead of
        // being lost.
        skip.set(false);
        if (helper != null) {
            helper.forEach(l -> l.invalidated(this));
        }
    }

    /**
     * Manually trigger all bound listeners
     */
    public void invalidate() {
        if (runLater) {
            // Coalesces repeated calls into one Platform.runLater until that run starts.
            if (skip.compareAndSet(false, true)) {
                Platform.runLater(this::invalidateNow);
            }
        } else {
            invalidateNow();
        }
    }

    /**
     * Bind this observable to the given observables. When the specified ones
     * are invalidated, this observable will invalidate.
     *
     * This method does NOT set the content of this observable to the content of
     * the given ones! It only listens!
     *
     * @param os list of {@link Observable}s to bind
     */
    public void bind(Observable... os) {
        for (Observable o : os) {
            // The same weak instance is used every time, so unbind can remove it by equality.
            o.addListener(getWeakListener());
        }
        // Fires once even when no observables are given.
        invalidate();
    }

    /**
     * Remove listening observables
     *
     * @param os observables to unbind
     */
    public void unbind(Observable... os) {
        for (Observable o : os) {
            o.removeListener(getWeakListener());
        }
        invalidate();
    }

    /**
     * Provide shared {@link InvalidationListener}
     *
     * @return the {@link InvalidationListener}
     */
    InvalidationListener getListener() {
        if (listener == null) {
            // Held in a field, so it lives as long as this object while bound sources only hold it
            // weakly.
            listener = o -> invalidate();
        }
        return listener;
    }

    /**
     * Provide shared {@link WeakInvalidationListener}
     *
     * @return the {@link WeakInvalidationListener}
     */
    InvalidationListener getWeakListener() {
        if (weakListener == null) {
            weakListener = new WeakInvalidationListener(getListener());
        }
        return weakListener;
    }
}

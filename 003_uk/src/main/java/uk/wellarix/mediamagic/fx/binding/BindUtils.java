package uk.wellarix.mediamagic.fx.binding;

import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listeners that ignore the events they cause themselves while they run.
 */
public class BindUtils {

    /**
     * Adds one listener to all the observables. Invalidations caused while the listener runs are ignored.
     */
    public static void addNonRecursive(InvalidationListener listener, Observable... observables) {
        // One guard is shared by all the observables, so an invalidation of any of them during a
        // run is ignored, not just one of the same observable.
        InvalidationListener guard = new InvalidationListener() {
            private boolean running;

            @Override
            public void invalidated(Observable o) {
                if (running) {
                    // Reading the value makes the observable valid again, so its next change still
                    // fires.
                    revalidate(o);
                    return;
                }
                running = true;
                try {
                    listener.invalidated(o);
                } finally {
                    // Resetting in finally means a listener that throws does not silence every
                    // later event.
                    running = false;
                }
            }
        };
        for (Observable o : observables) {
            o.addListener(guard);
        }
    }

    /**
     * Wraps a change listener so that changes it causes itself are not passed to it again.
     */
    public static <T> ChangeListener<T> nonRecursive(ChangeListener<T> listener) {
        // Each wrapper has its own flag, so two wrappers of the same listener do not guard each
        // other.
        return new ChangeListener<T>() {
            private boolean running;

            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                // A change caused during the run is dropped and never delivered later.
                if (running) return;
                running = true;
                try {
                    listener.changed(observable, oldValue, newValue);
                } finally {
                    running = false;
                }
            }
        };
    }

    /**
     * An ignored invalidation leaves the value invalid, and an invalid value fires no more invalidations: read it.
     */
    private static void revalidate(Observable o) {
        // A plain Observable has no value to read and is left invalid.
        if (o instanceof ObservableValue) ((ObservableValue<?>) o).getValue();
    }

    /**
     * Keeps two properties of different types in step, converting with forward (a to b) and backward (b to a).
     * Add it as a listener to both properties.
     */
    public static class ConvertingGenericBidirectionalBinding<A, B> implements InvalidationListener {
        private final Property<A> a;
        private final Property<B> b;
        private final Function<A, B> forward;
        private final Function<B, A> backward;
        private boolean updating;

        public ConvertingGenericBidirectionalBinding(Property<A> a, Property<B> b, Function<A, B> forward, Function<B, A> backward) {
            this.a = a;
            this.b = b;
            this.forward = forward;
            this.backward = backward;
        }

        @Override
        public void invalidated(Observable o) {
            // This is reached when the setValue below invalidates the other property, and
            // re-reading that value keeps it firing for later changes.
            if (updating) {
                revalidate(o);
                return;
            }
            updating = true;
            try {
                // Invalidations from observables other than a and b are ignored.
                if (o == a) {
                    b.setValue(forward.apply(a.getValue()));
                } else if (o == b) {
                    a.setValue(backward.apply(b.getValue()));
                }
            } finally {
                // This runs in finally, so a converter that throws does not leave the binding
                // stuck.
                updating = false;
            }
        }
    }
}

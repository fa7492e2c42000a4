/*
 * Forwards each change of an observable value to a callback, together with an observer held only
 * weakly, so this listener never keeps the observer alive; once the observer is collected, the
 * next change unregisters the listener instead.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.function.BiConsumer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ChangeObserver<T,O> implements ChangeListener<T> {

    private final WeakReference<O> observer;

    private final BiConsumer<O,T> listener;

    public ChangeObserver(O observer, BiConsumer<O,T> listener) {
        Objects.requireNonNull(observer);
        this.observer = new WeakReference<>(observer);
        this.listener = listener;
    }

    @Override
    public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        O o = observer.get();
        if (o == null) {
            observable.removeListener(this);
        } else {
            // Only the new value reaches the callback; the old value is dropped.
            listener.accept(o, newValue);
        }
    }

}

package uk.wellarix.mediamagic.core.data;

import java.lang.ref.WeakReference;
import java.util.EventListener;
import java.util.function.BiConsumer;

/**
 * Listener notified of changes in a DataSet
 *
 * @see Weak
 *
 */
public interface DataSetListener extends EventListener {

    public void dataChanged(DataSetEvent e);

    /**
     * Weak Reference support for a DataSetListener
     */
    class Weak implements DataSetListener {

        /**
         * Only a weak reference, so wrapping does not keep the listener alive. The caller must
         * hold it strongly elsewhere, or events stop once it is collected.
         */
        private final WeakReference<DataSetListener> listener;

        private final int hash;

        public Weak(DataSetListener l) {
            this.listener = new WeakReference<>(l);
            // The hash is captured up front so it stays the same after the referent is collected.
            // A null l throws NullPointerException here.
            this.hash = l.hashCode();
        }
        
        public boolean wasGarbageCollected() {
            return listener.get() == null;
        }

        @Override
        public void dataChanged(DataSetEvent e) {
            // The referent is read once into a local so it cannot vanish between the null check
            // and the call.
            DataSetListener l = listener.get();
            if (l != null) {
                l.dataChanged(e);
            } else {
                // the listener has been collected, remove this wrapper for clean up
                e.getDataSet().removeDataSetListener(this);
            }
        }

        /**
         * {@inheritDoc}
         *
         * @return the hashcode of the original listener
         */
        @Override
        public int hashCode() {
            return hash;
        }

        /**
         *
         * {@inheritDoc}
         *
         * @param obj
         * @return true if this is equal to {@code obj} or the underlying listener is equal to {@code obj}
         */
        @Override
        public boolean equals(Object obj) {
            DataSetListener l = listener.get();
            if (l == null) {
                return super.equals(obj);
            }
            // While the referent is alive, the wrapper equals both itself and the wrapped
            // listener. After collection only identity remains.
            return super.equals(obj) || l.equals(obj);
        }

    }

    /**
     * DataSetListener that holds only a weak reference to an observing object and passes it to {@code listener} with
     * each event.
     *
     * @param <T> type of the observing object
     */
    class WeakObserver<T> implements DataSetListener {

        private final WeakReference<T> source;
        
        private final BiConsumer<T, DataSetEvent> listener;

        /**
         * The BiConsumer is held strongly. If it captures source, for example a lambda that refers
         * to the observer, the observer is never collected and this listener is never removed.
         */
        public WeakObserver(T source, BiConsumer<T, DataSetEvent> l) {
            this.source = new WeakReference<>(source);
            this.listener = l;
        }

        public boolean wasGarbageCollected() {
            return source.get() == null;
        }

        @Override
        public void dataChanged(DataSetEvent e) {
            T s = source.get();
            // the observer has been collected, remove this listener
            if (s == null) {
                e.getDataSet().removeDataSetListener(this);
            } else {
                listener.accept(s, e);
            }
        }

    }
}

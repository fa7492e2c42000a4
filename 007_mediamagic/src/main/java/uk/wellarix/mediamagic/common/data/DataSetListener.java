/*
 * Callback for DataSetEvents, plus a Weak wrapper that holds its listener through a WeakReference,
 * so registering the wrapper does not keep the listener alive.
 */
package uk.wellarix.mediamagic.common.data;

import java.lang.ref.WeakReference;
import java.util.EventListener;

public interface DataSetListener extends EventListener {
    public void dataChanged(DataSetEvent e);

    public static class Weak implements DataSetListener {
        private final WeakReference<DataSetListener> listener;
        /**
         * Hash of the wrapped listener, taken once so it stays the same after the listener is
         * collected.
         */
        private final int hash;

        public Weak(DataSetListener l) {
            this.listener = new WeakReference<DataSetListener>(l);
            this.hash = l.hashCode();
        }

        public boolean wasGarbageCollected() {
            return listener.get() == null;
        }

        @Override
        public void dataChanged(DataSetEvent e) {
            DataSetListener l = listener.get();
            if (l != null) {
                l.dataChanged(e);
            } else {
                // Once the target has been collected, the wrapper unregisters itself from the
                // event's data set.
                e.getDataSet().removeDataSetListener(this);
            }
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // While the target is alive, a wrapper also counts as equal to it; after collection
            // only identity counts.
            DataSetListener l = listener.get();
            if (l == null) {
                return super.equals(obj);
            }
            return super.equals(obj) || l.equals(obj);
        }
    }
}

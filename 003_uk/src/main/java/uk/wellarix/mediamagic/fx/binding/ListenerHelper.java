/*
 * Stores a set of listeners in a helper reference that callers keep and may hold as null; the
 * result of every static add or remove call must be stored back, since a helper can turn into
 * another class or into null. Null means no listeners, Single holds exactly one, and Generic holds
 * two or more in a growable array. While forEach runs a Generic is locked, and changes made
 * meanwhile go to a new array, so the running loop keeps its snapshot. Weak listeners whose target
 * is gone are trimmed when the array is full, or when size or emptiness is asked while unlocked.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

import javafx.beans.WeakListener;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * Optimised storage for listeners. Weak listeners whose target has been garbage collected are trimmed out.
 */
public abstract class ListenerHelper<T> {

    /**
     * Each mutator returns the helper to keep from then on, which may be this, a new helper or
     * null.
     */
    protected abstract ListenerHelper<T> addListener(T listener);

    protected abstract ListenerHelper<T> removeListener(T listener);

    protected abstract ListenerHelper<T> removeAllListeners(Collection<?> listeners);

    protected abstract void forEach(Consumer<T> closure);

    protected abstract boolean isEmpty();

    protected abstract int size();

    protected abstract boolean isLocked();

    protected abstract ListenerHelper<T> copy();

    private static final Logger log = MLogger.log(ListenerHelper.class);


    /**
     * The static helpers treat a null helper as an empty set: size 0, empty, nothing to iterate
     * and nothing to remove.
     */
    public static final boolean isEmpty(ListenerHelper<?> helper) {
        if (helper == null) return true;
        return helper.isEmpty();
    }

    public static final int size(ListenerHelper<?> helper) {
        if (helper == null) return 0;
        return helper.size();
    }


    public static final <T> void forEach(ListenerHelper<T> helper, Consumer<T> closure) {
        if (helper != null) {
            helper.forEach(closure);
        }
    }

    public static final <T> ListenerHelper<T> addListener(ListenerHelper<T> helper, T listener) {
        // A null listener is refused here; a null helper becomes a Single, the first step from
        // null to Single to Generic.
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        if (helper == null) {
            return new Single<>(listener);
        } else {
            return helper.addListener(listener);
        }
    }


    public static final <T> ListenerHelper<T> removeListener(ListenerHelper<T> helper, T listener) {
        if (helper == null) return null;
        return helper.removeListener(listener);
    }

    public static final <T> ListenerHelper<T> removeAllListeners(ListenerHelper<T> helper, Collection<?> listeners) {
        if (helper == null) return null;
        return helper.removeAllListeners(listeners);
    }

    ///////////////////////////////////////////////////////////////////////

    private static class Single<T> extends ListenerHelper<T> {

        private final T listener;

        private Single(T newListener) {
            if (newListener == null) {
                throw new NullPointerException();
            }
            this.listener = newListener;
        }

        @Override
        public ListenerHelper<T> addListener(T listener) {
            // A second listener always yields a new Generic holding both, the existing one first;
            // duplicates are not checked, so adding the same listener twice keeps two entries.
            return new Generic<>(this.listener, listener);

        }

        @Override
        public ListenerHelper<T> removeListener(T listener) {
            // Matching uses equals, so an equal but different instance, such as a
            // ListContentBinding for the same target list, removes the stored one; with no match
            // this is returned unchanged.
            if (this.listener.equals(listener)) {
                return null;
            }
            return this;
        }

        @Override
        public ListenerHelper<T> removeAllListeners(Collection<?> listeners) {
            if (listeners.contains(listener)) {
                return null;
            } else {
                return this;
            }
        }

        @Override
        public void forEach(Consumer<T> closure) {
            closure.accept(listener);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        protected boolean isLocked() {
            return false;
        }

        @Override
        protected ListenerHelper<T> copy() {
            return new Single<T>(listener);
        }

        @Override
        protected int size() {
            return 1;
        }
    }

    private static class Generic<T> extends ListenerHelper<T> {

        /**
         * Slots 0 to size-1 hold listeners; slots from size to the end are spare capacity and hold
         * null.
         */
        private T[] listeners;
        private int size;
        /**
         * True only while forEach runs; while it is set, add and remove must not write into the
         * array being iterated.
         */
        private boolean locked;

        @SuppressWarnings("unchecked")
        private Generic(T first, T second) {
            this.listeners = (T[]) new Object[] { first, second };
            this.size = 2;
        }

        private Generic(T[] listeners, int size) {
            this.listeners = listeners;
            this.size = size;
            assert listeners.length >= size;
        }

        @Override
        protected ListenerHelper<T> copy() {
            return new Generic<T>(Arrays.copyOf(listeners, size), size);
        }

        @Override
        protected boolean isLocked() {
            return locked;
        }

        /**
         * Compacts the array in place: each weak listener reporting wasGarbageCollected is
         * overwritten by shifting the later entries down, the freed last slot is nulled and the
         * same index is checked again. Example: size 3 with the middle entry collected shifts the
         * third entry into slot 1 and returns 2.
         */
        protected static int trim(int size, Object[] listeners) {
            for (int index = 0; index < size; index++) {
                Object listener = listeners[index];
                if (listener instanceof WeakListener && ((WeakListener) listener).wasGarbageCollected()) {
                    int numMoved = size - index - 1;
                    if (numMoved > 0) {
                        System.arraycopy(listeners, index + 1, listeners, index, numMoved);
                    }
                    --size;
                    listeners[size] = null;
                    --index;
                }
            }
            return size;
        }

        public void assertNoNulls() {
        }

        /**
         * Called when the listeners array cannot be modified in place, so we must
         * enlarge it.
         * <p/>
         * This method should always produce a array which is different than T[].
         * Even if the desired capacity is the same as the current capacity.
         */

        public T[] enlarge(T[] old) {
            int oldCapacity = listeners.length;
            // Grows by half plus one: capacity 2 becomes 4, and 4 becomes 7.
            int newCapacity = oldCapacity * 3 / 2 + 1;
            return Arrays.copyOf(listeners, newCapacity);
        }

        @SuppressWarnings("unchecked")
        public T[] remove(boolean copy, int index, T[] oldListeners, int size) {
            // With copy set, the result is a fresh array of the same length, so an array being
            // iterated by forEach keeps its old contents; in place, the later entries shift down
            // and the last used slot is nulled.
            T[] newListeners = copy ? (T[])new Object[oldListeners.length] : oldListeners;
            System.arraycopy(oldListeners, 0, newListeners, 0, index);
            int numMoved = size - index - 1;
            if (numMoved > 0) {
                System.arraycopy(oldListeners, index + 1, newListeners, index, numMoved);
            }

            if (!copy) {
                // Need to clear out last position when we are changing in place.
                newListeners[size - 1] = null;
            }

            assertNoNulls();

            return newListeners;
        }

        /**
         * Builds a new, larger array with the same growth as enlarge; the new array is what lets a
         * locked add leave the iterated array untouched.
         */
        public T[] copy(T[] old) {
            int oldCapacity = listeners.length;
            int newCapacity = oldCapacity * 3 / 2 + 1;
            return Arrays.copyOf(listeners, newCapacity);
        }

        @Override
        protected Generic<T> addListener(T listener) {
            assert listener != null;
            // The array is null only after the last listener was removed from a Generic of size 1,
            // which trimming can leave behind.
            if (listeners == null) {
                this.listeners = (T[]) new Object[]{listener };
                this.size = 1;
            } else {
                int oldCapacity = listeners.length;
                // While forEach runs, the new listener must go into a new array so the loop's
                // snapshot stays unchanged; whether or not there is room, a larger copy is taken.
                if (locked) {
                    if (size < oldCapacity) {
                        // Array is being iterated, so work on a copy
                        listeners = copy(listeners); // listener added below
                    } else {
                        // Else, grow array
                        listeners = enlarge(listeners); // listener added below
                    }

                } else {
                    // Unlocked and full: collected weak listeners are dropped first, and the array
                    // grows only if that freed nothing. Example: capacity 4 and size 4 with one
                    // collected entry trims to 3, and the new listener takes slot 3.
                    if (size == oldCapacity) {
                        size = trim(size, listeners);
                        if (size == oldCapacity) {
                            listeners = enlarge(listeners);
                        }
                    }
                }
                listeners[size] = listener;
                size++;
            }
            assert size <= listeners.length;

            assertNoNulls();

            return this;
        }

        @Override
        protected ListenerHelper<T> removeListener(T listener) {
            if (listeners != null) {
                for (int index = 0; index < size; index++) {
                    // equals is called on the argument, so removing null throws; only the first
                    // matching entry is removed.
                    if (listener.equals(listeners[index])) {
                        if (size == 1) {
                            listeners = null;
                            size = 0;
                        } else if (size == 2) {
                            // Two listeners collapse to a Single holding the other one: removing
                            // index 0 keeps index 1, and the other way round.
                            return new Single<>(listeners[1 - index]);
                        } else {
                            // When locked, remove builds a copy, so the running forEach is
                            // unaffected.
                            listeners = remove(locked, index, listeners, size);
                            --size;
                        }
                        break;
                    }
                }
            }
            assert (listeners == null && size == 0) ||
                    (listeners != null && size <= listeners.length);

            assertNoNulls();

            return this;
        }

        @Override
        protected ListenerHelper<T> removeAllListeners(Collection<?> ls) {
            ArrayList<T> old = new ArrayList<>();
            // Walks the whole backing array, skipping nulls, and removes every entry equal to an
            // element of ls; if 0 or 1 entries remain, the helper collapses to null or a Single.
            for (T l : listeners) {
                if (l != null) {
                    old.add(l);
                }
            }
            old.removeAll(ls);
            if (old.size() == 0) {
                return null;
            }

            if (old.size() == 1) {
                return new Single<>(old.get(0));
            }

            // The rebuilt array is exactly full, so the next add trims or grows it; a forEach
            // already running keeps iterating its own earlier array.
            listeners = (T[])old.toArray();
            size = old.size();

            assertNoNulls();
            return this;
        }

        @Override
        public void forEach(Consumer<T> closure) {

            // Array and size are read once, so listeners added or removed by a callback only take
            // effect on the next forEach.
            T[] curList = listeners;
            int curSize = size;
            try {
                locked = true;
                for (int i = 0; i < curSize; i++) {
                    // A null slot within size is logged and skipped rather than passed to the
                    // closure.
                    if (curList[i] == null) {
                        log.error("Null in invalidation list @ " + i + " of " + curSize + " -- "  + Arrays.toString(curList));
                    } else {
                        closure.accept(curList[i]);
                    }
                }
            } finally {
                // Unlocking in finally means a listener that throws does not leave the helper
                // locked, which would make every later add copy the array.
                locked = false;
            }
        }

        @Override
        public boolean isEmpty() {
            // Trimming is skipped while locked, so the array being iterated is not compacted under
            // the loop; after trimming, a Generic can report size 1 or 0 without becoming a Single
            // or null.
            if (!locked) {
                size = trim(size, listeners);
            }
            return size <= 0;
        }

        @Override
        protected int size() {
            if (!locked) {
                size = trim(size, listeners);
            }
            return size;
        }

    }
}

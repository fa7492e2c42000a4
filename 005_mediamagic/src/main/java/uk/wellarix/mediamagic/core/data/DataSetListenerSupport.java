package uk.wellarix.mediamagic.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

/**
 * This class supports the support pattern for DataSetListeners where listeners may wish to registered for
 * specific column based changes.
 *
 * @see java.beans.PropertyChangeSupport
 */
public class DataSetListenerSupport {

    private static final Logger log = MLogger.log(DataSetListenerSupport.class);

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so listeners may remove themselves during
     * dispatch without a ConcurrentModificationException, as the weak wrappers do.
     */
    List<DataSetListener> listeners = new CopyOnWriteArrayList<DataSetListener>();

    Object columnListenersLock = new Object();

    /**
     * Created lazily under columnListenersLock. Each column gets its own nested support, whose own
     * column map is never used.
     */
    Map<String, DataSetListenerSupport> columnListeners = null;

    public DataSetListenerSupport() {
    }

    /**
     * Add a DataSetListener to these listeners but do not add if if this instance already contains the listener.
     * <p>
     * Equality use {@link Object#equals}
     *
     * @see Object#equals(java.lang.Object)
     * @param l
     */
    public void addDataSetListener(DataSetListener l) {
        if (l == null) {
            throw new NullPointerException();
        }
        // Listeners equal by equals are not added twice, so registering the same listener again
        // still delivers each event once.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Create DataSetListeners on a column basis
     */
    public void addDataSetListener(String columnName, DataSetListener l) {
        DataSetListenerSupport s = createAndGetChild(columnName);
        s.addDataSetListener(l);
    }

    /**
     * @param l
     */
    public void removeDataSetListener(DataSetListener l) {
        // Removing an unknown listener is silent unless debug logging is enabled.
        if (!listeners.remove(l)) {
            if (log.isDebugEnabled()) {
                log.warn("Attempt to remove a listener that is not in the listeners");
                log.debug(MLogger.formatStachTrace());
            }
        }
    }

    /**
     * @param columnName
     * @param l
     */
    public void removeDataSetListener(String columnName, DataSetListener l) {
        DataSetListenerSupport s = getChild(columnName);
        if (s != null) {
            s.removeDataSetListener(l);
        }
    }

    /**
     * @param e
     */
    public void fireDataSetEvent(DataSetEvent e) {
        String col = e.getColumn();
        // ALL_COLUMNS is null, so this is a null check. An event without a column reaches the
        // general listeners and every column's listeners. A column event reaches the general
        // listeners and only that column's listeners.
        if (col == DataSetEvent.ALL_COLUMNS) {
            // fire this to all listeners
            fireDataSetEvent0(e);
            // then to all children
            String[] children = getChildren();
            if (children != null) {
                for (String cName : children) {
                    DataSetListenerSupport dsls = getChild(cName);
                    if (dsls != null) {
                        dsls.fireDataSetEvent0(e);
                    }
                }
            }
        } else {
            // fire to all listeners and to the listeners of that column
            fireDataSetEvent0(e);
            DataSetListenerSupport s = getChild(col);
            if (s != null) {
                s.fireDataSetEvent0(e);
            }
        }
    }

    /**
     * @param e
     */
    private void fireDataSetEvent0(DataSetEvent e) {
        // Collected Weak wrappers are skipped and removed after the loop. WeakObserver wrappers
        // are not checked here; they remove themselves when the next event reaches them.
        List<DataSetListener> del = null;
        for (DataSetListener l : listeners) {
            if (l instanceof DataSetListener.Weak) {
                DataSetListener.Weak wl = (DataSetListener.Weak)l;
                if(wl.wasGarbageCollected()){
                    // clean up caused by not un registering listeners
                    if(del==null)del = new ArrayList<>();
                    del.add(l);
                    continue;
                }
            }
            // An exception from a listener propagates. Later listeners, the column listeners and
            // the cleanup of collected wrappers are all skipped for this event.
            l.dataChanged(e);
        }
        if(del != null){
            listeners.removeAll(del);
        }
    }

    /**
     * @param columnName
     * @return
     */
    private DataSetListenerSupport getChild(String columnName) {
        synchronized (columnListenersLock) {
            if (columnListeners == null) {
                return null;
            }
            return columnListeners.get(columnName);
        }
    }

    /**
     * @param columnName
     * @return
     */
    private DataSetListenerSupport createAndGetChild(String columnName) {
        synchronized (columnListenersLock) {
            if (columnListeners == null) {
                columnListeners = new HashMap<String, DataSetListenerSupport>();
            }
            DataSetListenerSupport l = columnListeners.get(columnName);
            if (l == null) {
                l = new DataSetListenerSupport();
                columnListeners.put(columnName, l);
            }
            return l;
        }
    }

    private String[] getChildren() {
        synchronized (columnListenersLock) {
            if (columnListeners == null) {
                return null;
            }
            Set<String> c = columnListeners.keySet();
            // The keys are returned as a copy, so callers iterate without holding the lock.
            return c.toArray(new String[c.size()]);
        }
    }
}

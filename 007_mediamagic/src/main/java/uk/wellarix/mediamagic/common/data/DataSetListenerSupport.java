/*
 * Keeps the listeners of a data set in a main list and in a lazily created map from column name to
 * a nested support that holds listeners for that column only. A named-column event goes to the
 * main list and then to that column's nested listeners; an all-columns event goes to the main list
 * and then to every column's nested listeners. Weak wrappers whose targets are gone are skipped
 * during a pass and removed from the list afterwards. The list is copy-on-write, so listeners may
 * add or remove others during delivery, and the column map is guarded by columnListenersLock.
 */
package uk.wellarix.mediamagic.common.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.wellarix.mediamagic.debug.MLogger;

/**
 * This implementation accepts null column names, if any DataSetEvent has a column name of null then it is fired to all listeners.
 *
 */
public class DataSetListenerSupport {

    List<DataSetListener> listeners = new CopyOnWriteArrayList<DataSetListener>();

    Object columnListenersLock = new Object();
    Map<String, DataSetListenerSupport> columnListeners = null;
    private final Logger log = MLogger.log(this);

    public DataSetListenerSupport() {
    }

    public void addDataSetListener(DataSetListener l) {
        if (l == null) {
            throw new NullPointerException();
        }
        // Duplicates are judged by equals and ignored with a printed warning and stack, so a
        // listener is notified once per pass.
        if (listeners.contains(l)) {
            System.out.println("WARNING ignoring adding the same listener twice " + l);
            System.out.println(MLogger.formatStachTrace());
            return;
        }
        listeners.add(l);
    }

    public void addDataSetListener(String columnName, DataSetListener l) {
        // Creates the column's nested support on first use; it stays in the map even after its
        // last listener is removed.
        DataSetListenerSupport s = createAndGetChild(columnName);
        s.addDataSetListener(l);
    }


    public void removeDataSetListener(DataSetListener l) {
        // A listener that is not in the list is logged, and IllegalStateException is also thrown
        // whenever the logger accepts INFO messages.
        if (!listeners.remove(l)) {
            log.log(Level.WARNING, "Attempt to remove a listener that is not in the listeners");
            if (log.isLoggable(Level.INFO)) {
                throw new IllegalStateException("Attempt to remove a listener that is not in the listeners");
            }
        }
    }

    public void removeDataSetListener(String columnName, DataSetListener l) {
        DataSetListenerSupport s = getChild(columnName);
        if (s != null) {
            s.removeDataSetListener(l);
        }
    }

    public void fireDataSetEvent(DataSetEvent e) {

        final String col = e.getColumn();
        // Reference comparison works here because ALL_COLUMNS is null.
        if (col == DataSetEvent.ALL_COLUMNS) {
            fireDataSetEvent0(e);
            //only fire to the ones that have children
            String[] children = getChildren();
            // children is a copy of the column names taken under the lock, so listeners run
            // without holding it; null means no column has ever had a listener.
            if (children != null) {
                for (String cName : children) {
                    DataSetListenerSupport dsls = getChild(cName);
                    if (dsls != null) {
                        // Only the nested support's own list is fired, so nesting never goes
                        // deeper than one level.
                        dsls.fireDataSetEvent0(e);
                    }
                }
            }
        } else {
            fireDataSetEvent0(e);
            DataSetListenerSupport s = getChild(col);
            if (s != null) {
                s.fireDataSetEvent0(e);
            }
        }
    }

    private void fireDataSetEvent0(DataSetEvent e) {
        List<DataSetListener> del = null;

        // Iterates a snapshot of the copy-on-write list; a listener that throws stops delivery to
        // the rest, and the collected wrappers found so far are then not removed.
        for (DataSetListener l : listeners) {
            if (l instanceof DataSetListener.Weak) {
                if (((DataSetListener.Weak) l).wasGarbageCollected()) {


                    // del is created only when a collected wrapper turns up, so an ordinary pass
                    // allocates no list.
                    if (del == null) {
                        del = new ArrayList<DataSetListener>();
                    }
                    del.add(l);
                    continue;

                }
            }
            l.dataChanged(e);
        }
        if (del != null) {
            listeners.removeAll(del);
        }

    }

    private DataSetListenerSupport getChild(String columnName) {
        synchronized (this.columnListenersLock) {
            if (columnListeners == null) {
                return null;
            } else {
                DataSetListenerSupport l = columnListeners.get(columnName);
                return l;

            }
        }
    }

    private DataSetListenerSupport createAndGetChild(String columnName) {
        synchronized (this.columnListenersLock) {
            // The map is created on the first column registration; HashMap also accepts a null
            // column name as a key.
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
        synchronized (this.columnListenersLock) {
            if (columnListeners == null) {
                return null;
            } else {
                Set<String> c = columnListeners.keySet();
                return c.toArray(new String[c.size()]);
            }
        }

    }
}

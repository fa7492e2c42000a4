/*
 * Keeps named property values for a source object and notifies registered PropertyChangeListeners
 * when a value changes. setProperty compares the new value with the stored one and fires an event
 * from the source only for a real change or for a key not yet present. Each event goes to the
 * listeners in list order on the calling thread, and the storage is created on the first set.
 */
package uk.wellarix.mediamagic.core.utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MPropertySupport {

    private final Object source;
    private ArrayTable properties = null;
    private List<PropertyChangeListener> listenerList;

    public MPropertySupport(final Object source) {
        // The default CopyOnWriteArrayList lets listeners be added or removed while an event is
        // being delivered, because iteration runs over a snapshot.
        this(source, new CopyOnWriteArrayList());
    }

    public MPropertySupport(final Object source, final List<PropertyChangeListener> listenerList) {
        this.source = source;
        this.listenerList = listenerList;
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        this.listenerList.add(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        this.listenerList.remove(listener);
    }

    public synchronized void setProperty(final String key, final Object value) {
        if (this.properties == null) {
            this.properties = new ArrayTable();
        }
        final Object oldValue = this.properties.get(key);
        // A present key with an equal value, or with null stored and null given, fires nothing; a
        // key for which containsKey is false always fires, even when the new value is null.
        if (this.properties.containsKey(key)) {
            if (value == null && oldValue == null) {
                return;
            }
            if (value != null && value.equals(oldValue)) {
                return;
            }
        }
        this.properties.put(key, value);
        // The event is fired inside this synchronized method, so listeners run while this object's
        // lock is held.
        this.firePropertyChanged(key, oldValue, value);
    }

    public synchronized Object getProperty(final String key) {
        if (this.properties == null) {
            return null;
        }
        return this.properties.get(key);
    }

    public void firePropertyChangeEvent(final PropertyChangeEvent event) {
        for (final PropertyChangeListener listener : this.listenerList) {
            listener.propertyChange(event);
        }
    }

    public void firePropertyChanged(final String property, final Object oldValue, final Object newValue) {
        this.firePropertyChangeEvent(new PropertyChangeEvent(this.source, property, oldValue, newValue));
    }

}

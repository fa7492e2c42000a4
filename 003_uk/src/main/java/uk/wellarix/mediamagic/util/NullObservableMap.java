/*
 * A map that always reads as empty. entrySet is empty, so AbstractMap's get, size and containsKey
 * find nothing. put stores nothing, and listeners are not kept, so none is ever called.
 */
package uk.wellarix.mediamagic.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

/**
 * An ObservableMap that stays empty: puts are dropped and it never fires.
 */
public class NullObservableMap<K, V> extends AbstractMap<K, V> implements ObservableMap<K, V> {

    @Override
    public Set<Entry<K, V>> entrySet() {
        return Collections.emptySet();
    }

    /**
     * Returns null, as if the key had no previous value.
     */
    @Override
    public V put(K key, V value) {
        return null;
    }

    @Override
    public void addListener(MapChangeListener<? super K, ? super V> listener) {
    }

    @Override
    public void removeListener(MapChangeListener<? super K, ? super V> listener) {
    }

    @Override
    public void addListener(InvalidationListener listener) {
    }

    @Override
    public void removeListener(InvalidationListener listener) {
    }
}
